package com.allevel.ADV_DR_01;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.Toast;
import com.allevel.infoserver.InfoServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README), not a test (pom.xml keeps it out of the suite): runs the app as
 * Android's launcher would, with the studio's info server stand-in serving its sample news, for a
 * few seconds of real time (-Dseconds=N, default 6), writes what the screen shows (the frame the
 * view last drew into its back buffer) to target/screen.png and prints the toasts the app showed.
 * It ends before the exit that the licence check schedules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

  @Test
  public void start() throws Exception {
    try (InfoServer server = new InfoServer(new File("stubs/com/allevel/infoserver/news.txt"))) {
      GameHost host = GameHost.build(server.url());
      try {
        host.controller.create().start().resume();
        host.surface();
        host.run(Long.getLong("seconds", 6) * 1000);
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
          host.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
          System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
      } finally {
        host.stop();
      }
    }
  }
}
