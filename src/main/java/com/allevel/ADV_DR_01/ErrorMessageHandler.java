/*
 * Handler that reacts to any message by showing a long error toast, then resetting owner.gameView
 * when one exists.
 */
package com.allevel.ADV_DR_01;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.allevel.ADV_DR_HG_G0.R;

import java.util.Locale;

/**
 * エラーハンドラ
 */
class ErrorMessageHandler extends Handler {
  private final ADV_SYSTEM owner; // NOPMD ADV_SYSTEM

  ErrorMessageHandler(final ADV_SYSTEM _owner) {
    owner = _owner;
  }

  @Override
  public void handleMessage(Message msg) {
    Resources res = owner.getResources();
    Toast toast;
    // Only a default locale equal to Locale.JAPAN (ja_JP) gets B_error; any other locale, plain ja
    // included, gets B_error_e.
    if (Locale.JAPAN.equals(Locale.getDefault())) {
      toast = Toast.makeText(owner.activity,
          res.getString(R.string.B_error),
          Toast.LENGTH_LONG);
    } else {
      toast = Toast.makeText(owner.activity,
          res.getString(R.string.B_error_e),
          Toast.LENGTH_LONG);
    }
    toast.show();
    // gameView can be null here, so the reset is guarded.
    if (owner.gameView != null) {
      owner.gameView.resetState();
    }
  }
}
