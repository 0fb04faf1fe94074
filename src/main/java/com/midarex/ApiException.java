/*
 * Exception carrying a message, an optional status code and a retry flag that its constructors set
 * to the inverse of the no-retry argument.
 */
package com.midarex;

final class ApiException extends Exception {

	private int statusCode = -1;
	
	private boolean retryable = false;

	public ApiException(String message, boolean retryNoPossible) {
		super(message);
		retryable = !retryNoPossible;
	}

	public ApiException(String message, int statusCode, boolean retryNoPossible) {
		super(message);
		this.statusCode = statusCode;
		retryable = !retryNoPossible;
	}

	protected int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		// The default of -1 and any zero or negative code leave the message unprefixed.
		if (statusCode > 0) {
			return "[statusCode=" + statusCode + "] " + super.getMessage();
		} else {
			return super.getMessage();
		}
	}

	protected boolean isRetryable() {
		return retryable;
	}
}
