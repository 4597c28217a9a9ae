/*
 * Dialog listener that ends its MODAL_DIALOG with RESULT_OK and a "return" extra of "book2",
 * whichever button index it receives.
 */
package com.allevel.ADV_DR_01;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class Book2ReturnListener implements DialogInterface.OnClickListener {
  private final MODAL_DIALOG owner; // NOPMD MODAL_DIALOG

  Book2ReturnListener(final MODAL_DIALOG _owner) {
    owner = _owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent();
    intent.putExtra("return", "book2");
    // setResult has to come before finish, or the caller does not receive this intent.
    owner.setResult(Activity.RESULT_OK, intent);
    owner.finish();
  }
}
