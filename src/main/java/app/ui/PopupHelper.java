package app.ui;

/** A popup list that a LongPressTouchListener forwards its drag to. */
public interface PopupHelper {
	boolean isShowing();

	PopupListView getListView();

	void dismiss();
}
