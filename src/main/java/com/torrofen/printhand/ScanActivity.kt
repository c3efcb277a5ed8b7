package com.torrofen.printhand

import analytics.Analytics
import android.app.Application
import android.net.wifi.WifiManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import androidx.appcompat.view.ActionMode
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.scanning.sane.Sane
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.squareup.picasso.Picasso
import java.io.File
import kotlin.math.min

class ScanActivity : BaseActivity() {

    enum class ExportFormat { JPG, ZIP, PDF }

    private enum class ScreenState { DEVICE_OPEN, DEVICE_OK, DEVICE_FAILED, DEVICES_LIST, DEVICES_EMPTY, DEVICES_FAILED }
    private enum class OptionsState { NONE, FAILED }
    private enum class SaveState { OK }

    private val viewModel by lazy { ViewModelProvider(this@ScanActivity)[ScanViewModel::class.java] }

    /**
     * An empty list stands in until the view model has pages.
     */
    private val pages get() = viewModel.scannedPages.value ?: listOf()

    private var actionMode: ActionMode? = null

    private val selectionTracker get() = selectionTrackerField
    private lateinit var selectionTrackerField: SelectionTracker<String>

    private val pagesRecycler get() = pagesRecyclerField
    private lateinit var pagesRecyclerField: RecyclerView

