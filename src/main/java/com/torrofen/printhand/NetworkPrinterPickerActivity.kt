/*
 * Lists printers found on the local network and hands the one the user taps back to the calling
 * screen as an activity result. The activity observes two LiveData values from
 * PrinterListViewModel: a load state, which decides which single panel is visible, and a printer
 * list, which feeds the grid adapter. The view model runs discovery in a coroutine and keeps its
 * last result in companion fields, so a new instance within ten minutes reuses it instead of
 * searching again. Choosing a printer, or creating one on the creator screen, writes it into a
 * Bundle with toBundle and finishes. PickerContract reads it back with fromBundle, so the two
 * functions must agree on every key.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torrofen.CrashReporter
import com.torrofen.printhand.services.PrinterAvailability
import com.torrofen.printservice.PrintersManager
import bjnp.Bjnp.BjnpEndpoint
import bjnp.Bjnp.BjnpTokenWithMac
import discovery.PrinterLoader
import discovery.PrinterLoader.PrinterItem
import ipp.Ipp.IppEndpoint
import kotlinx.coroutines.launch
import lpd.Lpd.LpdEndpoint
import mdnssd.Mdnssd.MdnssdToken
import netusb.NetUsb.NetUsbEndpoint
import netusb.NetUsb.NetUsbToken
import raw.Raw.RawEndpoint
import snmp.Snmp.SnmpToken
import wprt.Wprt.WprtEndpoint
import wsd.Wsd.WsdToken

class NetworkPrinterPickerActivity : BaseActivity() {

    /**
     * These views are looked up lazily because findViewById only finds them after setContentView
     * has run in onCreate, so they must not be touched before then.
     */
    private val progressView: View by lazy { findViewById(R.id.pbLoading) }
    private val errorView: View by lazy { findViewById(R.id.viewError) }
    private val emptyView: View by lazy { findViewById(R.id.viewEmpty) }
    private val refreshAndListView: SwipeRefreshLayout by lazy { findViewById(R.id.swipeRefresh) }

    /**
     * ViewModelProvider keeps one instance across configuration changes, so rotating the screen
     * does not start discovery again.
     */
    private val viewModel: PrinterListViewModel by lazy { ViewModelProvider(this)[PrinterListViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_printers)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(toolbar)
        setupHomeButton()

        // Both retry panels, like pull-to-refresh, call loadPrinters, which moves the state to
        // LOADING and hides the panel that was tapped.
        findViewById<View>(R.id.viewError_layoutRetry).setOnClickListener(::onErrorRetryClicked)
        findViewById<View>(R.id.viewEmpty_layoutRetry).setOnClickListener(::onEmptyRetryClicked)

        refreshAndListView.apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())
            setOnRefreshListener(::onRefreshRequested)
        }

        // The adapter property is declared further down, but property initializers all run when
        // the activity is constructed, so it already exists by the time onCreate runs.
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(this@NetworkPrinterPickerActivity, resources.getInteger(R.integer.column_count))
            adapter = this@NetworkPrinterPickerActivity.adapter
        }

        // LiveData sends its current value as soon as the observer becomes active, so the state
        // and list set in the view model's init reach the screen without another load.
        viewModel.state.observe(this) { applyState(it) }
        viewModel.printers.observe(this) { applyPrinters(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The add action is inflated only when canUseWifi() is true, so onOptionsItemSelected
        // never sees printers_add otherwise.
        if (PrinterAvailability.canUseWifi()) {
            menuInflater.inflate(R.menu.activity_printers_printers, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.printers_add) {
            launcher.launch(null)
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    private fun onRefreshRequested() {
        viewModel.loadPrinters()
    }

    private fun onErrorRetryClicked(view: View) {
        viewModel.loadPrinters()
    }

    private fun onEmptyRetryClicked(view: View) {
        viewModel.loadPrinters()
    }

    /**
     * At most one panel is shown for each state, and a pull-to-refresh is treated differently from
     * a first load. For example, while the user is refreshing and the state is LOADING, the
     * progress view stays hidden and the list stays visible under the swipe spinner. If the load
     * then ends in EMPTY, isRefreshing becomes false and the list is hidden. isRefreshing must be
     * updated before the list visibility is computed, because that line reads it. A null state
     * hides every panel.
     */
    private fun applyState(state: PrinterListViewModel.LoadState?) {
        progressView.visibility = if (state == PrinterListViewModel.LoadState.LOADING && !refreshAndListView.isRefreshing) View.VISIBLE else View.GONE
        errorView.visibility = if (state == PrinterListViewModel.LoadState.FAILED) View.VISIBLE else View.GONE
        emptyView.visibility = if (state == PrinterListViewModel.LoadState.EMPTY) View.VISIBLE else View.GONE
        refreshAndListView.isRefreshing = refreshAndListView.isRefreshing && state == PrinterListViewModel.LoadState.LOADING
        refreshAndListView.visibility =
            if (state == PrinterListViewModel.LoadState.LIST || refreshAndListView.isRefreshing) View.VISIBLE else View.GONE
    }

    /**
     * The whole list is replaced on each update, and a null list just clears it.
     * notifyDataSetChanged then rebinds every row.
     */
    private fun applyPrinters(printers: List<PrinterItem>?) {
        adapter.items.clear()
        printers?.let { adapter.items.addAll(it) }
        adapter.notifyDataSetChanged()
    }

    /**
     * The adapter owns the items list, and the click handler in PrinterViewHolder indexes this
     * same list.
     */
    private val adapter = object : RecyclerView.Adapter<PrinterViewHolder>() {

        val items = ArrayList<PrinterItem>()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder = PrinterViewHolder(parent)

        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            items[position].let { printer ->
                holder.primaryText?.text = printer.name
                holder.secondaryText?.text = printer.host
            }
        }

    }

    /**
     * The holder is an inner class so that its click handler can reach the adapter, setResult and
     * finish on the activity.
     */
    private inner class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_printer, parent, false)) {

        val primaryText: TextView? = itemView.findViewById(R.id.textViewPrimary)
        val secondaryText: TextView? = itemView.findViewById(R.id.textViewSecondary)

        init {
            itemView.setOnClickListener {
                // The position is NO_POSITION when the row was removed or the data changed before
                // the next layout pass. Such a click is ignored rather than reading a wrong index.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val printerItem = adapter.items[bindingAdapterPosition]
                setResult(Activity.RESULT_OK, Intent().putExtras(printerItem.toBundle()))
                finish()
            }
        }

    }

    /**
     * The launcher is registered in a property initializer because registerForActivityResult has
     * to be called before the activity starts. A null result, for example from a cancelled
     * creator, leaves the picker open.
     */
    private val launcher = registerForActivityResult(NetworkPrinterCreatorActivity.NetworkPrinterCreatorContract()) { printer ->
        printer?.let {
            setResult(Activity.RESULT_OK, Intent().putExtras(it.toBundle()))
            finish()
        }
    }

    /**
     * The input is unused. parseResult depends only on the extras: a missing intent or missing
     * extras gives null, otherwise the extras are decoded with fromBundle.
     */
    class PickerContract : ActivityResultContract<Void?, PrinterItem?>() {

        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, NetworkPrinterPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): PrinterItem? {
            intent?.extras?.let { extras ->
                return extras.fromBundle()
            }
            return null
        }

    }

    /**
     * The AndroidViewModel base supplies the application context that PrinterLoader.load receives.
     */
    class PrinterListViewModel(application: Application) : AndroidViewModel(application) {

        companion object {

            /**
             * This is in milliseconds, because it is compared with a difference of
             * currentTimeMillis values: 600_000 ms is ten minutes.
             */
            private const val maxCacheDuration = 600_000

            /**
             * These companion fields are shared by every view model instance for the life of the
             * process. Because the start value is 0, the first instance always loads, since the
             * current time is far more than 600_000 ms past zero.
             */
            private var lastFetchTime: Long = 0

            private var cachedPrinters: List<PrinterItem> = emptyList()

        }

        enum class LoadState {
            LOADING,
            FAILED,
            EMPTY,
            LIST
        }

        /**
         * The starting value is LIST, but init replaces it straight away with a cache-based state
         * or with LOADING.
         */
        val state = MutableLiveData(LoadState.LIST)

        val printers = MutableLiveData<List<PrinterItem>>(emptyList())

        /**
         * For example, after a fetch at time t, an instance created at t+300_000 reuses the list,
         * and one created at t+700_000 searches again.
         */
        init {
            // Reuse the last search result while it is still fresh
            if (System.currentTimeMillis() - lastFetchTime < maxCacheDuration) {
                printers.value = cachedPrinters
                state.value = if (cachedPrinters.isEmpty()) LoadState.EMPTY else LoadState.LIST
            } else {
                loadPrinters()
            }
        }

        /**
         * LOADING is set synchronously, so observers see it before discovery starts. Each call
         * launches its own coroutine, and viewModelScope cancels them when the view model is
         * cleared. Calls can overlap: the first to finish while the state is still LOADING writes
         * its outcome and moves the state on, and later finishers then fail the check below and
         * change nothing.
         */
        fun loadPrinters() {
            state.value = LoadState.LOADING

            viewModelScope.launch {
                // The timeout is read from the config key timeout_discover and passed through
                // unchanged.
                val timeout = PrintersManager.getConfig().getInt("timeout_discover")

                val result = PrinterLoader.load(getApplication(), timeout)
                // Reported errors do not by themselves fail the load. Only a null printer list
                // leads to FAILED.
                for (e in result.errors) CrashReporter.report(e)

                // viewModelScope runs on the main dispatcher, so the LiveData values are set
                // directly with value.
                if (state.value == LoadState.LOADING) {
                    result.printers?.let { loadedPrinters ->
                        printers.value = loadedPrinters
                        // The cache and its timestamp change only on success, and an empty list is
                        // cached too. A failed load keeps the older cache.
                        cachedPrinters = loadedPrinters
                        lastFetchTime = System.currentTimeMillis()

                        state.value = if (loadedPrinters.isEmpty()) LoadState.EMPTY else LoadState.LIST
                    }

                    // On failure the printers LiveData keeps its previous list, but the list view
                    // is hidden because the state is FAILED.
                    if (result.printers == null) {
                        state.value = LoadState.FAILED
                    }
                }
            }
        }

    }

    companion object {

        /**
         * Each nullable token and endpoint is written as a nested bundle only when present, so a
         * missing key stands for null when fromBundle reads it. The optional strings cmd, urf, pdl
         * and color are likewise left out when null.
         */
        fun PrinterItem.toBundle(): Bundle {
            return Bundle().run {
                mdnssdToken?.let { putBundle("mdnssd_token", Bundle().apply {
                    putString("server_name", it.serverName)
                    putString("service_name", it.serviceName)
                }) }

                snmpToken?.let { putBundle("snmp_token", Bundle().apply {
                    putString("service_name", it.serviceName)
                    putString("printer_name", it.printerName)
                }) }

                bjnpToken?.let { putBundle("bjnp_token", Bundle().apply {
                    putString("mac", it.mac)
                }) }

                wsdToken?.let { putBundle("wsd_token", Bundle().apply {
                    putString("name", it.name)
                    putString("serial", it.serial)
                }) }

                netUsbToken?.let { putBundle("net_usb_token", Bundle().apply {
                    putString("serial", it.serial)
                    putInt("uvid", it.uvid)
                    putInt("upid", it.upid)
                    putBoolean("ipp", it.ipp)
                }) }

                putString("address", address)

                lpdEndpoint?.let { putBundle("lpd", Bundle().apply {
                    putInt("port", it.port)
                    putString("path", it.path)
                }) }

                rawEndpoint?.let { putBundle("raw", Bundle().apply {
                    putInt("port", it.port)
                }) }

                ippEndpoint?.let { putBundle("ipp", Bundle().apply {
                    putInt("port", it.port)
                    putString("path", it.path)
                }) }

                bjnpEndpoint?.let { putBundle("bjnp", Bundle().apply {
                    putInt("port", it.port)
                }) }

                wprtEndpoint?.let { putBundle("wprt", Bundle().apply {
                    putInt("port", it.port)
                    putString("path", it.path)
                }) }

                netUsbEndpoint?.let { putBundle("net_usb", Bundle().apply {
                    putInt("port", it.port)
                    putInt("uvid", it.uvid)
                    putInt("upid", it.upid)
                    putBoolean("ipp", it.ipp)
                    putInt("nn", it.nn)
                    // The backticks are needed because in is a Kotlin keyword.
                    putInt("in", it.`in`)
                    putInt("it", it.it)
                    putInt("eon", it.eon)
                    putInt("ein", it.ein)
                }) }

                putString("name", name)
                putString("host", host)
                putString("model", model)
                cmd?.let { putString("cmd", it) }
                urf?.let { putString("urf", it) }
                pdl?.let { putString("pdl", it) }
                color?.let { putString("color", it) }

                return this
            }
        }

        /**
         * This mirrors toBundle key by key. A missing nested bundle gives a null token or
         * endpoint, missing strings default to an empty string, ints to 0 and booleans to false.
         * For example, an item whose only endpoint is raw on port 9100 reads back with a
         * RawEndpoint of port 9100 and every other endpoint null.
         */
        fun Bundle.fromBundle(): PrinterItem {
            val mdnssdToken = getBundle("mdnssd_token")?.let {
                MdnssdToken(
                    it.getString("server_name", ""),
                    it.getString("service_name", "")
                )
            }

            // printer_name is read without a default, so it may come back as null.
            val snmpToken = getBundle("snmp_token")?.let {
                SnmpToken(
                    it.getString("service_name", ""),
                    it.getString("printer_name")
                )
            }

            val bjnpToken = getBundle("bjnp_token")?.let {
                BjnpTokenWithMac(it.getString("mac", ""))
            }

            val wsdToken = getBundle("wsd_token")?.let {
                WsdToken(
                    it.getString("name", ""),
                    it.getString("serial", "")
                )
            }

            val netUsbToken = getBundle("net_usb_token")?.let {
                NetUsbToken(
                    it.getString("serial", ""),
                    it.getInt("uvid", 0),
                    it.getInt("upid", 0),
                    it.getBoolean("ipp", false)
                )
            }

            // getString with a default returns that default when the key is absent or holds null,
            // so a null address becomes an empty string.
            val address = getString("address", "")

            val lpdEndpoint = getBundle("lpd")?.let {
                LpdEndpoint(
                    it.getInt("port", 0),
                    it.getString("path", "")
                )
            }

            val rawEndpoint = getBundle("raw")?.let {
                RawEndpoint(it.getInt("port", 0))
            }

            val ippEndpoint = getBundle("ipp")?.let {
                IppEndpoint(
                    it.getInt("port", 0),
                    it.getString("path", "")
                )
            }

            val bjnpEndpoint = getBundle("bjnp")?.let {
                BjnpEndpoint(it.getInt("port", 0))
            }

            val wprtEndpoint = getBundle("wprt")?.let {
                WprtEndpoint(
                    it.getInt("port", 0),
                    it.getString("path", "")
                )
            }

            val netUsbEndpoint = getBundle("net_usb")?.let {
                NetUsbEndpoint(
                    it.getInt("port", 0),
                    it.getInt("uvid", 0),
                    it.getInt("upid", 0),
                    it.getBoolean("ipp", false),
                    it.getInt("nn", 0),
                    it.getInt("in",0 ),
                    it.getInt("it", 0),
                    it.getInt("eon", 0),
                    it.getInt("ein", 0)
                )
            }

            val name = getString("name", "")
            val host = getString("host", "")
            val model = getString("model", "")
            // These four optional strings have no default and are null when toBundle left them
            // out.
            val cmd = getString("cmd")
            val urf = getString("urf")
            val pdl = getString("pdl")
            val color = getString("color")

            // The arguments are positional and must follow the order of PrinterItem's constructor
            // parameters.
            return PrinterItem(mdnssdToken, snmpToken, bjnpToken, wsdToken, netUsbToken, address,
                lpdEndpoint, rawEndpoint, ippEndpoint, bjnpEndpoint, wprtEndpoint, netUsbEndpoint,
                name, host, model, cmd, urf, pdl, color)
        }

    }

}
