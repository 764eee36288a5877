package app.ui;

import android.view.View;

import com.draronia.shortsmaker.MainActivity;

/** A history row (0) or its open button (1): opens the project's results. */
public final class ProjectClickListener implements View.OnClickListener {
	public final ContentAdapter adapter;
	public final VideoProject project;
	public final int kind;

	public ProjectClickListener(ContentAdapter adapter, VideoProject project, int kind) {
		this.adapter = adapter;
		this.project = project;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		((MainActivity) adapter.host).openProject(project);
	}
}
