/*
 * Bundles a task queue, a callbacks list, an emoji delegate, a paused flag and a host, next to a
 * static ThreadLocal slot that all instances share.
 */
package app.ui;

import java.util.ArrayList;

public final class ThreadLocalHolder {
    public final TaskQueue queue = new TaskQueue();
    public final ArrayList callbacks = new ArrayList();
    public final EmojiDelegate handler = new EmojiDelegate(this, 7);
    public boolean paused = false;
    public static final ThreadLocal threadSlot = new ThreadLocal();
    public TypedArrayWrapper host;
}
