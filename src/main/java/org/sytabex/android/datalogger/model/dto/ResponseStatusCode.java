/*
 * Numeric result codes of server answers; RegistrationActivity compares
 * RegistrationResponse.getCode with SUCCESS_CODE.
 */
package org.sytabex.android.datalogger.model.dto;

public final class ResponseStatusCode {

	public static final int SUCCESS_CODE = 0;

	public static final int BASIC_FAILURE_CODE = 1;
}
