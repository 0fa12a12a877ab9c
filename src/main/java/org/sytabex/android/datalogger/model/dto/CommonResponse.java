package org.sytabex.android.datalogger.model.dto;

/**
 * Status part of a query server answer, read by Gson.
 */
public class CommonResponse {

	/**
	 * Gson fills these fields by name from the answer's JSON.
	 */
	private int code;

	private String message;

	private String description;

	public CommonResponse(int code, String message, String description) {
		this.code = code;
		this.message = message;
		this.description = description;
	}

	/**
	 * Compare with ResponseStatusCode.SUCCESS_CODE.
	 */
	public int getCode() {
		return code;
	}
}
