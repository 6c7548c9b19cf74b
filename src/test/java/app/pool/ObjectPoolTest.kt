/*
 * Checks that ObjectPool hands entries back last in, first out and clears each slot it hands out.
 * It also checks that it rejects a zero capacity and drops releases once full.
 */
package app.pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ObjectPoolTest {
    private class Entry : PoolEntry

    @Test
    fun entriesComeBackLastInFirstOutAndAreNotKept() {
        val pool = ObjectPool(4)
        val (first, second) = Entry() to Entry()
        pool.release(first)
        pool.release(second)
        assertSame(second, pool.acquire())
        // second sat at index 1, and acquiring it nulls that slot.
        assertNull(pool.items[1])
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun aFullPoolDropsWhatIsReleasedAndAnEntryIsPooledOnce() {
        val pool = ObjectPool(1)
        val entry = Entry()
        assertTrue(pool.releaseChecked(entry))
        // Releasing the same entry again throws even though the pool is full, so the duplicate
        // check comes before the capacity check.
        assertThrows(IllegalStateException::class.java) { pool.releaseChecked(entry) }
        assertFalse(pool.releaseChecked(Entry()))
        pool.release(Entry())
        assertEquals(1, pool.size)
        assertThrows(IllegalArgumentException::class.java) { ObjectPool(0) }
    }
}
