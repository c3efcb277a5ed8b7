/*
 * Stand-in for androidx.recyclerview:recyclerview-selection, which no registry serves: the members
 * the pickers call. The tracker keeps the selected keys, selects the item under a long press,
 * refreshes the rows whose state changed, tells its observers and keeps the selection in the
 * activity's saved state.
 */
package androidx.recyclerview.selection

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/** Maps a touch to the item under it. */
abstract class ItemDetailsLookup<K> {
    abstract class ItemDetails<K> {
        abstract fun getPosition(): Int
        abstract fun getSelectionKey(): K?
    }

    abstract fun getItemDetails(e: MotionEvent): ItemDetails<K>?
}

/** Maps adapter positions to selection keys and back; -1 is a key not in the list. */
abstract class ItemKeyProvider<K>(scope: Int) {
    abstract fun getKey(position: Int): K?
    abstract fun getPosition(key: K): Int

    companion object {
        const val SCOPE_MAPPED = 0
    }
}

class Selection<K> internal constructor() {
    internal val keys = LinkedHashSet<K>()

    fun size() = keys.size
}

/** How the keys go into the saved state bundle. */
class StorageStrategy<K> private constructor(
    internal val save: (Bundle, String, List<K>) -> Unit,
    internal val load: (Bundle, String) -> List<K>?,
) {
    companion object {
        fun createLongStorage() = StorageStrategy<Long>(
            { state, name, keys -> state.putLongArray(name, keys.toLongArray()) },
            { state, name -> state.getLongArray(name)?.toList() })

        fun createStringStorage() = StorageStrategy<String>(
            { state, name, keys -> state.putStringArrayList(name, ArrayList(keys)) },
            { state, name -> state.getStringArrayList(name) })
    }
}

object SelectionPredicates {
    fun <K> createSelectAnything() = object : SelectionTracker.SelectionPredicate<K>() {
        override fun canSetStateForKey(key: K, nextState: Boolean) = true
    }
}

class SelectionTracker<K> private constructor(
    private val selectionId: String,
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val storage: StorageStrategy<K>,
    private val predicate: SelectionPredicate<K>,
) {
    abstract class SelectionObserver<K> {
        open fun onSelectionChanged() {}
    }

    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
    }

    class Builder<K>(
        private val selectionId: String,
        private val recyclerView: RecyclerView,
        private val keyProvider: ItemKeyProvider<K>,
        private val detailsLookup: ItemDetailsLookup<K>,
        private val storage: StorageStrategy<K>,
    ) {
        private var predicate: SelectionPredicate<K> = SelectionPredicates.createSelectAnything()

        fun withSelectionPredicate(predicate: SelectionPredicate<K>) = apply { this.predicate = predicate }

        fun build(): SelectionTracker<K> {
            val tracker = SelectionTracker(selectionId, recyclerView, keyProvider, storage, predicate)
            // Only a long press selects here. The library's tracker also toggles items by tap once
            // a selection exists, and handles drag and band selection.
            val longPress = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onLongPress(e: MotionEvent) {
                    detailsLookup.getItemDetails(e)?.getSelectionKey()?.let { tracker.select(it) }
                }
            })
            recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    longPress.onTouchEvent(e)
                    return false
                }
            })
            return tracker
        }
    }

    private val observers = mutableListOf<SelectionObserver<K>>()
    val selection = Selection<K>()

    fun addObserver(observer: SelectionObserver<K>) {
        observers.add(observer)
    }

    fun hasSelection() = selection.size() > 0

    fun isSelected(key: K?) = key != null && key in selection.keys

    fun select(key: K) = setItemsSelected(listOf(key), true)

    fun deselect(key: K) = setItemsSelected(listOf(key), false)

    fun clearSelection() = setItemsSelected(selection.keys.toList(), false)

    /** Returns whether any key changed state; the observers hear of each change once. */
    fun setItemsSelected(keys: Iterable<K>, selected: Boolean): Boolean {
        val changed = keys.filter {
            predicate.canSetStateForKey(it, selected) && if (selected) selection.keys.add(it) else selection.keys.remove(it)
        }
        // Rows refresh with a plain notifyItemChanged, whereas the library passes
        // SELECTION_CHANGED_MARKER as the payload.
        changed.map { keyProvider.getPosition(it) }.filter { it >= 0 }.forEach { recyclerView.adapter?.notifyItemChanged(it) }
        if (changed.isNotEmpty()) {
            // Observers get only onSelectionChanged, once per call. The library also calls
            // onItemStateChanged for each key.
            observers.toList().forEach { it.onSelectionChanged() }
        }
        return changed.isNotEmpty()
    }

    fun onSaveInstanceState(state: Bundle) {
        storage.save(state, STATE_KEY + selectionId, selection.keys.toList())
    }

    /**
     * Restored keys reach observers as onSelectionChanged, where the library calls
     * onSelectionRestored instead.
     */
    fun onRestoreInstanceState(state: Bundle?) {
        state?.let { storage.load(it, STATE_KEY + selectionId) }?.let { setItemsSelected(it, true) }
    }

    private companion object {
        const val STATE_KEY = "androidx.recyclerview.selection:"
    }
}
