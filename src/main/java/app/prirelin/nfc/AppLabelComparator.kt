/*
 * Sorts pairs by their first string, ignoring case by lowercasing both.
 */
package app.prirelin.nfc

class AppLabelComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        a.first.lowercase().compareTo(b.first.lowercase())
}
