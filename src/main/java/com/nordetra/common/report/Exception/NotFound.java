/*
 * Checked exception for something not found; it keeps a separate localized message, which
 * getLocalizedMessage returns and which is null after the no-argument constructor.
 */
package com.nordetra.common.report.Exception;

public class NotFound extends Exception{
	private String localizedMessage = null;
	public NotFound() {
		super();
	}
	public NotFound(String message, String localizedMessage, Throwable cause) {
		super(message);
		this.localizedMessage = localizedMessage;
		if (cause != null) {
	        initCause(cause);
	        }
	}
	public String getLocalizedMessage() {
		return localizedMessage;
	}
}
