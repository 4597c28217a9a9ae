/*
 * When the dialog is cancelled, sets RESULT_OK with "return" = "false" on the stored MODAL_DIALOG
 * and finishes it, the same result FalseClickListener sends.
 */
package com.allevel.ADV_DR_01;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class FalseCancelListener implements DialogInterface.OnCancelListener {
	final MODAL_DIALOG dialog;

	FalseCancelListener(MODAL_DIALOG o) { dialog = o; }
	
	@Override
	public void onCancel(DialogInterface dialog2) {
		Intent intent = new Intent();
		intent.putExtra("return", "false");
		this.dialog.setResult(Activity.RESULT_OK, intent);
		this.dialog.finish();
		}
	}
