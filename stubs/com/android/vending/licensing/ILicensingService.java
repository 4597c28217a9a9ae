// Stand-in for the store's licensing service interface: checks the licence of a package.
package com.android.vending.licensing;

import android.os.RemoteException;

public interface ILicensingService {
	void a(long nonce, String packageName, b listener) throws RemoteException;
}
