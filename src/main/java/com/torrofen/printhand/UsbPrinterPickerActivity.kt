/*
 * Shows the USB printers found by PrinterLoader in a grid and hands the one the user taps back to
 * the launching screen as Intent extras. PickerContract builds the launch Intent and rebuilds the
 * printer from those same extra keys, so returnSelectedPrinter and parseResult must keep their
 * keys and types in step. PickerViewModel loads on creation and again on each reload, and
 * publishes a load state and a printer list through LiveData. The activity observes both: the
 * state switches between the progress, error, empty and list views, and the list refills the
 * adapter.
 */
package com.torrofen.printhand

import com.torrofen.CrashReporter
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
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
import usb.PrinterLoader
import kotlinx.coroutines.launch

class UsbPrinterPickerActivity : BaseActivity() {

    /**
     * Keeps its own item list, which only updatePrinterList fills; click handling reads positions
     * from this same list.
     */
    private inner class PrinterAdapter : RecyclerView.Adapter<PrinterViewHolder>() {
        val items = ArrayList<PrinterLoader.UsbPrinterInfo>()

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            bindItem(holder, position)
        }

        private fun bindItem(holder: PrinterViewHolder, position: Int) {
            val item = items[position]
            holder.modelView?.text = item.model
            holder.serialView?.text = item.serialNumber
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
            return PrinterViewHolder(parent)
        }

    }

    /**
     * The two text views are nullable lookups, and binding uses safe calls, so a layout without
     * those ids leaves the row blank instead of failing.
     */
    private inner class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_usb_printer, parent, false)
    ) {
        val modelView: TextView? = itemView.findViewById(R.id.printer_model)
        val serialView: TextView? = itemView.findViewById(R.id.printer_serial)

        init {
            itemView.setOnClickListener { view -> onItemClicked(this@UsbPrinterPickerActivity, this, view) }
        }

        private fun onItemClicked(activity: UsbPrinterPickerActivity, holder: PrinterViewHolder, view: View) {
            // The position is NO_POSITION while the row is removed or waiting for layout after
            // notifyDataSetChanged; such clicks are dropped so a stale index never reaches items.
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return
            activity.returnSelectedPrinter(activity.adapter.items[position])
        }

    }

    class PickerContract : ActivityResultContract<Void?, PrinterLoader.UsbPrinterInfo?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, UsbPrinterPickerActivity::class.java)
        }

        /**
         * The result code is ignored, and null comes back only when the Intent or its extras are
         * missing, as when the user leaves without picking. Missing int keys fall back to -1,
         * name, serial number and model to an empty string, and the last four strings stay null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PrinterLoader.UsbPrinterInfo? {
            if (intent == null) return null
            val extras = intent.extras ?: return null
            val name = extras.getString("name", "")
            val productId = extras.getInt("product_id", -1)
            val vendorId = extras.getInt("vendor_id", -1)
            val serialNumber = extras.getString("serial_number", "")
            val interfaceIndex = extras.getInt("interface_index", -1)
            val outputEndpointIndex = extras.getInt("output_endpoint_index", -1)
            val inputEndpointIndex = extras.getInt("input_endpoint_index", -1)
            val interfaceProtocol = extras.getInt("interface_protocol", -1)
            val model = extras.getString("model", "")
            val mfg = extras.getString("mfg")
            val mdl = extras.getString("mdl")
            val cmd = extras.getString("cmd")
            val urf = extras.getString("urf")
            return PrinterLoader.UsbPrinterInfo(
                name,
                productId,
                vendorId,
                serialNumber,
                interfaceIndex,
                outputEndpointIndex,
                inputEndpointIndex,
                interfaceProtocol,
                model,
                mfg,
                mdl,
                cmd,
                urf,
            )
        }
    }

    /**
     * Writes each field under the key parseResult reads; renaming a key on only one side makes the
     * caller silently get that field's default. The result is set before finish so the caller
     * receives it.
     */
    private fun returnSelectedPrinter(item: PrinterLoader.UsbPrinterInfo) {
        val intent = Intent()
        val extras = Bundle()
        extras.putString("name", item.name)
        extras.putInt("product_id", item.productId)
        extras.putInt("vendor_id", item.vendorId)
        extras.putString("serial_number", item.serialNumber)
        extras.putInt("interface_index", item.interfaceIndex)
        extras.putInt("output_endpoint_index", item.outputEndpointIndex)
        extras.putInt("input_endpoint_index", item.inputEndpointIndex)
        extras.putInt("interface_protocol", item.interfaceProtocol)
        extras.putString("model", item.model)
        extras.putString("mfg", item.mfg)
        extras.putString("mdl", item.mdl)
        extras.putString("cmd", item.cmd)
        extras.putString("urf", item.urf)
        intent.putExtras(extras)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * These lazy lookups run on first access, which has to come after setContentView; the first
     * access is through the state observer registered at the end of onCreate.
     */
    private val progressView by lazy {
        findProgressView()
    }

    private val errorView by lazy {
        findErrorView()
    }

    private val emptyView by lazy {
        findEmptyView()
    }

    private val refreshAndListView by lazy {
        findRefreshLayout()
    }

    private fun findEmptyView(): View {
        return findViewById(R.id.empty_view)
    }

    private fun findErrorView(): View {
        return findViewById(R.id.error_view)
    }

    private fun findProgressView(): View {
        return findViewById(R.id.progress_view)
    }

    private fun findRefreshLayout(): SwipeRefreshLayout {
        return findViewById(R.id.refresh_and_list_view)
    }

    private val adapter = PrinterAdapter()

    /**
     * Obtained through ViewModelProvider, so it outlives configuration changes, and the loaded
     * list and state are not fetched again on rotation.
     */
    class PickerViewModel(app: Application) : AndroidViewModel(app) {

        // The LIST start value is short-lived: init calls reload, which sets LOADING right away.
        private val stateLiveData = MutableLiveData(LoadState.LIST)

        private val printersLiveData = MutableLiveData<List<PrinterLoader.UsbPrinterInfo>>(
            emptyList()
        )

        enum class LoadState {
            LOADING,
            FAILED,
            EMPTY,
            LIST,
        }

        init {
            reload()
        }

        // LOADING is set synchronously through the value setter, which must run on the main
        // thread, before the load starts in viewModelScope, which is cancelled when the ViewModel
        // is cleared.
        fun reload() {
            stateLiveData.value = LoadState.LOADING
            viewModelScope.launch {
                val loaded = try {
                    val app = getApplication<Application>()
                    PrinterLoader.loadPrinters(app)
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    null
                }
                // A newer reload or result may already have replaced the loading state
                if (stateLiveData.value == LoadState.LOADING) {
                    // Traced: a list of three printers gives LIST; an empty list clears the
                    // printers and gives EMPTY.
                    if (loaded != null) {
                        printersLiveData.value = loaded
                        stateLiveData.value = if (loaded.isNotEmpty()) {
                            LoadState.LIST
                        } else {
                            LoadState.EMPTY
                        }
                    } else {
                        stateLiveData.value = LoadState.FAILED
                    }
                }
            }
        }

        // The activity observes these two and never writes them.
        val printers: MutableLiveData<List<PrinterLoader.UsbPrinterInfo>> get() = printersLiveData

        val state: MutableLiveData<LoadState> get() = stateLiveData
    }

    private val viewModel by lazy {
        createViewModel()
    }

    /**
     * Called through the lazy viewModel on its first use in onCreate, so the activity's
     * ViewModelStore is ready.
     */
    private fun createViewModel(): PickerViewModel {
        return ViewModelProvider(this).get(PickerViewModel::class.java)
    }

    private fun reloadPrinters() {
        viewModel.reload()
    }

    /**
     * Retry, rescan and pull-to-refresh all lead to the same reload.
     */
    private fun onRetryClicked(view: View) {
        viewModel.reload()
    }

    private fun onRescanClicked(view: View) {
        viewModel.reload()
    }

    /**
     * With a pull-to-refresh running and state LOADING, the progress view stays hidden and the
     * list stays shown under the spinner. Once the state becomes EMPTY, isRefreshing is cleared,
     * the list is hidden and the empty view is shown. isRefreshing must be updated before the list
     * visibility below reads it.
     */
    private fun updateViewStates(state: PickerViewModel.LoadState) {
        progressView.visibility =
            if (state == PickerViewModel.LoadState.LOADING &&
                !refreshAndListView.isRefreshing) View.VISIBLE else View.GONE
        errorView.visibility = if (state == PickerViewModel.LoadState.FAILED) View.VISIBLE else View.GONE
        emptyView.visibility = if (state == PickerViewModel.LoadState.EMPTY) View.VISIBLE else View.GONE
        refreshAndListView.isRefreshing = refreshAndListView.isRefreshing &&
                state == PickerViewModel.LoadState.LOADING
        // The list stays visible while a pull-to-refresh is running
        refreshAndListView.visibility = if (state == PickerViewModel.LoadState.LIST || refreshAndListView.isRefreshing) View.VISIBLE else View.GONE
    }

    /**
     * Replaces the whole contents, treating null as empty, and notifyDataSetChanged rebinds every
     * row.
     */
    private fun updatePrinterList(list: List<PrinterLoader.UsbPrinterInfo>?) {
        adapter.items.clear()
        if (list != null) {
            adapter.items.addAll(list)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_usb_printer_picker)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(toolbar)

        setupActionBar()

        findViewById<View>(R.id.error_retry).setOnClickListener {
            onRetryClicked(it)
        }

        findViewById<View>(R.id.empty_rescan).setOnClickListener {
            onRescanClicked(it)
        }

        val layout = refreshAndListView
        ViewCompat.setOnApplyWindowInsetsListener(layout, BaseActivity.ListInsetsListener())

        // The spinner started by the swipe is turned off in updateViewStates once the state leaves
        // LOADING.
        layout.setOnRefreshListener { this.reloadPrinters() }

        val printerList = findViewById<RecyclerView>(R.id.printer_list)
        // The column count comes from an integer resource, so it can differ between
        // configurations.
        printerList.layoutManager = GridLayoutManager(this, printerList.resources.getInteger(R.integer.grid_columns))
        printerList.adapter = adapter

        // Both observers are bound to this activity's lifecycle and get the current values when it
        // starts, so a recreated activity shows a load that finished earlier.
        viewModel.state.observe(this) { this.updateViewStates(it) }
        viewModel.printers.observe(this) { this.updatePrinterList(it) }
    }
}
