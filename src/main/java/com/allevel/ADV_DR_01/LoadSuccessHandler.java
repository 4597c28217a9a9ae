/*
 * Handler that, for any message, shows a long toast with L_ok when the default locale equals
 * Locale.JAPAN and with L_ok_e otherwise.
 */
package com.allevel.ADV_DR_01;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.allevel.ADV_DR_HG_G0.R;

import java.util.Locale;

/**
 * ロード成功時 ハンドラ
 */
class LoadSuccessHandler extends Handler {
  private final ADV_SYSTEM owner; // NOPMD ADV_SYSTEM

  LoadSuccessHandler(final ADV_SYSTEM _owner) {
    owner = _owner;
  }

  @Override
  public void handleMessage(Message msg) {
    // Unlike the error and success handlers, no gameView reset follows the toast.
    Resources res = owner.getResources();
    Toast toast;
    if (Locale.JAPAN.equals(Locale.getDefault())) {
      toast = Toast.makeText(owner.activity,
          res.getString(R.string.L_ok), Toast.LENGTH_LONG);
    } else {
      toast = Toast.makeText(owner.activity,
          res.getString(R.string.L_ok_e), Toast.LENGTH_LONG);
    }
    toast.show();
  }
}
