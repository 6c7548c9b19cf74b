package app.tauri.haptics.patterns

/** Two taps, the second stronger. */
@JvmField val success = Pattern(longArrayOf(0, 40, 80, 40), intArrayOf(0, 120, 0, 220))

/** Two taps, the second weaker and later. */
@JvmField val warning = Pattern(longArrayOf(0, 60, 120, 60), intArrayOf(0, 220, 0, 120))

/** Three hard taps. */
@JvmField val error = Pattern(longArrayOf(0, 50, 50, 50, 50, 50), intArrayOf(0, 255, 0, 255, 0, 255))
