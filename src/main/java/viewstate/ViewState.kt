/*
 * ViewState holds text, a cache of layouts by index and a controller. refresh rebuilds the shown
 * list from those only while dirty is set, then clears dirty.
 */
package viewstate

/** A view whose [state] is its ViewState. */
class StateView(var state: Any?)

class SurfaceHolder(val view: StateView)

class ViewCache {
    val layouts = HashMap<Int, String>()
}

class ViewState {
    var text: String? = null
    val viewCache = ViewCache()
    val controller = SurfaceController(this)
}

/** Shows the cached layouts in index order, then the text. */
class SurfaceController(val surfaceState: ViewState) {
    var dirty = false
    var shown: List<String> = emptyList()

    fun refresh() {
        if (dirty) {
            // toSortedMap orders the layouts by index, so layouts {4: b, 3: a} with text t show
            // [a, b, t]. A null text adds nothing.
            shown = surfaceState.viewCache.layouts.toSortedMap().values + listOfNotNull(surfaceState.text)
            dirty = false
        }
    }
}

/** Stands for the layout at [index]; resolves to null when it has none. */
class LayoutHolder(private val layout: String?, private val index: Int) {
    fun resolve() = layout

    fun index() = index
}
