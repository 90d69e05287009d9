@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * Resumes this [Continuation] with the given exception and then rethrows it.
 */
internal fun Continuation<*>.resumeWithException(exception: Throwable) {
    // The continuation is resumed with the failure first, and the same exception is still thrown
    // to the caller afterwards.
    resumeWith(kotlin.Result.failure(exception))
    throw exception
}

/**
 * Runs [block]; any exception it throws is passed to [continuation].
 */
internal inline fun invokeOrResumeWithException(continuation: Continuation<*>, block: () -> Unit) {
    // Anything thrown while creating, intercepting or dispatching is routed into the continuation
    // rather than lost.
    try {
        block()
    } catch (e: Throwable) {
        continuation.resumeWithException(e)
    }
}

/**
 * Resumes this continuation with [Unit] in a cancellable way; failures go to [errorCompletion].
 */
internal fun Continuation<Unit>.startCoroutineCancellable(errorCompletion: Continuation<*>) =
    invokeOrResumeWithException(errorCompletion) {
        // Dispatches through the interceptor, so the body may run later on another thread, and it
        // is skipped if the job is already cancelled.
        intercepted().resumeCancellableWith(Result.success(Unit))
    }

/**
 * Starts this suspend function in a cancellable way.
 */
@InternalCoroutinesApi
internal fun <T> (suspend () -> T).startCoroutineCancellable(completion: Continuation<T>) =
    invokeOrResumeWithException(completion) {
        // createCoroutineUnintercepted only builds the coroutine. Nothing runs until the
        // intercepted resume below.
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    }

/**
 * Starts this suspend function with [receiver] in a cancellable way.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(
    receiver: R, completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) = invokeOrResumeWithException(completion) {
    // onCancellation runs if the job is cancelled before this first resume is dispatched.
    createCoroutineUnintercepted(receiver, completion)
        .intercepted()
        .resumeCancellableWith(Result.success(Unit), onCancellation)
}
