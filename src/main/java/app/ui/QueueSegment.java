/*
 * Declares no fields or methods; SegmentWaiter receives it with an index.
 */
package app.ui;

public class QueueSegment {}
