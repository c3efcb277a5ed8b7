/*
 * Shows the options of one print driver, named by a handle carried in the launching intent, as a
 * grid: each option heading takes a full row, its values take one cell each, and a separator row
 * sits between options. A view model asks DriverLookup for the driver once and publishes the
 * answer through LiveData. The activity's observer flattens options and values into one list,
 * which the anonymous adapter reads by position. When opened through PickDriverContract, the
 * screen adds a select action that returns the same handle as its result.
 */
package com.torrofen.printhand

import utils.PrinterUtils
import androidx.activity.result.contract.ActivityResultContract
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printservice.core.DriverHandle
import com.torrofen.printservice.core.DriverLookup
import com.torrofen.printservice.core.DriverLookup.DriverListResult
import com.torrofen.printservice.Option as DriverOption
import com.torrofen.printservice.OptionValue as DriverOptionValue

class DriverActivity : BaseActivity() {

    /**
     * Only PickDriverContract sets this extra, so a missing intent or extra means a plain view
     * launch.
     */
    private val isPick by lazy {
        intent?.getBooleanExtra("is_pick", false) ?: false
    }

    /**
     * Null when the activity has no intent or when DriversActivity.getDriverHandle yields null;
     * both cases pass straight through to the title and the lookup.
     */
    private val driverHandle by lazy {
        intent?.let { DriversActivity.getDriverHandle(it) }
    }

    /**
     * ViewModelProvider keeps this across configuration changes, so the loaded driver survives
     * rotation and the lookup is not repeated.
     */
    class DriverViewModel(application: Application) : AndroidViewModel(application) {

        val results = MutableLiveData<DriverListResult>()
        /**
         * Set before the lookup starts, so onCreate, which runs again after recreation, calls load
         * only once per view model, even while the answer is still pending.
         */
        var requested = false
            private set

        fun load(driverHandle: DriverHandle?) {
            requested = true
            val service = DriverLookup(PrintHand.printersManager)
            // setValue is LiveData's main-thread setter, so requestDriver's callback has to
            // deliver the result on the main thread.
            service.requestDriver(driverHandle) { result ->
                results.value = result
            }
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.app_bar), BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(findViewById(R.id.toolbar))
        setupActionBar()

        // Options, their values and null entries that render as separators
        val items = mutableListOf<Any?>()

        title = driverHandle?.name
        findViewById<TextView>(R.id.title).text = title

