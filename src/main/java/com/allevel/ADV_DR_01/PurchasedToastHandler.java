/*
 * Tells the user the selected product is already owned with a long toast, in Japanese only for
 * Locale.JAPAN. It then records selectedProduct as owned through recordFlag and refreshes the game
 * view if one exists so the change shows.
 */
package com.allevel.ADV_DR_01;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.allevel.ADV_DR_HG_G0.R;

import java.util.Locale;

/** show already purchased info */
class PurchasedToastHandler extends Handler {

	final ADV_SYSTEM system;

	PurchasedToastHandler(ADV_SYSTEM system) {
		this.system = system;
	}

	@Override
	public void handleMessage(Message m) {
		Resources r = system.getResources();
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			Toast.makeText(system.activity, r.getString(R.string.B_already),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(system.activity,
					r.getString(R.string.B_already_e), Toast.LENGTH_LONG).show();
		}
		system.recordFlag(system.selectedProduct, true);
		if (system.gameView != null) {
			system.gameView.refresh();
		}
	}
}
