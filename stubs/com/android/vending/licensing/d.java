// Stand-in for the licensing service's binder-to-interface helper.
package com.android.vending.licensing;

import android.os.IBinder;

public class d {

	/** The service a binder carries; any other binder (no store here) gets one that refuses. */
	public static ILicensingService a(IBinder binder) {
		if (binder instanceof ILicensingService) {
			return (ILicensingService) binder;
		}
		return new RefusingLicensingService();
	}
}
