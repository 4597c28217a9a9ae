/*
 * A button click sets RESULT_OK with "return" = "false" on the stored MODAL_DIALOG and finishes
 * it; FalseCancelListener and FalseDismissListener send this on cancel.
 */
package com.allevel.ADV_DR_01;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class FalseClickListener implements DialogInterface.OnClickListener {
	final MODAL_DIALOG dialog;

	FalseClickListener(MODAL_DIALOG o) { dialog = o; }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.putExtra("return", "false");
		this.dialog.setResult(Activity.RESULT_OK, intent);
		this.dialog.finish();
		}
	}