        // Span size depends on the item kind: values take one cell, while option headings and null
        // separators take the whole row. For example, with a span count of 3, an option with five
        // values becomes a heading row, value rows of 3 and 2, then a separator.
        val layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.span_count)).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override
                fun getSpanSize(position: Int): kotlin.Int {
                    return if (items[position] is DriverOptionValue) 1 else spanCount
                }
            }
        }

        val driversView = findViewById<RecyclerView>(R.id.list).apply {
            val listInsetsListener = BaseActivity.ListInsetsListener()
            val paddingInsetsListener = BaseActivity.PaddingInsetsListener()
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                listInsetsListener.onApplyWindowInsets(v, insets)
                paddingInsetsListener.onApplyWindowInsets(v, insets)
                insets
            }

            this.layoutManager = layoutManager
        }

        driversView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override
            // View type 0 is an option, 1 is a value and 2 is anything else, which in this list is
            // only the null separator; onCreateViewHolder maps the same numbers to holders.
            fun getItemViewType(position: Int): Int {
                val item = items[position]
                return when {
                    item is DriverOption -> 0
                    item is DriverOptionValue -> 1
                    else -> 2
                }
            }

            override
            fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return when (viewType) {
                    0 -> OptionViewHolder(parent)
                    1 -> ValueViewHolder(parent)
                    else -> SeparatorViewHolder(parent)
                }
            }

            override
            fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // The holder type checks skip binding when the holder is of another kind;
                // separators carry no data and are never bound.
                when (val item = items[position]) {
                    is DriverOption -> {
                        if (holder is OptionViewHolder) {
                            holder.bind(item)
                        }
                    }
                    is DriverOptionValue -> {
                        if (holder is ValueViewHolder) {
                            holder.bind(item)
                        }
                    }
                    else -> {}
                }
            }

            override
            fun getItemCount(): Int {
                return items.size
            }
        }

        val driverViewModel = ViewModelProvider(this)[DriverViewModel::class.java]
        // Rebuilds the whole flat list on each result: every option is followed by its values and
        // a null separator, then the trailing separator is dropped. For example, A with values a1
        // and a2 and B with b1 gives A, a1, a2, null, B, b1.
        driverViewModel.results.observe(this) { result ->
            items.clear()
            result.getDriver().getOptions().map { option ->
                items.add(option)
                items.addAll(option.valuesList)
                items.add(null)
            }
            // The size check keeps removeAt from failing when the driver has no options.
            if (items.size > 0) {
                items.removeAt(items.size
                        - 1)
            }
            driversView.adapter
                    ?.notifyDataSetChanged()
        }
        // A recreated activity gets the same view model, and its LiveData replays the last result
        // to the new observer, so no second load is needed.
        if (!driverViewModel.requested) {
            driverViewModel.load(driverHandle)
        }
    }

    override
    fun onCreateOptionsMenu(menu: Menu): kotlin.Boolean {
        // The select action is inflated only in pick mode; otherwise this menu offers no
        // R.id.select for the handler below.
        if (isPick) {
            menuInflater.inflate(R.menu.pick, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override
    fun onOptionsItemSelected(item: MenuItem): kotlin.Boolean {
        if (item.itemId == R.id.select) {
            // Returns the handle this screen was opened with, so the caller of PickDriverContract
            // gets back the driver it passed in.
            setResult(RESULT_OK, DriversActivity.putDriverHandle(Intent(), driverHandle))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
                .inflate(R.layout.item_driver_option, parent, false)
    ) {
        private val title: TextView
        private val icon: ImageView

        fun bind(option: DriverOption) {
            title.text = PrinterUtils.getOptionTitle(itemView.context, option)
            icon.setImageDrawable(PrinterUtils.getOptionIcon(itemView.context, option))
        }

        init {
            title = itemView.findViewById(R.id.title)
            icon = itemView.findViewById(R.id.icon)
        }
    }

    private inner class ValueViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
                .inflate(R.layout.item_driver_value, parent, false)
    ) {
        private val value: TextView

        fun bind(value: DriverOptionValue) {
            this.value.text = PrinterUtils.getValueTitle(itemView.context, value)
        }

        init {
            // The cast requires the root view of item_driver_value to be the TextView itself.
            value = itemView as TextView
        }
    }

    private inner class SeparatorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
                .inflate(R.layout.item_driver_separator, parent, false)
    )

    companion object {
        /**
         * Opens the screen in view mode: no is_pick extra is added, so no select action appears.
         */
        fun start(context: Context, driverHandle: DriverHandle) {
            context.startActivity(
                DriversActivity.putDriverHandle(
                    Intent(context, DriverActivity::class.java),
                    driverHandle
                )
            )
        }
    }

    class PickDriverContract : ActivityResultContract<DriverHandle, DriverHandle?>() {
        override
        fun createIntent(context: Context, input: DriverHandle): Intent {
            // Pick mode puts is_pick on top of the handle, so the launched screen shows the select
            // action.
            return DriversActivity.putDriverHandle(Intent(context, DriverActivity::class.java), input)
                    .putExtra("is_pick", true)
        }

        override
        fun parseResult(resultCode: kotlin.Int, intent: Intent?): DriverHandle? {
            // The handle is read from the returned intent alone; the result code plays no part.
            return DriversActivity.getDriverHandle(intent)
        }
    }
}
