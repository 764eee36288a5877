/*
 * The coroutine pieces the launch, share and time-limit helpers of CaptionStyles use: coroutines
 * started from a (receiver, continuation) block, and the job of a block run under a time limit.
 */
package app.ui

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.newCoroutineContext
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.startCoroutine

/** A block that takes its completion itself (a compiled suspend lambda), so it is invoked directly. */
interface ContinuationBase

/** A failure raised while dispatching a continuation; failure is the cause. */
class DispatchFailure(@JvmField val failure: Throwable) : Exception(failure)

/**
 * A coroutine running a (receiver, continuation) block in context. A failure other than a
 * cancellation goes to the context's exception handler, else to the thread's.
 */
open class BaseCoroutine(final override val context: CoroutineContext, @JvmField val active: Boolean) :
    Continuation<Any?> {
    @Volatile
    @JvmField
    var result: Result<Any?>? = null

    override fun resumeWith(result: Result<Any?>) {
        this.result = result
        val error = result.exceptionOrNull()
        if (error == null || error is CancellationException) return
        val handler = context[CoroutineExceptionHandler]
        if (handler != null) {
            handler.handleException(context, error)
        } else {
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
        }
    }

    /**
     * DEFAULT and ATOMIC start the block through the context's dispatcher, UNDISPATCHED runs it on
     * this thread up to its first suspension, LAZY leaves it for later.
     */
    @Suppress("UNCHECKED_CAST")
    fun start(policy: StartPolicy, receiver: Any?, block: (Any?, Any?) -> Any?) {
        val body = block as suspend Any?.() -> Any?
        when (policy) {
            CoroutineStart.LAZY -> {}
            CoroutineStart.UNDISPATCHED -> {
                val value = try {
                    body.startCoroutineUninterceptedOrReturn(receiver, this)
                } catch (e: Throwable) {
                    resumeWith(Result.failure(e))
                    return
                }
                if (value !== COROUTINE_SUSPENDED) resumeWith(Result.success(value))
            }
            else -> body.startCoroutine(receiver, this)
        }
    }
}

/** A coroutine started at once (launch). */
class LaunchedCoroutine(context: CoroutineContext, active: Boolean) : BaseCoroutine(context, active)

/** A coroutine that keeps its block until it is started. */
class LazyCoroutine(context: CoroutineContext, @JvmField val block: (Any?, Any?) -> Any?) : BaseCoroutine(context, false)

object ContextSupport {
    /** The scope's context plus context, with the default dispatcher when neither names one. */
    @OptIn(ExperimentalCoroutinesApi::class)
    @JvmStatic
    fun newContext(scope: TaskScope, context: CoroutineContext): CoroutineContext = scope.newCoroutineContext(context)
}

object CoroutineCalls {
    /**
     * Starts block in scope plus context and returns its coroutine. mask holds the arguments left
     * at their default (bit 1: the context).
     */
    @JvmStatic
    fun launch(scope: TaskScope, context: CoroutineContext?, block: (Any?, Any?) -> Any?, mask: Int): LaunchedCoroutine {
        val own = if (context == null || (mask and 1) != 0) EmptyCoroutineContext else context
        val coroutine = LaunchedCoroutine(ContextSupport.newContext(scope, own), true)
        coroutine.start(CoroutineStart.DEFAULT, coroutine, block)
        return coroutine
    }

