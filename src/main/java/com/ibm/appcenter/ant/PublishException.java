/*
 * Unchecked, so callers need no throws clause; it carries a numeric code beside the message, 1
 * when none is given, which Example uses as the exit status.
 */
package com.ibm.appcenter.ant;

/**
 * Thrown when an application cannot be published or deleted. The code tells
 * what failed: 1 publish refused, 2 file transfer, 3 upload, 4 request, 5 app info.
 */
public class PublishException extends RuntimeException {
	private int code;

	public PublishException(String msg) {
		this(msg, 1);
	}

	public PublishException(String msg, int code) {
		super(msg);
		this.code = code;
	}

	public PublishException(String msg, Throwable cause, int code) {
		super(msg, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
