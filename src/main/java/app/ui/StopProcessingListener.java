package app.ui;

import android.content.DialogInterface;

import com.draronia.shortsmaker.core.ProcessingService;

/** The Stop button of the "Stop processing?" dialog: cancels the running job. */
public final class StopProcessingListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ProcessingService.cancelJob();
	}
}
