/*
 * Lets the user pick a Wi-Fi Direct printer and returns its name and address to the caller.
 * PrinterPickerViewModel holds a State and the list of found printers in LiveData; onCreate
 * observes both, feeding each State to applyState, which shows exactly one panel, and each list to
 * the adapter. Scans start from the view model's init, the scan and rescan buttons,
 * pull-to-refresh, or onResume once permissions appear, and each successful scan is also stored in
 * a process-wide cache reused for ten minutes. Tapping a row sets RESULT_OK with the printer
 * extras and finishes, and PrinterPickContract turns that Intent back into a PrinterInfo.
 */
package com.torrofen.printhand

import wifidirect.PrinterSupport
import wifidirect.PrinterSupport.PrinterInfo

import com.torrofen.CrashReporter
import com.torrofen.printservice.PrintersManager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContract
import androidx.core.view.ViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.launch

class WiFiDirectPrinterPickerActivity : BaseActivity() {

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started; onPermissionRequestClicked launches it with a null input.
     */
    private val permissionLauncher = registerForActivityResult(PrinterSupport.PermissionContract()) {
        onPermissionResult(it)
    }

    /**
     * These lazy lookups may only be read after setContentView in onCreate, since findViewById
     * finds nothing before the layout is set.
     */
    private val progressView by lazy { findProgressView() }
    private val permissionsView by lazy { findPermissionsView() }
    private val errorView by lazy { findErrorView() }
    private val emptyView by lazy { findEmptyView() }
    private val refreshAndListView by lazy { findRefreshAndListView() }
    /**
     * Rows index straight into the private list, which updatePrinterList replaces wholesale, so
     * any change to that list must be followed by a notify call.
     */
    private val adapter = object : RecyclerView.Adapter<DeviceViewHolder>() {

        private val devices = mutableListOf<PrinterInfo>()

        override fun getItemCount(): Int {
            return devices.size
        }

        override fun onBindViewHolder(viewHolder: DeviceViewHolder, position: Int) {
            bindItem(viewHolder, position)
        }

        fun getItems(): MutableList<PrinterInfo> {
            return devices
        }

        fun bindItem(viewHolder: DeviceViewHolder, position: Int) {

            val device = devices[position]
            viewHolder.nameView?.text = device.name
            viewHolder.addressView?.text = device.address
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            return DeviceViewHolder(parent)
        }
    }
    /**
     * Obtained through ViewModelProvider, so the same view model and its scan state survive
     * configuration changes such as rotation; first touched when onCreate starts observing.
     */
    private val viewModel by lazy { createViewModel() }

    private fun findProgressView(): View {
        return findViewById(R.id.progress)
    }

    private fun findPermissionsView(): View {
        return findViewById(R.id.permissions)
    }

    private fun findErrorView(): View {
        return findViewById(R.id.error)
    }

    private fun findEmptyView(): View {
        return findViewById(R.id.empty)
    }

    private fun findRefreshAndListView(): SwipeRefreshLayout {
        return findViewById(R.id.refresh_and_list)
    }

    private fun createViewModel(): PrinterPickerViewModel = ViewModelProvider(this).get(
        PrinterPickerViewModel::class.java)

    /**
     * The extras keys used here are the ones PrinterPickContract.parseResult reads back.
     */
    private fun onPrinterSelected(printer: PrinterInfo) {
        this.setResult(Activity.RESULT_OK, Intent().apply {
            putExtras(Bundle().apply {
                putString("name", printer.name)
                putString("address", printer.address)
            })
        })
        finish()
    }

