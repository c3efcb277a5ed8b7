/*
 * Lets the user pick a shared network printer from a two-level list: a top-level list whose
 * entries may be hosts or printers, and, after tapping a host, that host's printers.
 * PrinterPickerViewModel loads each list through PrinterCatalog in a coroutine and publishes the
 * entries and a LoadState as LiveData. The activity observes both to refill the adapter and to
 * switch between the list, progress, failure and empty views. Loaded lists are kept in
 * companion-object statics for ten minutes, so a fresh ViewModel can reopen the last host without
 * a network call. Tapping a printer returns it through toBundle, and HostPickerResultContract
 * reads it back with fromBundle.
 */
package com.torrofen.printhand

import util.UriOpener
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.os.BundleCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import network.PrinterCatalog
import network.PrinterCatalog.PrinterInfo
import kotlinx.coroutines.launch
import com.torrofen.CrashReporter
import java.util.UUID

/**
 * Hosts the picker screen; all list state lives in the ViewModel, and the activity only renders it
 * and forwards taps and back presses.
 */
class PrintHandNetworkPrinterPickerActivity : BaseActivity() {

    private val refreshView by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh) }
    private val itemsView by lazy { findViewById<RecyclerView>(R.id.items) }
    private val progressView by lazy { findViewById<View>(R.id.progress) }
    private val failedView by lazy { findViewById<View>(R.id.failed) }
    private val titleView by lazy { findViewById<TextView>(R.id.failed_text) }
    private val emptyView by lazy { findViewById<View>(R.id.empty) }
    private val messageView by lazy { findViewById<TextView>(R.id.empty_text) }

    private val adapter = PrinterListAdapter()

    /**
     * Obtained from ViewModelProvider, so the same ViewModel and its loaded lists outlive
     * configuration changes of this activity.
     */
    private val viewModel by lazy { ViewModelProvider(this)[PrinterPickerViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_network_printer_picker)

        findViewById<Toolbar>(R.id.toolbar).let { toolbar ->
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
            setSupportActionBar(toolbar)
            configureActionBar()
        }
        refreshView.let { swipe ->
            ViewCompat.setOnApplyWindowInsetsListener(swipe, BaseActivity.ListInsetsListener())
            // Pull-to-refresh reloads whichever level is showing: the selected host's printers, or
            // the top-level list when no host is selected.
            swipe.setOnRefreshListener { viewModel.retry() }
        }
        itemsView.let { list ->
            list.layoutManager = GridLayoutManager(this, list.resources.getInteger(R.integer.span_count)).also { layout ->
                layout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // The null back item fills a whole row and every other entry takes one column;
                    // with a span count of 3, the back item occupies all 3 columns and the
                    // printers start on the next row.
                    override fun getSpanSize(position: Int): Int = if (adapter.items[position] == null) layout.spanCount else 1
                }
            }
            list.adapter = adapter
        }
        findViewById<View>(R.id.failed_button).setOnClickListener { viewModel.retry() }
        findViewById<View>(R.id.empty_button).setOnClickListener { viewModel.retry() }
        findViewById<View>(R.id.empty_link).setOnClickListener {
            UriOpener.open(this, Uri.parse("https://app.example/shared_printers.php"))
        }

        // Back first leaves a selected host and returns to the top-level list; only when no host
        // is selected does dismissHost return false and the press go to onUnhandledBack.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.dismissHost(itemsView)) {
                    onUnhandledBack(this)
                }
            }
        })

        viewModel.printers.observe(this) { printers ->
            adapter.items.clear()
            adapter.items.addAll(printers)
            adapter.notifyDataSetChanged()
        }
        viewModel.loadState.observe(this) { loadState ->
            refreshView.isRefreshing = refreshView.isRefreshing && loadState == PrinterPickerViewModel.LoadState.LOADING
            // During a swipe refresh the list container stays visible, so the old entries remain
            // on screen under the spinner instead of being swapped for the progress view.
            refreshView.isVisible = refreshView.isRefreshing || loadState == PrinterPickerViewModel.LoadState.LIST
            // The centred progress view appears only for loads not started by pull-to-refresh,
            // such as the first load or the retry buttons.
            progressView.isVisible = loadState == PrinterPickerViewModel.LoadState.LOADING && !refreshView.isRefreshing
            failedView.isVisible = loadState == PrinterPickerViewModel.LoadState.FAILED
            emptyView.isVisible = loadState == PrinterPickerViewModel.LoadState.EMPTY
            // The failure and empty texts are chosen on every state change, so they always match
            // the current level: the top-level list or a single host.
            if (viewModel.selectedHost == null) {
                titleView.text = getString(R.string.shared_printers_failed)
                messageView.text = getString(R.string.shared_printers_none)
            } else {
                titleView.text = getString(R.string.shared_printers_host_failed)
                messageView.text = getString(R.string.shared_printers_host_none)
            }
            val host = viewModel.selectedHost
            // While a host is open the toolbar shows its name; otherwise it shows the generic
            // picker title.
            title = host?.name ?: getString(R.string.shared_printers_title)
        }
    }

    /**
     * Uses a single view type; each entry is told apart by its runtime class, with null standing
     * for the back item.
     */
    private inner class PrinterListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // A null entry is the item that leads back to the host list
        val items = ArrayList<Any?>()

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only creates PrinterViewHolder, so this cast holds for every
            // holder.
            holder as PrinterViewHolder
            when (val item = items[position]) {
                null -> {
                    holder.iconView.setImageResource(R.drawable.icon_up)
                    holder.spinnerView.isVisible = false
                    holder.titleView.setText(R.string.strings_back)
                    holder.subtitleView.isVisible = false
                    holder.subtitleView.setText(R.string.smb_detail_placeholder)
                }

                is PrinterCatalog.PrinterHost -> {
                    holder.iconView.setImageResource(R.drawable.ic_ab_business)
                    // The chevron marks entries that lead somewhere when tapped (hosts and
                    // printers); the back item hides it.
                    holder.spinnerView.isVisible = true
                    holder.titleView.text = item.name
                    holder.subtitleView.isVisible = false
                    holder.subtitleView.setText(R.string.smb_detail_placeholder)
                }

                is PrinterCatalog.PrinterInfo -> {
                    holder.iconView.setImageResource(R.drawable.icon_printer2_business)
                    holder.spinnerView.isVisible = true
                    holder.titleView.text = item.title
                    holder.subtitleView.isVisible = true
                    // Printers carry their host, so a printer shown in a mixed top-level list
                    // still names the machine it belongs to.
                    holder.subtitleView.text = item.host.name
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder = PrinterViewHolder(parent)
            holder.itemView.setOnClickListener {
                // The position is NO_POSITION when the holder is being removed or the data changed
                // before the next layout; bailing out avoids indexing the list with -1.
                if (holder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                when (val item = items[holder.bindingAdapterPosition]) {
                    null -> {
                        // The back item exists only inside a host, so dismissHost always has a
                        // host to leave here and its result is not needed.
                        viewModel.dismissHost(itemsView)
                    }

                    is PrinterCatalog.PrinterHost -> {
                        // The list view is passed so its scroll state can be saved before the
                        // host's printers replace the entries.
                        viewModel.selectHost(item, itemsView)
                    }

                    is PrinterCatalog.PrinterInfo -> {
                        // The chosen printer is returned as extras built by toBundle;
                        // HostPickerResultContract.parseResult reverses them with fromBundle.
                        setResult(RESULT_OK, Intent().putExtras(toBundle(item)))
                        finish()
                    }
                }
            }
            return holder
        }

    }

    /**
     * Inflates one row and caches its child views so binding does no lookups.
     */
    private class PrinterViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_windows_shared_printer, parent, false)) {
        val iconView: ImageView = itemView.findViewById(R.id.icon)
        val spinnerView: View = itemView.findViewById(R.id.chevron)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.detail)
    }

    /**
     * Launch contract with no input; the result is null when the activity ends without extras, for
     * example when the user backs out without choosing, and the result code is not checked.
     */
    class HostPickerResultContract : ActivityResultContract<Void?, PrinterInfo?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, PrintHandNetworkPrinterPickerActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): PrinterInfo? {
            return intent?.extras?.let { bundle ->
                fromBundle(bundle)
            }
        }
    }

    class PrinterPickerViewModel(app: Application) : AndroidViewModel(app) {

        /**
         * Starts empty; the init block fills it from the caches or starts a load.
         */
        private val printersData = MutableLiveData<List<Any?>>(emptyList())

        /**
         * Exposes the mutable LiveData itself, so only this class is expected to post to it.
         */
        val printers get() = printersData

        private val loadStateData = MutableLiveData(LoadState.LIST)

        val loadState get() = loadStateData

        enum class LoadState {
            LOADING,
            FAILED,
            EMPTY,
            LIST
        }

        /**
         * Identifies the only load whose result is still wanted; a newer load replaces it, and
         * null (after completion or dismissHost) means any pending result is dropped.
         */
        private var requestToken: String? = null

        /**
         * The view hierarchy state (including scroll position) of the top-level list, captured on
         * entering a host and restored on leaving it.
         */
        private var savedListState: SparseArray<Parcelable>? = null

        var selectedHost: PrinterCatalog.PrinterHost? = null
            private set

        private fun loadPrinters() {
            // A fresh random token per call lets a later load or a dismissHost invalidate this one
            // even though its coroutine keeps running.
            val token = UUID.randomUUID().toString()
            requestToken = token
            loadStateData.value = LoadState.LOADING
            viewModelScope.launch {
                try {
                    // The server comes from the default shared preferences key "BusinessServer";
                    // when unset, an empty string is passed.
                    PrinterCatalog.loadPrinters(getApplication(), PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("BusinessServer", null).orEmpty())
                } catch (ex: Exception) {
                    // Any exception is reported and turned into null, which the branch below shows
                    // as FAILED.
                    CrashReporter.report(ex)
                    null
                }.let { newPrinters ->
                    if (token == requestToken) {
                        if (newPrinters != null) {
                            // Only a successful top-level load sets lastLoadTime, which starts the
                            // ten-minute window the init block checks; host loads do not extend
                            // it.
                            lastLoadTime = System.currentTimeMillis()
                            cachedPrinters = newPrinters
                            printersData.value = newPrinters
                            loadStateData.value = if (newPrinters.isEmpty()) LoadState.EMPTY else LoadState.LIST
                        } else {
                            loadStateData.value = LoadState.FAILED
                        }
                        requestToken = null
                    }
                }
            }
        }

        private fun loadHostPrinters(host: PrinterCatalog.PrinterHost) {
            val token = UUID.randomUUID().toString()
            requestToken = token
            loadStateData.value = LoadState.LOADING
            viewModelScope.launch {
                try {
                    PrinterCatalog.loadHostPrinters(host)
                } catch (ex: Exception) {
                    CrashReporter.report(ex)
                    null
                }.let { printers ->
                    if (token == requestToken) {
                        if (printers != null) {
                            // Each host's printers are cached separately, so reopening that host
                            // while the caches live shows them without a network call.
                            printersCache[host] = printers
                            // The back item is prepended only to a non-empty list: printers [A, B]
                            // become [null, A, B], while an empty result shows the empty view
                            // instead.
                            printersData.value = if (printers.isEmpty()) printers else listOf<Any?>(null) + printers
                            loadStateData.value = if (printers.isEmpty()) LoadState.EMPTY else LoadState.LIST
                        } else {
                            loadStateData.value = LoadState.FAILED
                        }
                        requestToken = null
                    }
                }
            }
        }

        fun selectHost(host: PrinterCatalog.PrinterHost, listView: RecyclerView) {
            // Saved before any data changes, so it records where the top-level list was scrolled.
            savedListState = SparseArray<Parcelable>().also { listView.saveHierarchyState(it) }
            selectedHost = host
            // Stored statically too, so a ViewModel created within the cache window reopens this
            // host.
            cachedHost = host
            // A cache hit is shown at once; a miss starts loadHostPrinters, which drives the
            // LOADING state.
            printersCache[host]?.let { printers ->
                printersData.value = if (printers.isEmpty()) printers else listOf<Any?>(null) + printers
                loadStateData.value = if (printers.isEmpty()) LoadState.EMPTY else LoadState.LIST
            } ?: loadHostPrinters(host)
        }

        fun dismissHost(listView: RecyclerView): Boolean {
            return if (selectedHost != null) {
                selectedHost = null
                cachedHost = null
                // Clearing the token makes any host load still in flight drop its result, so it
                // cannot overwrite the top-level list.
                requestToken = null
                // cachedPrinters is null when the top-level list never loaded successfully, in
                // which case it is loaded again.
                cachedPrinters?.let { printers ->
                    printersData.value = printers
                    loadStateData.value = if (printers.isEmpty()) LoadState.EMPTY else LoadState.LIST
                } ?: loadPrinters()
                savedListState?.let {
                    listView.restoreHierarchyState(it)
                }
                savedListState = null
                // True tells the caller the back press was consumed by leaving the host.
                true
            } else {
                false
            }
        }

        fun retry() {
            // Repeats the load for the current level, whether it last failed, came back empty or
            // is being refreshed.
            selectedHost?.let {
                loadHostPrinters(it)
            } ?: loadPrinters()
        }

        init {
            // 10 * 60 * 1000 ms is ten minutes since the last successful top-level load; if it
            // finished five minutes ago the caches are reused, after eleven minutes they are
            // cleared, and a lastLoadTime of 0 always lands in the clearing branch.
            if (System.currentTimeMillis() - lastLoadTime < 10 * 60 * 1000) {
                selectedHost = cachedHost
                selectedHost?.let { host ->
                    printersCache[host]?.let { printers ->
                        printersData.value = if (printers.isEmpty()) printers else listOf<Any?>(null) + printers
                        loadStateData.value = if (printers.isEmpty()) LoadState.EMPTY else LoadState.LIST
                    } ?: loadHostPrinters(requireNotNull(cachedHost))
                } ?: cachedPrinters?.let { printers ->
                    printersData.value = printers
                    loadStateData.value = if (printers.isEmpty()) LoadState.EMPTY else LoadState.LIST
                } ?: loadPrinters()
            } else {
                // Outside the window every static cache is dropped together, so no per-host list
                // outlives the top-level list it came from.
                lastLoadTime = 0
                cachedPrinters = null
                printersCache.clear()
                cachedHost = null
                loadPrinters()
            }
        }

        /**
         * Statics shared by every ViewModel instance in the process; they persist after the
         * activity finishes and are lost only when the process ends.
         */
        companion object {
            private var lastLoadTime = 0L
            private var cachedPrinters: List<Any?>? = null
            /**
             * Keyed by host object, so a hit depends on how PrinterHost compares for equality.
             */
            private val printersCache = LinkedHashMap<PrinterCatalog.PrinterHost, List<Any?>>()
            private var cachedHost: PrinterCatalog.PrinterHost? = null
        }

    }

    /**
     * Flattens a printer into nested Bundles; every key here must match the key read in
     * fromBundle.
     */
    private fun PrintHandNetworkPrinterPickerActivity.toBundle(printer: PrinterCatalog.PrinterInfo): Bundle = Bundle().also { printerBundle ->
        printerBundle.putBundle("host", Bundle().also { hostBundle ->
            hostBundle.putString("host_server_name", printer.host.name)
            hostBundle.putString("host_service_name", printer.host.serviceName)
            hostBundle.putString("host_ip", printer.host.ip)
            hostBundle.putInt("host_port", printer.host.port)
        })
        printerBundle.putString("id", printer.id)
        printerBundle.putString("title", printer.title)
        printerBundle.putBoolean("stripes", printer.stripes)
        printerBundle.putBoolean("color", printer.color)
        printerBundle.putBoolean("duplex", printer.duplex)
        // Bins and paper formats are stored as lists of Bundles because Bundle is Parcelable,
        // which lets putParcelableArrayList carry them.
        printerBundle.putParcelableArrayList("bins", ArrayList(printer.bins.map { bin ->
            Bundle().also { binBundle ->
                binBundle.putString("id", bin.id)
                binBundle.putString("name", bin.name)
                binBundle.putBoolean("is_default", bin.isDefault)
            }
        }))
        printerBundle.putParcelableArrayList("paper_formats", ArrayList(printer.paperFormats.map { format ->
            Bundle().also { formatBundle ->
                formatBundle.putString("id", format.id)
                formatBundle.putString("name", format.name)
                formatBundle.putInt("width", format.width)
                formatBundle.putInt("height", format.height)
                formatBundle.putInt("margin_left", format.marginLeft)
                formatBundle.putInt("margin_top", format.marginTop)
                formatBundle.putInt("margin_right", format.marginRight)
                formatBundle.putInt("margin_bottom", format.marginBottom)
                formatBundle.putBoolean("is_custom", format.isCustom)
                formatBundle.putBoolean("is_default", format.isDefault)
            }
        }))
    }

    private companion object {

        /**
         * Missing keys fall back to empty strings, 0, false or empty lists, and a missing host
         * bundle yields a host with empty fields and port 0, so this never returns null.
         */
        fun fromBundle(bundle: Bundle): PrinterCatalog.PrinterInfo {
            val hostBundle = bundle.getBundle("host")
            return PrinterCatalog.PrinterInfo(
                host = hostBundle?.let { host ->
                    PrinterCatalog.PrinterHost(
                        name = host.getString("host_server_name", ""),
                        serviceName = host.getString("host_service_name", ""),
                        ip = host.getString("host_ip", ""),
                        port = host.getInt("host_port", 0),
                    )
                } ?: PrinterCatalog.PrinterHost("", "", "", 0),
                id = bundle.getString("id", ""),
                title = bundle.getString("title", ""),
                stripes = bundle.getBoolean("stripes", false),
                color = bundle.getBoolean("color", false),
                duplex = bundle.getBoolean("duplex", false),
                bins = BundleCompat.getParcelableArrayList(bundle, "bins", Bundle::class.java)?.map { binBundle ->
                    PrinterCatalog.PrinterInfo.PrinterBin(
                        id = binBundle.getString("id", ""),
                        name = binBundle.getString("name", ""),
                        isDefault = binBundle.getBoolean("is_default", false)
                    )
                } ?: emptyList(),
                paperFormats = BundleCompat.getParcelableArrayList(bundle, "paper_formats", Bundle::class.java)?.map { formatBundle ->
                    PrinterCatalog.PrinterInfo.PaperFormat(
                        id = formatBundle.getString("id", ""),
                        name = formatBundle.getString("name", ""),
                        width = formatBundle.getInt("width", 0),
                        height = formatBundle.getInt("height", 0),
                        marginLeft = formatBundle.getInt("margin_left", 0),
                        marginTop = formatBundle.getInt("margin_top", 0),
                        marginRight = formatBundle.getInt("margin_right", 0),
                        marginBottom = formatBundle.getInt("margin_bottom", 0),
                        isCustom = formatBundle.getBoolean("is_custom", false),
                        isDefault = formatBundle.getBoolean("is_default", false),
                    )
                } ?: emptyList(),
            )
        }

    }

}
