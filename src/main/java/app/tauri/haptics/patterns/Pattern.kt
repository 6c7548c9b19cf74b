package app.tauri.haptics.patterns

/** A vibration waveform: how long each step lasts (ms) and its strength (0..255). */
class Pattern(val timings: LongArray, val amplitudes: IntArray)
