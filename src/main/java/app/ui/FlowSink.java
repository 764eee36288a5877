/*
 * Declares no methods; FlowSource.collect takes it as the collector.
 */
package app.ui;

public interface FlowSink {}
