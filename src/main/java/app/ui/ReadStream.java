/*
 * An abstract reader whose read takes a Continuation and returns an Object.
 */
package app.ui;

public abstract class ReadStream {
	public abstract Object read(Continuation continuation);
}
