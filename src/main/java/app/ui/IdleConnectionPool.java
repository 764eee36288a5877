package app.ui;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;

/** Keeps up to maxIdle idle connections alive for keepAliveMinutes; clients built with it share them. */
public final class IdleConnectionPool {
	public final ConnectionPool pool;

	public IdleConnectionPool(int maxIdle, long keepAliveMinutes) {
		this.pool = new ConnectionPool(maxIdle, keepAliveMinutes, TimeUnit.MINUTES);
	}
}
