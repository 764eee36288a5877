package app.ui;

public interface Waiter2 {
	void onEvent(QueueSegment segment, int index);
}
