/*
 * Holds the three text fields of an error body reported by the server. ErrorResponseSAX hands a
 * fresh instance to ShallowReflectionSAX as the template for the ErrorResponse element and returns
 * the first record it parses.
 */
package com.zaltador.core.net;

/**
 * An error reported by the server in the response body.
 * 
 * @see ErrorResponseSAX
 */
public class ErrorResponse {

	private String errorCode;
	
	private String shortMessage;
	
	private String longMessage;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public void setShortMessage(String shortMessage) {
		this.shortMessage = shortMessage;
	}

	public String getLongMessage() {
		return longMessage;
	}

	public void setLongMessage(String longMessage) {
		this.longMessage = longMessage;
	}
}
