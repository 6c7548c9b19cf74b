package app.pool

/** What [ObjectPool.release] takes; the pool's callers pool their own entry types. */
interface PoolEntry
