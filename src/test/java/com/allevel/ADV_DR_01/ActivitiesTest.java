/*
 * Drives the app's small activities through Robolectric. Each answer call builds a fresh
 * MODAL_DIALOG, with a "data" extra if one is given. It answers the latest AlertDialog with a
 * button or a cancel, then reads the "return" extra of the result intent, so every assertion
 * stands alone. SS_AT and WEB_VIEW are set up from their extras and checked for the result code
 * and the loaded address.
 */
package com.allevel.ADV_DR_01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** MODAL_DIALOG's three dialogs, the SS_AT plate and WEB_VIEW, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitiesTest {

  /**
   * With data null no extra is put, and that is how resumeDialogAnswers asks for its dialog.
   */
  private static MODAL_DIALOG startDialog(String data) {
    Intent intent = new Intent();
    if (data != null) {
      intent.putExtra("data", data);
    }
    // setup() runs create, start and resume, so the dialog is already up when getLatestDialog
    // reads it.
    ActivityController<MODAL_DIALOG> c = Robolectric.buildActivity(MODAL_DIALOG.class, intent).setup();
    return c.get();
  }

  /** Presses a button (or cancels) on the dialog of the given mode and returns the "return" extra. */
  private static String answer(String data, int button) {
    MODAL_DIALOG activity = startDialog(data);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // DialogInterface's button constants are negative, so 0 can stand for a cancel.
    if (button == 0) {
      dialog.cancel();
    } else {
      dialog.getButton(button).performClick();
    }
    // Idling the main looper runs the posted click and finish work before the result is read.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent().getStringExtra("return");
  }

  @Test
  public void resumeDialogAnswers() {
    assertEquals("true", answer(null, DialogInterface.BUTTON_POSITIVE));
    assertEquals("false", answer(null, DialogInterface.BUTTON_NEGATIVE));
    // A cancel on this dialog answers "true", the same as the positive button.
    assertEquals("true", answer("Select", 0));
  }

  @Test
  public void transferDialogAnswers() {
    assertEquals("auto", answer("select", DialogInterface.BUTTON_POSITIVE));
    assertEquals("books", answer("select", DialogInterface.BUTTON_NEUTRAL));
    assertEquals("cansel", answer("select", DialogInterface.BUTTON_NEGATIVE));
    // Here a cancel gives "false", which none of the three buttons gives.
    assertEquals("false", answer("select", 0));
  }

  @Test
  public void notebookDialogAnswers() {
    assertEquals("book1", answer("select2", DialogInterface.BUTTON_POSITIVE));
    assertEquals("book2", answer("select2", DialogInterface.BUTTON_NEUTRAL));
    assertEquals("b_cansel", answer("select2", DialogInterface.BUTTON_NEGATIVE));
    assertEquals("false", answer("select2", 0));
  }

  @Test
  public void plateTapReturnsOk() {
    Intent intent = new Intent().putExtra("plate", "2");
    SS_AT activity = Robolectric.buildActivity(SS_AT.class, intent).setup().get();
    // One click on mainLayout's first child is enough to finish with RESULT_OK.
    activity.mainLayout.getChildAt(0).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void webViewLoadsTheGivenAddress() {
    Intent intent = new Intent().putExtra("data", "file:///android_asset/index.html");
    WEB_VIEW activity = Robolectric.buildActivity(WEB_VIEW.class, intent).setup().get();
    android.view.ViewGroup content = activity.findViewById(android.R.id.content);
    // The WebView is taken as the content frame's first child, so the activity must set it as its
    // content.
    WebView web = (WebView) content.getChildAt(0);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
  }
}
