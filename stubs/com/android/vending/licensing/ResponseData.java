// Stand-in for the licensing service's signed response data, read as
// responseCode|nonce|packageName|versionCode|userId.
package com.android.vending.licensing;

public class ResponseData {

	public int responseCode;
	public int nonce;
	public String packageName;
	public String versionCode;
	public String userId;

	public static ResponseData parse(String responseData) {
		String[] fields = responseData.split("\\|");
		if (fields.length < 5) {
			throw new IllegalArgumentException("Wrong number of fields.");
		}
		ResponseData data = new ResponseData();
		data.responseCode = Integer.parseInt(fields[0]);
		data.nonce = Integer.parseInt(fields[1]);
		data.packageName = fields[2];
		data.versionCode = fields[3];
		data.userId = fields[4];
		return data;
	}
}
