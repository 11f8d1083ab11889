/*
 * Represents a coroutine context as a left-leaning chain: each node holds one element plus the
 * context to its left, and the chain ends in a plain element. Lookups walk from the newest element
 * leftward, fold applies elements oldest first, and minusKey rebuilds only the nodes in front of
 * the removed element. Equality, hashing and the string form are all derived by walking the chain.
 */
package context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    private val element: Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {
    /**
     * Walks the chain in a loop, so the newest element with the key wins; once the tail is not a
     * CombinedContext, the lookup is delegated to it.
     */
    override operator fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Folds the left part first, so elements are applied oldest to newest; for CombinedContext(B,
     * A) the result is operation(operation(initial, A), B).
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    /**
     * Identity checks keep this same instance when nothing was removed, and collapse to the bare
     * element when the left side becomes empty.
     */
    override fun minusKey(key: Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    private fun size(): Int {
        var cur = this
        // Starts at 2 because the final node's left counts as one element; CombinedContext(C,
        // CombinedContext(B, A)) gives 3.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun contains(element: Element): Boolean =
        get(element.key) == element

    // Checks that every element of the given chain is also held here.
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The end of a chain is treated as a single element, so the tail must itself be an
                // Element.
                return contains(next as Element)
            }
        }
    }

    // Equal when both chains have the same length and hold the same elements.
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)

    override fun hashCode(): Int =
        left.hashCode() + element.hashCode()

    /**
     * Elements appear in fold order, giving for example "[A, B]" with the oldest element first.
     */
    override fun toString(): String =
        '['.toString() + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else acc + ", " + element
        } + ']'
}
