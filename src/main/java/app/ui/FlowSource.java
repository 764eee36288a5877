/*
 * Declares collect, taking a FlowSink and a Resumable continuation and returning an Object.
 */
package app.ui;

public interface FlowSource {
	Object collect(FlowSink collector, Resumable continuation);
}
