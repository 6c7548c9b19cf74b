/*
 * Keeps reusable objects in a fixed-length array used as a stack. Release pushes at index size,
 * and acquire pops from size - 1 and clears that slot, so the most recently released object comes
 * back first. The flag is 1 from the sized constructor and 0 from the default one with 256 slots.
 */
package app.pool

class ObjectPool {
    @JvmField
    val threadSafe: Int
    @JvmField
    var size = 0
    @JvmField
    val items: Array<Any?>

    constructor(maxSize: Int) {
        this.threadSafe = 1
        // A maxSize of 0 or less throws IllegalArgumentException.
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls<Any>(maxSize)
    }

    constructor() {
        this.threadSafe = 0
        items = arrayOfNulls<Any>(256)
    }

    fun acquire(): Any? {
        if (threadSafe == 0) {
            if (size > 0) {
                val i = size - 1
                val item = items[i]
                items[i] = null
                size = i
                return item
            } else {
                return null
            }
        } else {
            if (size > 0) {
                val i = size - 1
                // Stored entries must not be null here
                val item = items[i] as Any
                items[i] = null
                size--
                return item
            } else {
                return null
            }
        }
    }

    fun release(item: PoolEntry) {
        // A full pool drops the item silently; with maxSize 2 and size 2, nothing changes.
        if (size < items.size) {
            items[size] = item
            size++
        }
    }

    fun releaseChecked(instance: Any): Boolean {
        for (i in 0..<size) {
            // The check compares identity, so an equal but distinct object passes, while a repeat
            // throws IllegalStateException.
            check(items[i] !== instance) { "Already in the pool!" }
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }
}
