/*
 * Pins down how the unqualified Channel factory, awaitClose and CombinedContext behave. The helper
 * kept offers 1..100 with trySend, which never suspends, then closes the channel and drains it. So
 * each capacity's result shows exactly what its buffer kept or dropped. The awaitClose tests count
 * block runs across close, cancellation and a call from the wrong coroutine. The last test walks
 * lookup, fold order, minusKey, equality and toString on context chains built by hand.
 */
package app.channel

import context.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.channels.Channel as Channels

// Under Robolectric too, so that the coroutine library finds the Android classes it looks for.
@RunWith(RobolectricTestRunner::class)
class CoroutinePiecesTest {
    // What a receiver gets after 1..100 are offered without waiting and the channel is closed.
    private fun kept(capacity: Int, overflow: BufferOverflow = BufferOverflow.SUSPEND): List<Int> {
        // Channel here is not the kotlinx class, which is imported as Channels and only lends its
        // capacity constants.
        val channel = Channel<Int>(capacity, overflow)
        (1..100).forEach { channel.trySend(it) }
        channel.close()
        return runBlocking { channel.toList() }
    }

    @Test
    fun eachCapacityKeepsWhatItsPolicySays() {
        // The default buffer holds 64, so 1..64 fit and trySend fails for 65..100.
        assertEquals((1..64).toList(), kept(Channels.BUFFERED))
        // With a dropping policy, BUFFERED becomes a one-slot buffer, so only the last offer, 100,
        // survives.
        assertEquals(listOf(100), kept(Channels.BUFFERED, BufferOverflow.DROP_OLDEST))
        // RENDEZVOUS has no buffer and no receiver is waiting, so every trySend fails.
        assertEquals(emptyList<Int>(), kept(Channels.RENDEZVOUS))
        // With DROP_LATEST, RENDEZVOUS also gets one slot, which keeps 1 and drops 2..100.
        assertEquals(listOf(1), kept(Channels.RENDEZVOUS, BufferOverflow.DROP_LATEST))
        // CONFLATED keeps only the latest value.
        assertEquals(listOf(100), kept(Channels.CONFLATED))
        assertEquals((1..100).toList(), kept(Channels.UNLIMITED))
        // A capacity of 2 under SUSPEND keeps 1 and 2, and trySend fails once the buffer is full.
        assertEquals(listOf(1, 2), kept(2))
        // DROP_OLDEST evicts from the front, leaving the last two.
        assertEquals(listOf(99, 100), kept(2, BufferOverflow.DROP_OLDEST))
        // CONFLATED already implies its own policy, so asking for another one is refused.
        assertThrows(IllegalArgumentException::class.java) { Channel<Int>(Channels.CONFLATED, BufferOverflow.DROP_LATEST) }
    }

    @Test
    fun awaitCloseRunsItsBlockOnCloseAndOnCancellation() {
        // One counter serves both cases, so the second assert shows that each case ran the block
        // once.
        var runs = 0
        runBlocking {
            produce<Int> {
                // Closing first makes awaitClose run its block and return at once.
                channel.close()
                awaitClose { runs++ }
            }
        }
        assertEquals(1, runs)
        runBlocking {
            val producer = produce<Int> { awaitClose { runs++ } }
            // yield lets the producer reach awaitClose before it is cancelled.
            yield()
            producer.cancel()
        }
        assertEquals(2, runs)
    }

    @Test
    fun awaitCloseRefusesACallerOutsideTheProducer() = runBlocking {
        var scope: ProducerScope<Int>? = null
        val producer = produce<Int> {
            // Keeps the producer's scope so that awaitClose can be called from the test's own
            // coroutine.
            scope = this
            awaitClose { }
        }
        yield()
        // awaitClose checks that it runs in the producer's own coroutine; from here it throws
        // IllegalStateException.
        assertTrue(runCatching { scope!!.awaitClose { } }.exceptionOrNull() is IllegalStateException)
        // Cancelling ends the producer's awaitClose so that runBlocking can return.
        producer.cancel()
    }

    @Test
    fun combinedContextLooksUpFoldsRemovesComparesAndPrints() {
        val old = CoroutineName("old")
        val new = CoroutineName("new")
        val dispatcher = Dispatchers.Unconfined
        // new sits outermost and old innermost. Lookup by CoroutineName finds new, while fold and
        // toString run from old outward: old, dispatcher, new.
        val context = CombinedContext(new, CombinedContext(dispatcher, old))
        assertSame(new, context[CoroutineName])
        assertEquals(listOf(old, dispatcher, new), context.fold(listOf<CoroutineContext.Element>()) { acc, element -> acc + element })
        assertEquals("[CoroutineName(old), Dispatchers.Unconfined, CoroutineName(new)]", context.toString())
        val job = Job()
        val three = CombinedContext(new, CombinedContext(dispatcher, job))
        // Removing the dispatcher from three leaves new and job, rebuilt as a two-element chain.
        assertEquals(CombinedContext(new, job), three.minusKey(ContinuationInterceptor))
        // With one element left, minusKey returns that element itself, not a chain.
        assertSame(new, CombinedContext(new, dispatcher).minusKey(ContinuationInterceptor))
        // Removing a key that is absent gives back the same instance.
        assertSame(three, three.minusKey(CoroutineExceptionHandler))
        // Equality and hashCode ignore order: the same elements in either order compare equal.
        assertEquals(CombinedContext(dispatcher, old), CombinedContext(old, dispatcher))
        assertEquals(CombinedContext(dispatcher, old).hashCode(), CombinedContext(old, dispatcher).hashCode())
        assertNotEquals(CombinedContext(dispatcher, old), CombinedContext(dispatcher, new))
    }
}