    private fun onPermissionRequestClicked(view: View) {
        // When the system can still show the permission dialog it is launched; otherwise the app
        // details settings screen opens so the user can grant access by hand, and onResume picks
        // up the change on return.
        if (PrinterSupport.canRequestPermissions(this)) {
            permissionLauncher.launch(null)
        } else {
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }

    // Permissions are checked again in onResume.
    private fun onPermissionResult(granted: Boolean) {
    }

    /**
     * Scan, rescan and pull-to-refresh all start the same full reload; loadPrinters sets LOADING
     * synchronously, so applyState runs before discovery finishes.
     */
    private fun onScanButtonClicked(view: View) {
        viewModel.loadPrinters()
    }

    private fun onRescanButtonClicked(view: View) {
        viewModel.loadPrinters()
    }

    private fun onRefreshRequested() {
        viewModel.loadPrinters()
    }

    /**
     * Example: a pull gesture makes isRefreshing true before onRefreshRequested, so LOADING hides
     * the progress view and keeps the list with its spinner; a scan from the empty panel has
     * isRefreshing false, so only the progress view shows.
     */
    private fun applyState(state: PrinterPickerViewModel.State) {
        progressView.visibility = if (state == PrinterPickerViewModel.State.LOADING && !refreshAndListView.isRefreshing) {
            // Loading shows the full-screen progress view only when refreshAndListView.isRefreshing is
            // false; otherwise the list panel stays visible and the swipe spinner shows loading
            // instead.
            View.VISIBLE
        } else View.GONE
        permissionsView.visibility = if (state == PrinterPickerViewModel.State.NO_PERMISSIONS) {
            View.VISIBLE
        } else View.GONE
        errorView.visibility = if (state == PrinterPickerViewModel.State.FAILED) {
            View.VISIBLE
        } else View.GONE
        emptyView.visibility = if (state == PrinterPickerViewModel.State.EMPTY) {
            View.VISIBLE
        } else View.GONE
        refreshAndListView.visibility = if (state == PrinterPickerViewModel.State.LIST ||
            (refreshAndListView.isRefreshing && state == PrinterPickerViewModel.State.LOADING)) {
            View.VISIBLE
        } else View.GONE
        // This line can only turn the spinner off, never on: once the state leaves LOADING, the
        // spinner of a pull-started load stops.
        refreshAndListView.setRefreshing(refreshAndListView.isRefreshing && state == PrinterPickerViewModel.State.LOADING)
    }

    /**
     * A null list leaves the grid empty; notifyDataSetChanged rebinds every row because items are
     * replaced, not diffed.
     */
    private fun updatePrinterList(printers: List<PrinterInfo>?) {
        adapter.getItems().clear()
        printers?.let {
            adapter.getItems().addAll(it)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_direct_printer_picker)
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, ToolbarInsetsListener())
        setupToolbar(toolbar)
        setupWindowInsets()
        findViewById<TextView>(R.id.permissions_explanation).apply {
            // API 31 and later shows a different explanation string from older releases.
            setText(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                R.string.wifi_direct_permissions
            } else {
                R.string.wifi_direct_permissions_location
            })
        }
        findViewById<View>(R.id.permissions_request_button).setOnClickListener {
            onPermissionRequestClicked(it)
        }
        findViewById<View>(R.id.scan_button).setOnClickListener {
            onScanButtonClicked(it)
        }
        findViewById<View>(R.id.rescan_button).setOnClickListener {
            onRescanButtonClicked(it)
        }
        ViewCompat.setOnApplyWindowInsetsListener(refreshAndListView, ListInsetsListener())
        refreshAndListView.apply {
            setOnRefreshListener { onRefreshRequested() }
        }
        findViewById<RecyclerView>(R.id.list).apply {
            // Column count comes from a resource, so it can differ by screen configuration.
            layoutManager = GridLayoutManager(
                this@WiFiDirectPrinterPickerActivity, resources.getInteger(R.integer.grid_column_count))
            adapter = this@WiFiDirectPrinterPickerActivity.adapter
        }

