/*
 * Receives the licensing service's reply. It loads a resource through loadDecodedResource; when
 * that yields bytes, they are read as Shift_JIS text and passed to verifyLicense with the
 * response, the signed data, and the package name and random int that LicenseServiceConnection
 * stored before the request. A failed check or a missing resource posts to readyHandler at once
 * and to delayedReadyHandler after three seconds. A passed check posts to fallbackHandler, counts
 * the boot, records its time and saves the status.
 */
package com.allevel.ADV_DR_01;

import android.os.IBinder;

import com.allevel.ADV_DR_HG_G0.R;

/** receives the license check result */
class LicenseResultListener extends com.android.vending.licensing.b {

	final ADV_SYSTEM system;

	public LicenseResultListener(ADV_SYSTEM system) {
		this.system = system;
		ADV_SYSTEM.logDebug("ResultListener constructor");
	}

	@Override
	public void a(int responseCode, String signedData,
			String signature) {
		ADV_SYSTEM.logDebug("responseCode=" + String.valueOf(responseCode));

		byte[] text = system.loadDecodedResource(R.raw.system, 11);
		if (text != null) {
			system.trapLevel++;

			System.gc();

			String encodedText = null;
			// A decoding error leaves encodedText null instead of stopping the check, so
			// verifyLicense still runs.
			try {
				encodedText = new String(text, "SJIS");
			} catch (Exception e) {
				encodedText = null;
			}

			boolean verify = ADV_SYSTEM.verifyLicense(responseCode,
					signedData, signature, system.activity,
					system.pendingText, system.attempts, encodedText);
			ADV_SYSTEM.logDebug("verify=" + String.valueOf(verify));
			if (!verify) {
				system.readyHandler.sendEmptyMessage(0);
				system.delayedReadyHandler.sendEmptyMessageDelayed(0,
						(3000));
			} else {
				system.fallbackHandler.sendEmptyMessage(0);
				system.bootCount++;
				system.lastBootTime = System.currentTimeMillis();
				system.saveStatus();
			}
		} else {
			// fail to verify
			system.readyHandler.sendEmptyMessage(0);
			system.delayedReadyHandler.sendEmptyMessageDelayed(0,
					(3000));
		}
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
