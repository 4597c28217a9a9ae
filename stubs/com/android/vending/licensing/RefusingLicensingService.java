// Stand-in for the store's licensing service: it never answers licensed, every check gets
// NOT_LICENSED back at once. A test registers it as the bound service's binder.
package com.android.vending.licensing;

import android.os.Binder;

public class RefusingLicensingService extends Binder implements ILicensingService {

	/** any code other than 0 (licensed) is a refusal to the app */
	public static final int NOT_LICENSED = 1;

	@Override
	public void a(long nonce, String packageName, b listener) {
		listener.a(NOT_LICENSED, null, null);
	}
}
