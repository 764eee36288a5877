package app.ui;

import java.io.Closeable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Poolable SqlQuery whose bind arguments are kept in type-tagged arrays sized for
 * a fixed 'capacity'. Instances are taken with {@link #obtain} and handed back
 * with {@link #release}. When the pool grows past 15 idle instances it is trimmed
 * to 10 by dropping the largest ones.
 */
public final class QueryStatement implements SqlQuery, Closeable {
    // Type tags for bindTypes[]; 0 means unbound, and unbound arguments are
    // skipped by bindTo.
    private static final int BIND_NULL = 1;
    private static final int BIND_LONG = 2;
    private static final int BIND_DOUBLE = 3;
    private static final int BIND_STRING = 4;
    private static final int BIND_BLOB = 5;

    // Pool size that triggers trimming, and the size it is trimmed down to.
    private static final int POOL_HWM = 15;
    private static final int POOL_CULL = 10;

    // Idle instances keyed by capacity, so obtain can find the smallest instance
    // that fits via TreeMap.ceilingEntry. Only accessed while synchronized on
    // this map.
    public static final TreeMap<Integer, QueryStatement> pool = new TreeMap<>();

    // Set when the arrays are allocated and never changed; doubles as the pool
    // key.
    public final int capacity;

    // Per-query state.
    public volatile String sql;
    public int argCount;

    // Binding arrays, capacity + 1 entries (index 0 unused). Only the slots up
    // to 'argCount' are read by bindTo.
    public final int[] bindTypes;
    public final long[] longValues;
    public final double[] doubleValues;
    public final String[] stringValues;
    public final byte[][] blobValues;

    public QueryStatement(final int capacity) {
        this.capacity = capacity;
        // Bind indices start at 1, so slot 0 is never used.
        final int n = capacity + 1;
        this.bindTypes = new int[n];
        this.longValues = new long[n];
        this.doubleValues = new double[n];
        this.stringValues = new String[n];
        this.blobValues = new byte[n][];
    }

    /**
     * Returns a QueryStatement that can bind 'argCount' arguments and return
     * 'sql', reusing the smallest pooled instance that fits when there is one
     * and allocating a new one otherwise.
     */
    public static QueryStatement obtain(final int argCount, final String sql) {
        synchronized (pool) {
            // Smallest idle instance with capacity >= argCount: with 4 and 8 pooled, a request for
            // 5 gets 8.
            final Map.Entry<Integer, QueryStatement> ceiling = pool.ceilingEntry(argCount);
            if (ceiling != null) {
                // Removed before use so one instance is never handed out twice.
                pool.remove(ceiling.getKey());
                final QueryStatement qs = ceiling.getValue();
                qs.sql = sql;
                qs.argCount = argCount;
                return qs;
            }
        }
        // Allocated outside the lock; the new instance has exactly the needed capacity.
        final QueryStatement qs = new QueryStatement(argCount);
        qs.sql = sql;
        qs.argCount = argCount;
        return qs;
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void bindTo(final SqlProgram program) {
        // Indices run from 1 to argCount inclusive.
        for (int i = 1; i <= this.argCount; i++) {
            switch (this.bindTypes[i]) {
                case BIND_NULL:
                    program.bindNull(i);
                    break;
                case BIND_LONG:
                    program.bindLong(i, this.longValues[i]);
                    break;
                case BIND_DOUBLE:
                    program.bindDouble(i, this.doubleValues[i]);
                    break;
                case BIND_STRING:
                    program.bindString(i, this.stringValues[i]);
                    break;
                case BIND_BLOB:
                    program.bindBlob(i, this.blobValues[i]);
                    break;
                default:
                    // Argument was never bound; do not bind anything.
                    break;
            }
        }
    }

    @Override
    public void close() {
    }

    public void bindLong(final int index, final long value) {
        this.bindTypes[index] = BIND_LONG;
        this.longValues[index] = value;
    }

    public void bindNull(final int index) {
        this.bindTypes[index] = BIND_NULL;
    }

    public void bindString(final int index, final String value) {
        this.bindTypes[index] = BIND_STRING;
        this.stringValues[index] = value;
    }

    /** Returns this statement to the pool, trimming the pool when it grows too large. */
    public void release() {
        synchronized (pool) {
            // Keyed by capacity, so an idle instance of the same capacity is replaced and dropped.
            pool.put(this.capacity, this);
            if (pool.size() > POOL_HWM) {
                // At 16 idle instances, the 6 largest are dropped, leaving 10.
                int toCull = pool.size() - POOL_CULL;
                final Iterator<Integer> it = pool.descendingKeySet().iterator();
                while (toCull-- > 0) {
                    it.next();
                    it.remove();
                }
            }
        }
    }
}
