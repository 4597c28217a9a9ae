/*
 * Binds to the licensing service in the com.android.vending package and, once connected, sends one
 * license request. bindToLicensingService must be called first; onServiceConnected then stores the
 * package name and a fresh random int on the system and hands the service a new
 * LicenseResultListener. A failed bind or a remote error is only logged.
 */
package com.allevel.ADV_DR_01;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicensingService;

import java.security.SecureRandom;

/** license check */
class LicenseServiceConnection implements ServiceConnection {

	private ILicensingService licensingService;
	final ADV_SYSTEM system;

	LicenseServiceConnection(ADV_SYSTEM system) {
		this.system = system;
	}

	public void bindToLicensingService() {
		Intent serviceIntent = new Intent(ILicensingService.class.getName());
		// Restricting the intent to one package makes it explicit, which bindService requires on
		// recent Android versions.
		serviceIntent.setPackage("com.android.vending");
		if (system.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
			ADV_SYSTEM.logDebug("success!");
		} else {
			ADV_SYSTEM.logDebug("could not bind to service.");
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iBinder) {
		ADV_SYSTEM.logDebug("licensing service connected!");
		licensingService = com.android.vending.licensing.d.a(iBinder);

		try {
			// Stored on the system before the call so the result listener later verifies against
			// the same values the request was sent with.
			system.pendingText = system.activity.getPackageName();
			system.attempts = new SecureRandom().nextInt();

			licensingService.a(system.attempts, system.pendingText,
					new LicenseResultListener(system));
		} catch (RemoteException e) {
			ADV_SYSTEM.logDebug("check license failed! remote exception!"
					+ e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		licensingService = null;
	}
}
