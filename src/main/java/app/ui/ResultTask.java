package app.ui;

import java.io.Serializable;

/** Hands a result code and its data to the loader's callback. */
public class ResultTask implements Runnable {
	public final AssetFileLoader loader;
	public final int what;
	public final int kind;
	public final Serializable data;

	public ResultTask(AssetFileLoader loader, int what, int kind, Serializable data) {
		this.loader = loader;
		this.what = what;
		this.kind = kind;
		this.data = data;
	}

	@Override
	public void run() {
		loader.callback.onValue(what, data);
	}
}
