package app.ui;

import androidx.emoji2.text.EmojiCompat;

/** Loads emoji metadata and reports it to a callback. */
public interface MetadataLoader extends EmojiCompat.MetadataRepoLoader {
}