        viewModel.getState().observe(this) {
            applyState(it)
        }
        viewModel.getFoundPrinters().observe(this) {
            updatePrinterList(it)
        }
    }

    override fun onResume() {
        super.onResume()

        // Covers return from the permission dialog or settings screen: newly granted permissions
        // trigger a scan, and revoked ones switch to the permissions panel.
        viewModel.refreshIfNeeded()
    }

    private inner class DeviceViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_device_printer, parent, false)) {

        val nameView: TextView? = itemView.findViewById<TextView>(R.id.name)
        val addressView: TextView? = itemView.findViewById<TextView>(R.id.address)

        init {
            itemView.setOnClickListener { onItemClick(it) }
        }

        private fun onItemClick(view: View) {

            // Taps on a holder that no longer maps to an adapter item report NO_POSITION and are
            // dropped.
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onPrinterSelected(adapter.getItems()[position])
            }
        }
    }

    /**
     * init picks the first state from permissions and the shared cache; afterwards states move
     * between NO_PERMISSIONS, LOADING and one of FAILED, EMPTY or LIST.
     */
    class PrinterPickerViewModel(app: Application) : AndroidViewModel(app) {

        enum class State {
            NO_PERMISSIONS,
            LOADING,
            FAILED,
            EMPTY,
            LIST
        }

        /**
         * Starts as LIST with an empty list, but init always overwrites the state, directly or
         * through loadPrinters, before any observer attaches.
         */
        private val state = MutableLiveData(State.LIST)
        private val foundPrinters = MutableLiveData(listOf<PrinterInfo>())

        fun getState(): MutableLiveData<State> {
            return state
        }

        fun getFoundPrinters(): MutableLiveData<List<PrinterInfo>> {
            return foundPrinters
        }

        fun loadPrinters() {

            // Set before the coroutine starts so observers see LOADING at once, and so the check
            // after discovery can tell whether the state changed meanwhile.
            state.value = State.LOADING
            viewModelScope.launch {
                val printers = try {
                    // Discovery suspends inside viewModelScope, which is cancelled when the view
                    // model is cleared; the timeout is an int read from the printer config.
                    PrinterSupport.discoverPrinters(getApplication<Application>(),
                        PrintersManager.getConfig().getInt("timeout_init_wifidirect_discover")
                    )
                } catch (ex: Exception) {
                    // Any exception is reported and becomes null, which leads to FAILED below.
                    CrashReporter.report(ex)
                    null
                }
                // If the state left LOADING while discovery ran, for example to NO_PERMISSIONS
                // from refreshIfNeeded, the result is dropped entirely, cache included.
                if (state.value == State.LOADING) {
                    printers?.let {
                        foundPrinters.value = it
                        // Only successful scans reach here, so a failure leaves the older cached
                        // list and its timestamp in place.
                        cachedPrinters = it
                        lastLoadTime = System.currentTimeMillis()
                        state.value = if (it.isEmpty()) State.EMPTY else State.LIST
                    } ?: run {
                        state.value = State.FAILED
                    }
                }
            }
        }

        fun refreshIfNeeded() {
            // Only two transitions: NO_PERMISSIONS with permissions now granted starts a scan, and
            // any other state with permissions missing moves to NO_PERMISSIONS; otherwise nothing
            // changes, so coming back to the screen does not rescan.
            state.value.let {
                if (it == State.NO_PERMISSIONS) {
                    if (PrinterSupport.hasPermissions(getApplication<Application>())) {
                        loadPrinters()
                    }
                } else if (state.value != State.NO_PERMISSIONS && !PrinterSupport.hasPermissions(getApplication<Application>())) {
                    state.value = State.NO_PERMISSIONS
                }
            }
        }

        init {
            if (PrinterSupport.hasPermissions(getApplication<Application>())) {
                // Reuse the last scan result while it is less than ten minutes old
                if (System.currentTimeMillis() - lastLoadTime < 10 * 60 * 1000) {
                    // Example: after a scan at time T, a new view model at T plus five minutes
                    // shows the cached list, while one at T plus eleven minutes scans again; with
                    // lastLoadTime still 0 the difference is the whole clock value, so the first
                    // view model in a process always scans.
                    foundPrinters.value = cachedPrinters
                    state.value = if (cachedPrinters.isEmpty()) State.EMPTY else State.LIST
                } else {
                    loadPrinters()
                }
            } else {
                state.value = State.NO_PERMISSIONS
            }
        }

        companion object {
            /**
             * Shared by every PrinterPickerViewModel in the process and written only by a
             * successful loadPrinters.
             */
            private var lastLoadTime = 0L
            private var cachedPrinters = listOf<PrinterInfo>()
        }
    }

    /**
     * Input is unused; the result is null when the picker returns without calling setResult, since
     * the system then delivers RESULT_CANCELED with no data.
     */
    class PrinterPickContract : ActivityResultContract<Void?, PrinterInfo?>() {

        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, WiFiDirectPrinterPickerActivity::class.java)
        }

        /**
         * resultCode is not inspected: any Intent carrying extras becomes a PrinterInfo, with
         * missing keys read as empty strings.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PrinterInfo? {
            if (intent != null) {
                val extras = intent.extras
                return extras?.let {
                    PrinterInfo(
                        extras.getString("name", ""),
                        extras.getString("address", ""))
                }
            } else return null
        }
    }
}
