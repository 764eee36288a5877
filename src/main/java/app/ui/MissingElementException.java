/*
 * A NoSuchElementException subtype built only from a message.
 */
package app.ui;

import java.util.NoSuchElementException;

public final class MissingElementException extends NoSuchElementException {
	public MissingElementException(final String message) {
		super(message);
	}
}
