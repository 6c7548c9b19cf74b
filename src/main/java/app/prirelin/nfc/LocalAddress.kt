package app.prirelin.nfc

/** One address the file server can be reached at: the interface, a hint to show, the IPv4 address. */
data class LocalAddress(val iface: String, val label: String, val ip: String)
