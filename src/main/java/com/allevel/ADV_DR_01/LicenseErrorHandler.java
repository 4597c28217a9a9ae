/*
 * Shows the license error text as a long toast, in Japanese only when the default locale equals
 * Locale.JAPAN. Then, if a game view exists, it posts an empty message to delayedReadyHandler to
 * run two seconds later instead of refreshing at once.
 */
package com.allevel.ADV_DR_01;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.allevel.ADV_DR_HG_G0.R;

import java.util.Locale;

/** show license error message */
class LicenseErrorHandler extends Handler {

	final ADV_SYSTEM system;

	LicenseErrorHandler(ADV_SYSTEM system) {
		this.system = system;
	}

	@Override
	public void handleMessage(Message msg) {
		Resources r = system.getResources();
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			Toast.makeText(system.activity, r.getString(R.string.L_error),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(system.activity, r.getString(R.string.L_error_e),
					Toast.LENGTH_LONG).show();
		}
		if (system.gameView != null) {
			system.delayedReadyHandler.sendEmptyMessageDelayed(0, (2000));
		}
	}
}
