package net.elverel.klipspringer.codec;

import java.io.IOException;

/**
 * An IOException that includes a numerical code.
 */
public class CodeIOException extends IOException {
	/**
	 * Carries a numeric code next to the message for callers to inspect.
	 */
	public CodeIOException(int code, String msg) {
		super(msg);
		this.code = code;
	}
	private final int code;
	public int errorCode() {
		return code;
	}
}
