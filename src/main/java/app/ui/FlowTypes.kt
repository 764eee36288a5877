/*
 * The flow types the flow helpers of CaptionStyles work with. Flows, collectors, scopes and jobs
 * are kotlinx.coroutines' own (the library is on the class path); the small classes below are the
 * collectors, merged and shared flows those helpers build.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

typealias ValueFlow = Flow<Any?>
typealias ValueCollector = FlowCollector<Any?>
typealias TaskScope = CoroutineScope
typealias TaskJob = Job
typealias StartPolicy = CoroutineStart

/** The key a coroutine context holds its job under. */
object JobKey {
    @JvmField
    val instance: CoroutineContext.Key<Job> = Job
}

/** Why the job was cancelled: its cancellation exception. */
@OptIn(InternalCoroutinesApi::class)
fun Job.cancellationException(): CancellationException = getCancellationException()

/** A mutable cell a collector writes its result into. */
class ValueRef(@JvmField val kind: Int) {
    @JvmField
    var value: Any? = null
}

/** Thrown by a collector that needs no more values; owner tells whose early stop it is. */
class FlowAbort(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")

/**
 * Writes the values it gets into result. Mode 1 takes a single value and fails on a second one;
 * mode 0 keeps the last value.
 */
class ResultCollector(@JvmField val result: ValueRef, @JvmField val mode: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (mode == 1 && result.value !== CaptionStyles.NULL_MARKER) {
            throw IllegalArgumentException("Flow has more than one element")
        }
        result.value = value
    }
}

/**
 * Kind 0 hands each value to the collector in target and records in ref an exception the
 * collector threw, so catchFailure can tell downstream failures from upstream ones. Kind 2 keeps
 * in ref the first value the predicate in target (a suspending (value) -> Boolean) accepts, then
 * stops the flow.
 */
class ForwardingCollector(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val ref: ValueRef) :
    FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        if (kind == 0) {
            try {
                (target as FlowCollector<Any?>).emit(value)
            } catch (e: Throwable) {
                ref.value = e
                throw e
            }
            return
        }
        val predicate = target as (Any?, Any?) -> Any?
        val accepted = suspendCoroutineUninterceptedOrReturn<Any?> { cont -> predicate(value, cont) }
        if (accepted == true) {
            ref.value = value
            throw FlowAbort(this)
        }
    }
}

/**
 * The values of all flows, collected concurrently, through a buffer of the given capacity
 * (-2 the default size, -1 conflated, -3 no buffer of its own) and overflow policy.
 */
class MergedFlow(
    @JvmField val flows: Iterable<ValueFlow>,
    @JvmField val context: CoroutineContext,
    @JvmField val capacity: Int,
    @JvmField val overflow: OverflowPolicy,
) : Flow<Any?> {
    /** The same flows with other buffer settings. */
    fun create(context: CoroutineContext, capacity: Int, overflow: OverflowPolicy): ValueFlow =
        MergedFlow(flows, context, capacity, overflow)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        var merged: Flow<Any?> = channelFlow {
            for (flow in flows) launch { flow.collect { send(it) } }
        }
        if (capacity != -3) merged = merged.buffer(capacity, BufferOverflow.valueOf(overflow.name))
        merged.flowOn(context).collect(collector)
    }
}

/** A flow source with the transform its values go through. */
class TransformedFlow(@JvmField val source: FlowSource, @JvmField val transform: (Any?, Any?) -> Any?)

/** The default buffer size of channels and shared flows (kotlinx's system property, else 64). */
object ChannelDefaults {
    @JvmField
    val defaultCapacity: Int = Integer.getInteger("kotlinx.coroutines.channels.defaultBuffer", 64)
        .coerceIn(1, Int.MAX_VALUE - 1)
}

/** How a flow is shared: its upstream, extra buffer, overflow policy and context. */
class ShareConfig(
    @JvmField val upstream: ValueFlow,
    @JvmField val extraCapacity: Int,
    @JvmField val overflow: OverflowPolicy,
    @JvmField val context: CoroutineContext,
)

object SharedFlows {
    @JvmStatic
    fun create(replay: Int, extraCapacity: Int, overflow: OverflowPolicy): MutableSharedFlow<Any?> =
        MutableSharedFlow(replay, extraCapacity, BufferOverflow.valueOf(overflow.name))
}

/** When sharing starts; eager starts at once. */
object StartModes {
    @JvmField
    val eager: SharingStarted = SharingStarted.Eagerly
}

/** The read-only side of a shared flow. */
class SharedFlowView(shared: MutableSharedFlow<Any?>) : SharedFlow<Any?> by shared

/**
 * A suspending block (receiver, continuation) that emits every value of upstream into shared.
 */
class ShareBlock(
    @JvmField val upstream: ValueFlow,
    @JvmField val shared: MutableSharedFlow<Any?>,
    @JvmField val completion: Continuation<*>?,
    @JvmField val kind: Int,
) : (Any?, Any?) -> Any?, ContinuationBase {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(receiver: Any?, completion: Any?): Any? {
        val body: suspend () -> Unit = { upstream.collect(shared) }
        return body.startCoroutineUninterceptedOrReturn(completion as Continuation<Unit>)
    }
}

/** A suspending block (receiver, continuation) that collects flow and drops its values. */
class CollectBlock(@JvmField val flow: ValueFlow, @JvmField val completion: Continuation<*>?, @JvmField val kind: Int) :
    (Any?, Any?) -> Any?, ContinuationBase {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(receiver: Any?, completion: Any?): Any? {
        val body: suspend () -> Unit = { flow.collect {} }
        val result = body.startCoroutineUninterceptedOrReturn(completion as Continuation<Unit>)
        return if (result === COROUTINE_SUSPENDED) result else Unit
    }
}
