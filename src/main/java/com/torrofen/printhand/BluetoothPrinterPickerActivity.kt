/*
 * Lets the user choose a Bluetooth printer from a scan and returns its name, address and model to
 * the caller as result extras. A nested ViewModel runs the scan in its coroutine scope and
 * publishes a ViewState and a device list through LiveData. Companion fields cache the last
 * successful scan for ten minutes across ViewModel instances. The activity observes both values:
 * renderState shows one of the progress, permissions, error, empty or list views, and
 * updateDevices refills the adapter. onResume re-checks permissions on each resume, and tapping a
 * row sets the result and finishes.
 */
package com.torrofen.printhand

import bluetooth.BluetoothScanner
import bluetooth.BluetoothScanner.PrinterDevice
import com.torrofen.CrashReporter
import com.torrofen.printservice.PrintersManager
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
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.launch

class BluetoothPrinterPickerActivity : BaseActivity() {
    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity reaches the started state.
     */
    private val permissionLauncher = registerForActivityResult(
        BluetoothScanner.PermissionsContract()
    ) { onPermissionsResult(it) }

    /**
     * Lazy because these views exist only after setContentView in onCreate, and looking them up
     * earlier would fail.
     */
    private val progressView: View by lazy {
        findViewById(R.id.progress)
    }
    private val permissionsView: View by lazy {
        findViewById(R.id.permissions)
    }
    private val errorView: View by lazy {
        findViewById(R.id.error)
    }
    private val emptyView: View by lazy {
        findViewById(R.id.empty)
    }
    private val refreshAndListView: SwipeRefreshLayout by lazy {
        findViewById(R.id.refresh_and_list)
    }
    /**
     * Scoped to this activity, so the ViewModel and any scan in flight survive configuration
     * changes.
     */
    private val viewModel: PrinterListViewModel by lazy {
        ViewModelProvider(this)[PrinterListViewModel::class.java]
    }

    private val adapter = DeviceAdapter()

