/*
 * A flow that on collection either runs a stored producer block or merges several flows, depending
 * on mode. collect runs a CollectBody inside Scopes.runScoped, and the per-mode work happens in
 * collectTo: mode 0 invokes the block with the producer scope, while mode 1 launches one
 * CollectTask per source flow into a shared ChannelSink. fuse copies the source and mode into a
 * new instance with another context, capacity and overflow policy.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

public class ProducerFlow implements FlowSource {
    // 0: source is a producer block, 1: source is an Iterable of flows to merge
    public int mode;
    public Object source;
    public final ScopeContext context;
    public final int capacity;
    public final OverflowPolicy bufferOverflow;

    /**
     * Leaves mode at 0 and source null; the two public constructors below set both.
     */
    public ProducerFlow(ScopeContext context, int capacity, OverflowPolicy bufferOverflow) {
        this.context = context;
        this.capacity = capacity;
        this.bufferOverflow = bufferOverflow;
    }

    public Object collectTo(ProducerHandle scope, Resumable continuation) {
        switch (mode) {
            case 0: {
                Object result = ((SuspendBlock) (SuspendLambdaType) source).invoke(scope, continuation);
                // A suspension marker is passed up so the caller resumes later; any other result
                // is replaced by UnitResult.
                return result != SuspendState.COROUTINE_SUSPENDED ? UnitResult.INSTANCE : result;
            }
            default: {
                // One sink is shared by every launched collector, so values from all source flows
                // reach the same scope.
                ChannelSink sink = new ChannelSink(scope, 2);
                for (Iterator iterator = ((Iterable) source).iterator(); iterator.hasNext();) {
                    FlowSource flow = (FlowSource) iterator.next();
                    // Launch does not wait for the flow, so this returns as soon as every
                    // collector has been started.
                    Launcher.launch(scope, null, new CollectTask(flow, sink, null, 1), 3);
                }
                return UnitResult.INSTANCE;
            }
        }
    }

    /**
     * Returns a new instance and leaves this one unchanged.
     */
    public ProducerFlow fuse(ScopeContext context, int capacity, OverflowPolicy bufferOverflow) {
        switch (mode) {
            case 0:
                return new ProducerFlow((SuspendBlock) (SuspendLambdaType) source, context, capacity, bufferOverflow);
            default:
                return new ProducerFlow((Iterable) source, context, capacity, bufferOverflow);
        }
    }

    @Override
    public Object collect(FlowSink collector, Resumable continuation) {
        Object result = Scopes.runScoped(new CollectBody(collector, this, null, 0), continuation);
        if (result == SuspendState.COROUTINE_SUSPENDED) {
            return result;
        }
        return UnitResult.INSTANCE;
    }

    public final String describe() {
        ArrayList list = new ArrayList<>(4);
        if (context != EmptyContext.INSTANCE) {
            list.add("context=" + context);
        }
        // Only settings that differ from the defaults (EmptyContext, capacity -3, SUSPEND) are
        // listed, so capacity 64 with the other defaults gives "ProducerFlow[capacity=64]".
        if (capacity != -3) {
            list.add("capacity=" + capacity);
        }
        if (bufferOverflow != OverflowPolicy.SUSPEND) {
            list.add("onBufferOverflow=" + bufferOverflow);
        }
        return getClass().getSimpleName() + "[" + ListUtil.join(list, ", ", null, null, null, 62) + "]";
    }

    @Override
    public String toString() {
        switch (mode) {
            case 0:
                return "block[" + (SuspendLambdaType) source + "] -> " + describe();
            default:
                return describe();
        }
    }

    public ProducerFlow(Iterable flows, ScopeContext context, int capacity, OverflowPolicy bufferOverflow) {
        this(context, capacity, bufferOverflow);
        mode = 1;
        this.source = flows;
    }

    public ProducerFlow(SuspendBlock block, ScopeContext context, int capacity, OverflowPolicy bufferOverflow) {
        this(context, capacity, bufferOverflow);
        mode = 0;
        source = (SuspendLambdaType) block;
    }
}
