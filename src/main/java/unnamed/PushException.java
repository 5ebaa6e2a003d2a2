/*
 * IOException whose optional cause is kept for getWrapped and whose message is that cause's
 * toString.
 */
package unnamed;

import java.io.IOException;

public class PushException extends IOException {
	
	private Throwable wrapped;

	public PushException(String message) {
		super(message);
	}

	public PushException(Throwable cause) {
		super(cause.toString());
		this.wrapped = cause;
	}

	public Throwable getWrapped() {
		return wrapped;
	}
}
