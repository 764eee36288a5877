/*
 * Carries out picks from a history project's popup menu and, for rename and delete, the positive
 * button of the dialog it shows. Before showing a dialog it sets pending to the menu id, and
 * onClick reads pending to know which action to finish, then refreshes the history list. Saving
 * refuses while any job runs; deleting refuses only while the running job is this project.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.draronia.shortsmaker.MainActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The menu of a history project: 1 open, 2 rename, 3 share all shorts, 4 save all to the gallery,
 * 5 open the source video, 6 delete. Rename and delete ask first; their dialog's OK comes back to
 * onClick.
 */
public final class ProjectMenuListener implements PopupMenu.OnMenuItemClickListener, DialogInterface.OnClickListener {
	public final MainActivity activity;
	public final VideoProject project;
	/**
	 * Menu id awaiting its dialog's OK: 2 rename, 6 delete; any other value makes onClick only
	 * refresh the history.
	 */
	public int pending;
	public EditText nameInput;

	public ProjectMenuListener(MainActivity activity, VideoProject project) {
		this.activity = activity;
		this.project = project;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		MainActivity act = activity;
		VideoProject p = project;
		FeatureFlags f = FeatureFlags.INSTANCE;
		switch (item.getItemId()) {
			case 1:
				act.openProject(p);
				return true;
			case 2: {
				pending = 2;
				nameInput = new EditText(act);
				nameInput.setText(p.title);
				nameInput.setSelectAllOnFocus(true);
				DialogBuilder b = new DialogBuilder(act);
				b.params.title = "Rename project";
				b.params.view = nameInput;
				b.setPositiveButton("Save", this);
				b.setNegativeButton("Cancel", null);
				b.show();
				return true;
			}
			case 3: {
				ArrayList<Uri> uris = new ArrayList<>();
				for (ShortItem c : p.clips) {
					File file = c.file();
					if (file == null || !file.exists()) continue;
					// Missing files and files that getContentUri rejects are skipped, so the share
					// goes ahead with the rest.
					try {
						uris.add(act.getContentUri(file));
					} catch (IllegalArgumentException ignored) {
					}
				}
				if (uris.isEmpty()) {
					act.showToast("This project has no shorts left to share");
					return true;
				}
				// The read grant lets the chosen app open the content URIs; a chooser that fails
				// to start is reported in a toast.
				Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4")
						.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					act.startActivity(Intent.createChooser(send, "Share shorts"));
				} catch (Exception e) {
					act.showToast("Share failed: " + e.getMessage());
				}
				return true;
			}
			case 4:
				if (f.isRunning()) {
					act.showToast("Wait for the current job to finish");
					return true;
				}
				act.openProject(p);
				act.saveAllToGallery();
				return true;
			case 5:
				act.openBrowser(p.url);
				return true;
			case 6: {
				if (f.isRunning() && f.project != null && p.id.equals(f.project.id)) {
					act.showToast("Wait for the current job to finish");
					return true;
				}
				pending = 6;
				DialogBuilder b = new DialogBuilder(act);
				b.params.title = "Delete project?";
				b.params.message = "Its " + p.clips.size() + " shorts are removed from Klipora. Copies saved to the gallery stay.";
				b.setPositiveButton("Delete", this);
				b.setNegativeButton("Cancel", null);
				b.show();
				return true;
			}
			default:
				return false;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity act = activity;
		VideoProject p = project;
		FeatureFlags f = FeatureFlags.INSTANCE;
		VideoProject open = f.project;
		// Compared by id, not by reference; a rename is also written onto the open copy's title.
		boolean isOpen = open != null && p.id.equals(open.id);
		if (pending == 2) {
			String name = nameInput.getText().toString().trim();
			// A blank name returns at once, without saving or refreshing the history.
			if (name.isEmpty()) return;
			p.title = name;
			p.save(act);
			if (isOpen) open.title = name;
		} else if (pending == 6) {
			deleteTree(new File(VideoProject.projectsDir(act), p.id));
			// The open project is only cleared from the job state, the stored prefs and the UI
			// when no job is running.
			if (isOpen && !f.isRunning()) {
				f.project = null;
				f.state = 1;
				CaptionSupport.getAppPrefs(act).edit().remove("current_project").apply();
				act.onJobChanged(f);
			}
			act.showToast("Project deleted");
		}
		act.refreshHistory();
	}

	/**
	 * Depth-first, so each directory is emptied before its own delete; listFiles is null for a
	 * plain file, and failed deletes are ignored.
	 */
	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) deleteTree(c);
		}
		f.delete();
	}
}
