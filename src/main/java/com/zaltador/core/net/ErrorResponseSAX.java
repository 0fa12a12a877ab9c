package com.zaltador.core.net;

import java.util.List;

import com.zaltador.core.xml.ShallowReflectionSAX;

/**
 * Parses an error body of the form
 * <pre>
 * &lt;ErrorResponse&gt;
 *   &lt;errorCode&gt;...&lt;/errorCode&gt;
 *   &lt;shortMessage&gt;...&lt;/shortMessage&gt;
 *   &lt;longMessage&gt;...&lt;/longMessage&gt;
 * &lt;/ErrorResponse&gt;
 * </pre>
 */
public final class ErrorResponseSAX {

	public static final String ERROR_RESPONSE_ELEMENT = "ErrorResponse";

	/**
	 * @return the error, or null when the body holds no ErrorResponse element
	 */
	public ErrorResponse parse(byte[] body) throws Exception {
		List<ErrorResponse> list = new ShallowReflectionSAX<ErrorResponse>(new ErrorResponse(), ERROR_RESPONSE_ELEMENT).parseList(body);
		// Only the first ErrorResponse element is returned; any later ones in the same body are
		// dropped.
		return list.isEmpty() ? null : list.get(0);
	}
}
