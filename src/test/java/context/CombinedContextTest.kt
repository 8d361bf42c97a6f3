package context

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContextTest {
    private val name = CoroutineName("a")
    private val job = Job()
    private val dispatcher = Dispatchers.IO
    private val three = CombinedContext(name, CombinedContext(job, dispatcher))

    @Test
    fun getFindsEachElementAndNothingElse() {
        assertSame(name, three[CoroutineName])
        assertSame(job, three[Job])
        assertSame(dispatcher, CombinedContext(name, dispatcher)[kotlin.coroutines.ContinuationInterceptor])
        assertNull(CombinedContext(name, dispatcher)[Job])
    }

    @Test
    fun plusReplacesTheElementOfTheSameKey() {
        val renamed = CoroutineName("b")
        val result = three + renamed
        assertSame(renamed, result[CoroutineName])
        assertSame(job, result[Job])
        assertSame(three, three + EmptyCoroutineContext)
    }

    @Test
    fun minusKeyRemovesOnlyThatKey() {
        assertEquals(CombinedContext(name, dispatcher), three.minusKey(Job))
        assertEquals(CombinedContext(job, dispatcher), three.minusKey(CoroutineName))
        assertSame(name, CombinedContext(name, dispatcher).minusKey(kotlin.coroutines.ContinuationInterceptor))
        assertSame(three, three.minusKey(kotlinx.coroutines.CoroutineExceptionHandler))
    }

    @Test
    fun equalsAndHashCodeIgnoreOrder() {
        val reordered = CombinedContext(dispatcher, CombinedContext(name, job))
        assertEquals(three, reordered)
        assertEquals(three.hashCode(), reordered.hashCode())
        assertNotEquals(three, CombinedContext(name, job))
        assertNotEquals(CombinedContext(name, job), three)
        assertNotEquals(three, CombinedContext(CoroutineName("b"), CombinedContext(job, dispatcher)))
    }

    @Test
    fun toStringListsOldestFirst() {
        assertEquals("[$dispatcher, $job, $name]", three.toString())
    }
}
