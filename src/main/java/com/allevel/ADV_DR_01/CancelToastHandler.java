/*
 * Handles any message by showing a long toast with the cancel text, using the Japanese string only
 * when the default locale equals Locale.JAPAN and the other string otherwise, then asks the game
 * view to refresh if one exists.
 */
package com.allevel.ADV_DR_01;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.allevel.ADV_DR_HG_G0.R;

import java.util.Locale;

/** show cancelling message */
class CancelToastHandler extends Handler {

	final ADV_SYSTEM system;

	CancelToastHandler(ADV_SYSTEM system) {
		this.system = system;
	}

	@Override
	public void handleMessage(android.os.Message msg) {
		Resources r = system.getResources();
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			Toast.makeText(system.activity, r.getString(R.string.B_cancel),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(system.activity, r.getString(R.string.B_cancel_e),
					Toast.LENGTH_LONG).show();
		}
		if (system.gameView != null) {
			system.gameView.refresh();
		}
	}
}
