// Stand-in for the billing helper's result: 0 is success, anything else a failure.
package com.allevel.billing.util;

public class BillingResult {

	private final int response;

	public BillingResult(int response) {
		this.response = response;
	}

	public boolean isFailure() {
		return response != 0;
	}

	public int getResponse() {
		return response;
	}
}
