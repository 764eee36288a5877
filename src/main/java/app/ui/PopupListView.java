package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/** The list of a popup; it follows a drag that started elsewhere and picks the item it ends on. */
public class PopupListView extends ListView {
	public PopupListView(Context context) {
		super(context);
	}

	/** Returns true while the drag should go on reaching this list. */
	public boolean forwardTouchEvent(MotionEvent event, int pointerId) {
		int index = event.findPointerIndex(pointerId);
		int action = event.getActionMasked();
		if (index < 0 || action == MotionEvent.ACTION_CANCEL) {
			setPressed(false);
			return false;
		}
		int position = pointToPosition((int) event.getX(index), (int) event.getY(index));
		if (position == INVALID_POSITION) {
			setPressed(false);
			return action != MotionEvent.ACTION_UP;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		if (action == MotionEvent.ACTION_UP) {
			if (child != null) performItemClick(child, position, getItemIdAtPosition(position));
			return false;
		}
		setSelection(position);
		return true;
	}
}
