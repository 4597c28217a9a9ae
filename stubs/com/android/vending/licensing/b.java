// Stand-in for the licensing service's result listener: the app extends it to receive the result.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class b extends Binder implements IInterface {

	public abstract void a(int responseCode, String signedData, String signature);

	@Override
	public IBinder asBinder() {
		return this;
	}
}
