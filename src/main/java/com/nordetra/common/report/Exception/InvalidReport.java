/*
 * Checked exception for an invalid report that carries its own localized message, which
 * getLocalizedMessage returns and which is null after the no-argument constructor.
 */
package com.nordetra.common.report.Exception;

public class InvalidReport extends Exception{
	private String localizedMessage = null;
	public InvalidReport() {
		super();
	}
	public InvalidReport(String message, String localizedMessage, Throwable cause) {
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
