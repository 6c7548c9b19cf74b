package app.tauri.haptics.patterns

// One tap each, told apart by strength and length.
@JvmField val light = Pattern(longArrayOf(0, 20), intArrayOf(0, 60))

@JvmField val medium = Pattern(longArrayOf(0, 30), intArrayOf(0, 140))

@JvmField val heavy = Pattern(longArrayOf(0, 40), intArrayOf(0, 255))

/** Long and gentle. */
@JvmField val soft = Pattern(longArrayOf(0, 60), intArrayOf(0, 50))

/** Short and sharp. */
@JvmField val rigid = Pattern(longArrayOf(0, 10), intArrayOf(0, 220))
