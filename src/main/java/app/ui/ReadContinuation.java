/*
 * Suspended state for ReadStream.read. It keeps the stream and the open FileInputStream across
 * suspension, and invokeSuspend stores the result, sets the sign bit of labelBits and calls read
 * again with itself.
 */
package app.ui;

import java.io.FileInputStream;

public final class ReadContinuation extends Continuation {
    public Object lastValue;
    public int labelBits;
    public ReadStream stream;
    public FileInputStream input;
    public final ReadStream source;

    public ReadContinuation(final ReadStream source, final Continuation completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(final Object $result) {
        this.lastValue = $result;
        this.labelBits |= 0x80000000;
        return this.source.read(this);
    }
}