    /**
     * Callers launch this to get a picked printer; the keys must match those written in
     * pickDevice.
     */
    class PickPrinterContract : ActivityResultContract<Void?, PrinterDevice?>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, BluetoothPrinterPickerActivity::class.java)

        // resultCode is ignored: a cancelled pick has no data intent and yields null, and a
        // missing key becomes an empty string.
        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.extras?.let {
            PrinterDevice(
                it.getString("name", ""),
                it.getString("address", ""),
                it.getString("model", "")
            )
        }
    }

    class PrinterListViewModel(application: Application) : AndroidViewModel(application) {
        val state = MutableLiveData(ViewState.LIST)
        val devices = MutableLiveData<List<PrinterDevice>>(emptyList())
        init {
            // Without permissions no scan starts; the NO_PERMISSIONS state shows the grant screen
            // instead.
            if (BluetoothScanner.hasPermissions(getApplication())) {
                // Reuse the last scan result for ten minutes
                if (System.currentTimeMillis() - lastScanTime < 600_000) {
                    devices.value = cachedDevices
                    state.value =
                        if (cachedDevices.isNotEmpty()) ViewState.LIST else ViewState.EMPTY
                } else {
                    load()
                }
            } else {
                state.value = ViewState.NO_PERMISSIONS
            }
        }

        fun load() {
            state.value = ViewState.LOADING
            viewModelScope.launch {
                // Any scan exception is reported and turned into null, which becomes FAILED below.
                val newDevices = try {
                    BluetoothScanner.scanDevices(
                        getApplication(),
                        PrintersManager.getConfig().getInt("timeout_discover")
                    )
                } catch (e: Exception) {
                    CrashReporter.report(e)
                    null
                }

                // If the state changed during the scan, for example to NO_PERMISSIONS from
                // refreshPermissionState, the result is dropped so it cannot overwrite that state.
                if (state.value != ViewState.LOADING) {
                    return@launch
                }

                when (newDevices) {
                    null -> {
                        state.value = ViewState.FAILED
                    }
                    else -> {
                        devices.value = newDevices
                        // Only successful scans refresh the cache and timestamp, so a failure
                        // keeps the previous cached list.
                        cachedDevices = newDevices
                        lastScanTime = System.currentTimeMillis()
                        state.value =
                            if (newDevices.isNotEmpty()) ViewState.LIST else ViewState.EMPTY
                    }
                }
            }
        }

        /**
         * Handles both directions: permissions granted while on the grant screen start a scan, and
         * permissions revoked in any other state switch to the grant screen.
         */
        fun refreshPermissionState() {
            if (state.value == ViewState.NO_PERMISSIONS &&
                BluetoothScanner.hasPermissions(getApplication())
            ) {
                load()
            } else if (state.value != ViewState.NO_PERMISSIONS &&
                !BluetoothScanner.hasPermissions(getApplication())
            ) {
                state.value = ViewState.NO_PERMISSIONS
            }
        }

        enum class ViewState {
            NO_PERMISSIONS,
            LOADING,
            FAILED,
            EMPTY,
            LIST,
        }
        companion object {
            /**
             * Companion fields outlive each ViewModel, so a newly opened picker within ten minutes
             * of a scan shows that list without scanning again.
             */
            private var cachedDevices: List<PrinterDevice> = emptyList()
            private var lastScanTime = 0L
        }
    }

    private inner class DeviceViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_device_printer, parent, false)
    ) {
        /**
         * Nullable, so a row layout lacking one of these ids still binds without crashing.
         */
        val nameView: TextView? = itemView.findViewById(R.id.name)
        val addressView: TextView? = itemView.findViewById(R.id.address)
        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                // NO_POSITION means the holder is no longer tied to an item, so the click is
                // ignored rather than indexing a stale position.
                if (position != RecyclerView.NO_POSITION) {
                    pickDevice(adapter.items[position])
                }
            }
        }
    }

    private inner class DeviceAdapter : RecyclerView.Adapter<DeviceViewHolder>() {
        val items = mutableListOf<PrinterDevice>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            DeviceViewHolder(parent)

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val device = items[position]
            holder.nameView?.text = device.name
            holder.addressView?.text = device.address
        }
    }

    /**
     * Intentionally empty.
     */
    private fun onPermissionsResult(missingPerms: Map<String, Boolean>) {
        // nothing to do: onResume re-checks the permissions and either reloads
        // or stays on the NO_PERMISSIONS screen, where the user can try again
    }

    private fun pickDevice(device: PrinterDevice) {
        val intent = Intent()
        // The extras become the data intent read by PickPrinterContract.parseResult.
        setResult(
            RESULT_OK,
            Bundle().apply {
                putString("name", device.name)
                putString("address", device.address)
                putString("model", device.model)
            }.let {
                intent.putExtras(it)
            }
        )
        finish()
    }

    private fun onGrantClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // When the system will no longer show the permission dialog, the app's details settings
        // are opened instead; onResume notices any change on return.
        if (BluetoothScanner.canRequestPermissions(this)) {
            permissionLauncher.launch(null)
        } else {
            startActivity(
                Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", packageName, null)
                }
            )
        }
    }

    private fun onErrorRetryClick(@Suppress("UNUSED_PARAMETER") v: View) {
        viewModel.load()
    }
    private fun onEmptyRetryClick(@Suppress("UNUSED_PARAMETER") v: View) {
        viewModel.load()
    }

    private fun onRefresh() {
        viewModel.load()
    }

    private fun renderState(newState: PrinterListViewModel.ViewState) {
        progressView.visibility =
            if (newState == PrinterListViewModel.ViewState.LOADING && !refreshAndListView.isRefreshing) {
                View.VISIBLE
            } else {
                View.GONE
            }
        permissionsView.visibility =
            if (newState == PrinterListViewModel.ViewState.NO_PERMISSIONS) {
                View.VISIBLE
            } else {
                View.GONE
            }
        errorView.visibility =
            if (newState == PrinterListViewModel.ViewState.FAILED) {
                View.VISIBLE
            } else {
                View.GONE
            }
        emptyView.visibility =
            if (newState == PrinterListViewModel.ViewState.EMPTY) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // The swipe spinner only survives while LOADING; any finished state clears it.
        // Pull-to-refresh thus gives LOADING with the list still shown, then LIST or another state
        // hides the spinner.
        refreshAndListView.isRefreshing =
            refreshAndListView.isRefreshing && newState == PrinterListViewModel.ViewState.LOADING
        refreshAndListView.visibility =
            if (newState == PrinterListViewModel.ViewState.LIST || refreshAndListView.isRefreshing) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    private fun updateDevices(devices: List<PrinterDevice>?) {
        // Replaces the whole list; null is treated as empty.
        adapter.items.clear()
        devices?.also {
            adapter.items.addAll(it)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bluetooth_printer_picker)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())

        setSupportActionBar(toolbar)
        setupActionBar()

        // Android 12 and later use dedicated Bluetooth permissions, while older versions need
        // location access to scan, hence the two messages.
        findViewById<TextView>(R.id.permissions_message).setText(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                R.string.bluetooth_permissions
            } else {
                R.string.bluetooth_permissions_location
            }
        )
        findViewById<View>(R.id.grant_button).setOnClickListener {
            onGrantClick(it)
        }
        findViewById<View>(R.id.error_retry_button).setOnClickListener {
            onErrorRetryClick(it)
        }
        findViewById<View>(R.id.empty_retry_button).setOnClickListener {
            onEmptyRetryClick(it)
        }
        // Pull-to-refresh triggers a new scan through the same load path as the retry buttons.
        refreshAndListView.apply {
            ViewCompat.setOnApplyWindowInsetsListener(refreshAndListView, BaseActivity.ListInsetsListener())
            setOnRefreshListener {
                onRefresh()
            }
        }
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = GridLayoutManager(
                this@BluetoothPrinterPickerActivity,
                resources.getInteger(R.integer.grid_column_count)
            )
            adapter = this@BluetoothPrinterPickerActivity.adapter
        }

        // LiveData delivers the current value on start, so a cached list or the initial state
        // renders immediately.
        viewModel.state.observe(this) { state ->
            renderState(state)
        }
        viewModel.devices.observe(this) { devices ->
            updateDevices(devices)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checks on each resume, which covers returning from the permission dialog or the
        // settings screen.
        viewModel.refreshPermissionState()
    }
}
