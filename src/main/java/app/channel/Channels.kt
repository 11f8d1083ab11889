/*
 * Builds channels and waits for producer close on top of internal kotlinx.coroutines channel
 * classes, which the file-level suppression makes reachable. The Channel factory maps the capacity
 * constant and overflow policy to either a BufferedChannel or a ConflatedBufferedChannel.
 * awaitClose suspends a producer until its channel closes, then runs the given block.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.channel

import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBufferedChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 创建一个 Channel
 */
fun <E> Channel(capacity: Int, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): Channel<E> =
    when (capacity) {
        // BUFFERED with SUSPEND gets the default buffer size; any other policy becomes a one-slot
        // conflated channel.
        Channel.BUFFERED -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel<E>(Channel.CHANNEL_DEFAULT_CAPACITY)
            else ConflatedBufferedChannel<E>(1, onBufferOverflow)
        }
        Channel.RENDEZVOUS -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel<E>(Channel.RENDEZVOUS)
            else ConflatedBufferedChannel<E>(1, onBufferOverflow)
        }
        // CONFLATED always means one slot with DROP_OLDEST, so only SUSPEND is accepted here.
        Channel.CONFLATED -> {
            require(onBufferOverflow == BufferOverflow.SUSPEND) {
                "CONFLATED capacity cannot be used with non-default onBufferOverflow"
            }
            ConflatedBufferedChannel<E>(1, BufferOverflow.DROP_OLDEST)
        }
        // UNLIMITED ignores onBufferOverflow because it never overflows.
        Channel.UNLIMITED -> BufferedChannel<E>(Channel.UNLIMITED)
        else -> {
            // For example, capacity 5 with DROP_LATEST gives ConflatedBufferedChannel(5,
            // DROP_LATEST).
            if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel<E>(capacity)
            else ConflatedBufferedChannel<E>(capacity, onBufferOverflow)
        }
    }

public suspend fun ProducerScope<*>.awaitClose(block: () -> Unit) {
    // The producer scope must be the current Job, or awaitClose fails here.
    check(
        kotlin.coroutines.coroutineContext[Job] === this
        ) { "awaitClose() can only be invoked from the producer context" }
    try {
        // Resumes once invokeOnClose fires.
        suspendCancellableCoroutine<Any> { cont ->
            invokeOnClose { cont.resume(Unit) }
        }
    } catch (e: Throwable) {
        // Runs block on cancellation or failure too, then rethrows, so cleanup happens on every
        // exit path.
        block()
        throw e
    }
    block()
}
