/*
 * Handles taps on a short in a list. Type 0 opens the short in the player, and any other type
 * shares it as an MP4 through the system chooser. Both paths first check that the short's file
 * exists.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.PlayerActivity;

public final class VideoItemClickListener implements View.OnClickListener {
    public final int type;
    public final ContentAdapter host;
    public final ShortItem item;

    public VideoItemClickListener(ContentAdapter host, ShortItem item, int type) {
        this.type = type;
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        int type = this.type; ContentAdapter host = this.host; ShortItem item = this.item;
        switch (type) {
            case 0: { // open
                Context context = (MainActivity) host.host;
                // When the file is missing, the open tap does nothing and shows no message.
                if (item.file() == null || !item.file().exists()) return;
                // The player receives the stored output path under the "path" extra.
                context.startActivity(new Intent(context, PlayerActivity.class).putExtra("path", item.outPath));
                break;
            }
            default: { // share
                MainActivity activity = (MainActivity) host.host;
                try {
                    if (item.file() == null || !item.file().exists()) {
                        activity.showToast("This short's file is missing. Re-create it from History.");
                        return;
                    }
                    // The activity turns the file into a content URI, and the read-grant flag
                    // below lets the receiving app open it.
                    Uri uri = activity.getContentUri(item.file());
                    Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(shareIntent, "Share short"));
                } catch (Exception e) {
                    activity.showToast("Share failed: " + e.getMessage());
                }
                break;
            }
        }
    }
}
