/*
 * Simple XML reads the account server's answer into this bean: a numeric code plus an optional
 * description, user id and read and write API keys. RegistrationActivity treats a code equal to
 * ResponseStatusCode.SUCCESS_CODE as success, and otherwise shows the description, if there is
 * one.
 */
package org.sytabex.android.datalogger.model.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The account server's answer to a RegistrationRequest; code 0 is success.
 */
@Root(name = "RegistrationResponse")
public class RegistrationResponse {

	/**
	 * The only required element: a body without code fails to deserialize, while any of the other
	 * elements may be missing and stays null.
	 */
	@Element
	private int code;

	@Element(required = false)
	private String description;

	@Element(required = false)
	private String userId;

	@Element(required = false)
	private String apiReadKey;

	@Element(required = false)
	private String apiWriteKey;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getApiReadKey() {
		return apiReadKey;
	}

	public void setApiReadKey(String apiReadKey) {
		this.apiReadKey = apiReadKey;
	}

	public String getApiWriteKey() {
		return apiWriteKey;
	}

	public void setApiWriteKey(String apiWriteKey) {
		this.apiWriteKey = apiWriteKey;
	}
}
