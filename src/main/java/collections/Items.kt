/*
 * ItemSource returns its list as it is. wrap pairs each item with its position, so [a, b] becomes
 * (0, a), (1, b).
 */
package collections

class ItemSource(private val list: List<Any?>) {
    fun items() = list
}

/** Queue items, each with its position as its id. */
class ItemWrapper(val entries: List<IndexedValue<Any?>>) {
    companion object {
        fun wrap(items: List<Any?>) = ItemWrapper(items.withIndex().toList())
    }
}
