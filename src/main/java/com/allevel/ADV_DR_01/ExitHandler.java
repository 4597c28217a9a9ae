/*
 * Any message posted to this handler ends the whole process at once through System.exit with
 * status -1.
 */
package com.allevel.ADV_DR_01;

import android.os.Handler;
import android.os.Message;

class ExitHandler extends Handler {

	final ADV_SYSTEM system;

	ExitHandler(ADV_SYSTEM system) {
		this.system = system;
	}

	@Override
	public void handleMessage(Message msg) {
		System.exit(-1);
	}

}
