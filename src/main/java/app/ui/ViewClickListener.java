package app.ui;

import android.view.View;

/** An accessibility step action on a view; true when handled. */
public interface ViewClickListener {
	boolean onStepClick(View view);
}
