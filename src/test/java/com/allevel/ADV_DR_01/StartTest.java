package com.allevel.ADV_DR_01;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** ADV_SYSTEM starts as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void createStartResume() {
    ActivityController<ADV_SYSTEM> c = Robolectric.buildActivity(ADV_SYSTEM.class);
    c.get().infoUrl = "http://localhost:9/info.cgi";
    c.create().start().resume();
    assertNotNull(c.get().gameView);
    c.pause();
  }
}
