package app.ui;

public final class GetContinuation extends Continuation {
    public Object lastValue;
    public int labelBits;
    public Dispatcher dispatcher;
    public GetState state;
    public ResultHolder result;
    public ContinuationOwner owner;
    public final ContinuationOwner host;

    public GetContinuation(final ContinuationOwner host, final Completion completion) {
        super(completion);
        this.host = host;
    }

    @Override
    public final Object invokeSuspend(final Object $result) {
        this.lastValue = $result;
        // Sets the sign bit of labelBits before re-entering handle with this continuation; the
        // result is kept in lastValue, and what handle returns goes to the caller.
        this.labelBits |= 0x80000000;
        return ContinuationOwner.handle(this.host, null, this);
    }
}
