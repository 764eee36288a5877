/*
 * Holds what is needed to load one asset file (executor, callback, asset name and target File). At
 * construction it picks a ResultUtils key array that matches the running Android API level.
 * openAssetStream opens an asset through its file descriptor. postResult hands a ResultTask built
 * from this loader to the executor, so results arrive on whatever thread that executor uses.
 */
package app.ui;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetFileLoader {
    public final Executor executor;
    public final ValueCallback callback;
    public final String fileName;
    public final File file;
    public final byte[] sdkKey;
    public byte[] key;
    public ChunkInfo[] chunks;
    public boolean loaded = false;

    public AssetFileLoader(AssetManager assetManager, Executor executor, ValueCallback callback, String fileName, File file) {
        this.executor = executor;
        this.callback = callback;
        this.fileName = fileName;
        this.file = file;
        // API levels 24 through 34 map in ranges onto five key arrays, and any level outside 24 to
        // 34 leaves sdkKey null.
        switch (Build.VERSION.SDK_INT) {
            case 24:
            case 25:
                sdkKey = ResultUtils.keyApi24;
                break;
            case 26:
                sdkKey = ResultUtils.keyApi26;
                break;
            case 27:
                sdkKey = ResultUtils.keyApi27;
                break;
            case 28:
            case 29:
            case 30:
                sdkKey = ResultUtils.keyApi28;
                break;
            case 31:
            case 32:
            case 33:
            case 34:
                sdkKey = ResultUtils.keyApi31;
                break;
            default:
                sdkKey = null;
                break;
        }
    }

    public final FileInputStream openAssetStream(AssetManager manager, String name) throws IOException {
        try {
            // openFd throws FileNotFoundException both for a missing asset and for one stored
            // compressed in the APK; either case returns null instead of throwing.
            return manager.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            if (msg != null) {
                msg.contains("compressed");
            }
            return null;
        }
    }

    public final void postResult(int what, Serializable data) {
        this.executor.execute(new ResultTask(this, what, 2, data));
    }
}