    /** Runs a plain (receiver, continuation) function as a suspending block on this thread. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun invokeWrapped(block: (Any?, Any?) -> Any?, receiver: Any?, completion: Continuation<Any?>): Any? =
        (block as suspend Any?.() -> Any?).startCoroutineUninterceptedOrReturn(receiver, completion)
}

/**
 * The job of a block run inside the caller's coroutine, and the block's completion: once the
 * block ends after suspending, its result resumes continuation. It completes once; after a
 * cancellation (a time limit) its final state is that failure, whatever the block returns.
 */
open class ScopedJob(@JvmField val continuation: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext get() = continuation.context

    private var completed = false
    private var state: Any? = null
    private var cancelCause: Throwable? = null
    private val handlers = ArrayList<Pair<Boolean, Runnable>>()

    /** Runs handler when the job completes, or already when it is cancelled if onCancelling. */
    fun addHandler(onCancelling: Boolean, handler: Runnable) {
        val runNow = synchronized(this) {
            if (completed || (onCancelling && cancelCause != null)) true else { handlers.add(onCancelling to handler); false }
        }
        if (runNow) handler.run()
    }

    fun cancel(cause: Throwable) {
        val due: List<Pair<Boolean, Runnable>>
        synchronized(this) {
            if (completed || cancelCause != null) return
            cancelCause = cause
            due = handlers.filter { it.first }
            handlers.removeAll(due)
        }
        due.forEach { it.second.run() }
    }

    /** Completes with result unless already completed, and returns the final state. */
    fun tryComplete(result: Any?): Any? {
        val due: List<Pair<Boolean, Runnable>>
        synchronized(this) {
            if (completed) return state
            completed = true
            val cause = cancelCause
            state = if (cause != null) FailedResult(cause, false) else result
            due = ArrayList(handlers)
            handlers.clear()
        }
        due.forEach { it.second.run() }
        return state
    }

    fun finishExceptionally(failure: FailedResult) {
        tryComplete(failure)
    }

    /** The block ended without suspending; the caller takes the result as it is returned. */
    open fun afterUndispatched() {}

    override fun resumeWith(result: Result<Any?>) {
        val state = tryComplete(result.fold({ it }, { FailedResult(it, false) }))
        continuation.resumeWith(if (state is FailedResult) Result.failure(state.cause) else Result.success(state))
    }
}

/** A block's job with a time limit in milliseconds; run() is the timer firing. */
class TimeoutJob(@JvmField val time: Long, continuation: Continuation<Any?>) : ScopedJob(continuation), Runnable {
    override fun run() {
        cancel(TimeoutError("Timed out waiting for $time ms", this))
    }
}

/** A time limit ran out; job is the limited block's job (null when it never started). */
class TimeoutError(message: String, @JvmField val job: ScopedJob?) : CancellationException(message)

/** Releases handle (a timer) once the job completes. */
class ReleaseOnCompletion(@JvmField val handle: DisposableHandle, @JvmField val kind: Int) : Runnable {
    override fun run() = handle.dispose()
}

/** Timers for time limits: one shared daemon thread. */
object DelayUtils {
    private val timer: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "time-limits").apply { isDaemon = true } }
    }

    /** The timer that serves the context: the shared one. */
    @JvmStatic
    fun delayOf(context: CoroutineContext): DelayUtils = this

    /** Runs block after timeMillis unless the returned handle is disposed first. */
    fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        val future = timer.schedule(block, timeMillis, TimeUnit.MILLISECONDS)
        return DisposableHandle { future.cancel(false) }
    }

    /** A time limit in milliseconds; a negative one counts as none left. */
    @JvmStatic
    fun toDelayMillis(timeout: Long): Long = timeout.coerceAtLeast(0L)
}

object CoroutineInternals {
    /** The state tryComplete would give while children still run; a ScopedJob has none. */
    @JvmField
    val waitingForChildren = Marker("COMPLETING_WAITING_CHILDREN", 0)

    @JvmStatic
    fun invokeOnCompletion(job: ScopedJob, onCancelling: Boolean, handler: Runnable) = job.addHandler(onCancelling, handler)

    /** A job's final state as a value; ScopedJob keeps its states unboxed. */
    @JvmStatic
    fun unboxState(state: Any?): Any? = state

    /** Throws the cancellation of the context's job if it was cancelled. */
    @JvmStatic
    fun ensureActive(context: CoroutineContext) = context.ensureActive()
}