    // Passes the window insets to both handlers and leaves them unconsumed.
    private val windowInsetsListener = object : OnApplyWindowInsetsListener {
        private val paddingHandler = InsetsHandlers.PaddingHandler()
        private val marginHandler = InsetsHandlers.MarginHandler()

        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            paddingHandler.applyInsets(v, insets)
            marginHandler.applyInsets(v, insets)
            return insets
        }
    }

    class ScannedPage(val file: File, val width: Int, val height: Int)

    /**
     * Preview
     */

    inner class PageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.page_item, parent, false)
    ) {
        val cardView: Checkable = itemView.findViewById(R.id.page_card)
        val imageView: ImageView = itemView.findViewById(R.id.page_image)
    }

    inner class PageAdapter(private val view: RecyclerView, private val activity: ScanActivity) : RecyclerView.Adapter<PageViewHolder>() {

        private fun Int.dpToPx() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), view.resources.displayMetrics).toInt()

        /**
         * Computed once per adapter, on first bind, from the configuration at that time.
         */
        private val thumbWidth: Int by lazy {
            val conf = view.resources.configuration
            // Screens with a smallest width of 960dp or more cap a thumbnail at half that width.
            // Example at density 2: smallest width 600dp gives 1200px; screen width 1000dp with 3
            // columns gives 666px; the thumbnail takes 666 minus twice the padding.
            val maxWidth = conf.smallestScreenWidthDp.dpToPx() / if (conf.smallestScreenWidthDp < 960) 1 else 2
            val minWidth = conf.screenWidthDp.dpToPx() / view.resources.getInteger(R.integer.page_columns)
            val maxOfMinAndMaxW = min(maxWidth, minWidth)
            val padding = view.resources.getDimensionPixelSize(R.dimen.page_padding)
            return@lazy maxOfMinAndMaxW - padding * 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): PageViewHolder {
            return PageViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return activity.pages.size
        }

        override fun onBindViewHolder(holder: PageViewHolder, i: Int) {
            val page = activity.pages[i]
            holder.imageView.minimumWidth = thumbWidth
            // Keeps the page's aspect ratio, multiplying before dividing so integer division loses
            // less. With thumbWidth 300 and a 2480x3508 page: 300 * 3508 / 2480 = 424.
            holder.imageView.minimumHeight = thumbWidth * page.height / page.width
            Picasso.get().load(page.file).fit().into(holder.imageView)
            holder.cardView.isChecked = activity.selectionTracker.isSelected(page.file.name)
        }
    }

    /* *********************************************
     * Selection implementation.
     **********************************************/

    inner class PageKeyProvider : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {
        /**
         * File names are the selection keys, so they must be unique among pages. Returns -1 for a
         * key whose page is gone.
         */
        override fun getPosition(key: String) = pages.indexOfFirst { it.file.name == key }
        override fun getKey(position: Int) = pages[position].file.name
    }

    inner class PageItemLookup() : ItemDetailsLookup<String>() {

        inner class PageItemDetails(private val holder: PageViewHolder) : ItemDetails<String>() {
            override fun getPosition(): Int = holder.bindingAdapterPosition
            /**
             * The key is looked up from the holder's current adapter position, not stored in the
             * holder.
             */
            override fun getSelectionKey(): String = pages[position].file.name
        }

        override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
            val view: View? = pagesRecycler.findChildViewUnder(e.x, e.y)
            return if (view != null) {
                PageItemDetails(pagesRecycler.getChildViewHolder(view) as PageViewHolder)
            } else null
        }
    }

    /**
     * Starts the action mode on the first selection, shows the number of
     * selected pages in its title and finishes it when nothing is selected.
     */
    inner class SelectionBackCallback() : SelectionTracker.SelectionObserver<String>() {
        override fun onSelectionChanged() {
            super.onSelectionChanged()
            // Any selection change starts the mode if none is running, so the first selected page
            // opens it.
            if (actionMode == null) actionMode = startSupportActionMode(SelectionActionCallback())
            if (selectionTracker.hasSelection()) actionMode?.title = getString(R.string.selected_count, selectionTracker.selection.size())
            else actionMode?.finish()
        }
    }

    /**
     * Action mode for selected pages: deletes them after confirmation or
     * selects all pages.
     */
    inner class SelectionActionCallback : ActionMode.Callback {

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // The selection is cleared before the field is reset. The observer then still sees the
            // current mode and only finishes it. In the other order, it would start a new action
            // mode while this one is being destroyed.
            selectionTracker.clearSelection()
            actionMode = null
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_delete -> {
                    MaterialAlertDialogBuilder(this@ScanActivity)
                        .setTitle(R.string.delete_pages_title)
                        .setMessage(R.string.delete_pages_message)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            val scannedPages = viewModel.scannedPages.value?.filter { !selectionTracker.isSelected(it.file.name) }
                            viewModel.scannedPages.value = scannedPages
                            // Any deletion marks the remaining pages as not saved.
                            viewModel.setPagesSaved(false)
                        } // Delete
                        .setNegativeButton(R.string.cancel, null) // Cancel
                        .show()
                }
                R.id.action_select_all -> selectionTracker.setItemsSelected(pages.map { it.file.name }, true)
            }
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater?.inflate(R.menu.page_selection, menu)
            return true
        }
    }

    /* *********************************************
     * ViewModel for Scan.
     **********************************************/
    class ScanViewModel(application: Application) : AndroidViewModel(application) {

        private suspend fun saneStart() {
            Sane.initialize()
        }

        private suspend fun deviceOpen(device: Sane.Device) {
            val status = Sane.openDevice(device.name)
            // Discards a stale result: opening is suspending, so by now the screen may have left
            // DEVICE_OPEN or another device may have been chosen.
            if (screenState.value != ScreenState.DEVICE_OPEN) return
            if (device != currentDevice) return
            selectedDevice.value = if (status == 0) device.model else null
            screenState.value = if (status == 0) ScreenState.DEVICE_OK else ScreenState.DEVICE_FAILED
            Analytics.logDeviceOpen(getApplication<Application>(),
                    if (status == 0) "ok" else "failed",
                    status.toString(),
                    device.name.substringBefore(":"),
                    device.model,
                    device.vendor
            )
        }

        private suspend fun deviceList(lock: WifiManager.MulticastLock?) {
            val (result, list) = Sane.getDevices()
            // The multicast lock is only needed during discovery and is released as soon as the
            // device list returns. It is null when none was taken.
            lock?.release()
            discoveredDevices.value = list
            // A zero result means discovery succeeded; an empty list then shows the empty state
            // rather than a failure.
            screenState.value = if (result == 0) {
                if (list.any()) {
                    ScreenState.DEVICES_LIST
                } else {
                    ScreenState.DEVICES_EMPTY
                }
            } else {
                ScreenState.DEVICES_FAILED
            }
            Analytics.logDeviceList(getApplication<Application>(), if (result == 0) "ok" else "failed", result.toString(), list.size.toString())
        }

        private suspend fun pageLoad(scanRequest: Sane.Option, serialized: Any?) {
            val status = Sane.setOption(scanRequest.index, serialized)
            // Options are only reloaded when setting the value succeeded.
            val options = if (status != 0) emptyList() else Sane.getOptions().second
            optionsState.value = if (status == 0) OptionsState.NONE else OptionsState.FAILED
            if (options.any()) deviceOptions.value = options
        }

        private suspend fun scanDone() {
            setPagesSaved(true)
            saveState.value = SaveState.OK
            val format = when (exportFormat) {
                ExportFormat.JPG -> "jpg"
                ExportFormat.ZIP -> "zip"
                ExportFormat.PDF -> "pdf"
                else -> "null"
            }
            Analytics.logScanSave(
                getApplication<Application>(),
                format,
                scannedPages.value?.count() ?: -1
            )
        }
    }
}
