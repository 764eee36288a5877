/*
 * An abstract factory that builds an ApiClient from a context, a looper, settings, options, a
 * connected callback and a connection-failed callback.
 */
package app.ui;

import android.content.Context;
import android.os.Looper;

public abstract class ApiClientBuilder extends NullChecks {
	public abstract ApiClient createClient(final Context context, final Looper looper, final TypedArrayWrapper settings, final Object options, final ConnectedListener connected, final ConnectionFailedHandler failed);
}
