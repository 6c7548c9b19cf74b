// Stand-in for the Tauri host's PermissionState.
package app.tauri

enum class PermissionState { GRANTED, DENIED, PROMPT }
