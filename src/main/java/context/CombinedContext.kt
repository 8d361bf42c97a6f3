/*
 * Implements a coroutine context as a left-leaning chain: each node holds one Element and a left
 * context, which in the nodes built here is another node or a single Element. get walks the chain
 * from the newest element leftward. plus folds new elements in, replacing any with the same key.
 * minusKey rebuilds only the part of the chain that changes. equals compares sizes first and then
 * checks that each element is present in the other context.
 */
package context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    val element: Element,
    val left: CoroutineContext
) : CoroutineContext, Serializable {
    /**
     * Walks the chain in a loop instead of recursing. The first non-node left answers the lookup
     * itself.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        var combinedContext = this
        while (true) {
            val element = combinedContext.element.get(key)
            if (element != null) {
                return element
            }
            val left = combinedContext.left
            if (left !is CombinedContext) {
                return left.get(key)
            }
            combinedContext = left
        }
    }

    /**
     * Adds elements oldest first. Adding B with a key already in [A, B'] removes B' and yields [A,
     * B], so get finds the new value.
     */
    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else context.fold<CoroutineContext>(this) { acc, element ->
            // Drop any element with the same key, then add the new one.
            val removed = acc.minusKey(element.key)
            if (removed === EmptyCoroutineContext) element else CombinedContext(element, removed)
        }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is CombinedContext) {
                // Counts start at 2 because the innermost left holds one element besides that
                // node's own element.
                var size = 2
                var cur: CombinedContext = other
                var otherSize = 2
                while (true) {
                    cur = cur.left as? CombinedContext ?: break
                    otherSize++
                }
                var cur1 = this
                while (true) {
                    cur1 = (cur1.left as? CombinedContext)?.also { size++ } ?: break
                }
                if (otherSize != size) {
                    return false
                }
                // Same size: equal when every element of this context is found in the other one.
                var current = this
                while (true) {
                    val element = current.element
                    if (other.get(element.key) != element) {
                        return false
                    }
                    val left = current.left
                    if (left !is CombinedContext) {
                        // The innermost left is required to be an Element here; the cast throws
                        // otherwise.
                        left as Element
                        return other.get(left.key) == left
                    }
                    current = left
                }
            }
            return false
        }
        return true
    }

    /**
     * Returns this itself when the key is absent, so callers such as plus can detect the no-op by
     * identity.
     */
    override fun minusKey(key: Key<*>): CoroutineContext {
        if (this.element.get(key) != null) {
            return this.left
        }
        val left = this.left.minusKey(key)
        return if (left === this.left) this
        else if (left === EmptyCoroutineContext) this.element
        else CombinedContext(this.element, left)
    }

    /**
     * The sum does not depend on order, which agrees with equals ignoring element order.
     */
    override fun hashCode(): Int = this.element.hashCode() + this.left.hashCode()

    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(this.left.fold(initial, operation), this.element)

    /**
     * Left parts print first, e.g. a node with left A and element B prints [A, B].
     */
    override fun toString(): String = "[" + this.fold("", { acc, element ->
        if (acc.length == 0) element.toString() else "$acc, $element"
    }) + "]"
}
