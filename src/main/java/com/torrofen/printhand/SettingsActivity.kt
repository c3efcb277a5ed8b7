package com.torrofen.printhand

import res.IconRes
import res.IntegerRes
import res.LayoutRes
import res.MenuRes
import res.StringRes
import res.ViewIds
import com.torrofen.printhand.services.LibraryManager
import com.torrofen.printhand.services.DeviceAvailability
import com.torrofen.printhand.util.VendorChecks
import settings.AdvancedSettingsFragment
import util.UriOpener
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.WindowInsetsCompat
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.torrofen.printservice.Printer2
import com.torrofen.printservice.PrintCallback
import com.torrofen.printservice.Result
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printhand.ui.phone.ActivityOptions
import com.torrofen.printhand.ui.ActivityPrinter
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import com.torrofen.printservice.PrintersManager
import com.torrofen.printhandutils.settings.ISettingsManager

class SettingsActivity : BaseActivity() {
    /**
     * A missing extra counts as false. The value is handed to every fragment as an argument, and
     * each fragment uses it to decide which rows and libraries to show.
     */
    private val isSystemPrintService by lazy {
        intent?.getBooleanExtra("is_system_print_service", false) == true
    }

    override fun onSupportNavigateUp(): Boolean {
        return supportFragmentManager.popBackStackImmediate() || super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.K0)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.E4), BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(findViewById(ViewIds.E4))
        setupActionBar()
        // openFragment sets a title for each entry it opens. When the back stack empties, the root
        // title is put back.
        supportFragmentManager.addOnBackStackChangedListener { if (supportFragmentManager.backStackEntryCount == 0) { setTitle(StringRes.S8) } }
        // After recreation the fragment manager restores the category fragment itself. Adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(ViewIds.I, CategoryFragment().apply { arguments = bundleOf("is_system_print_service" to isSystemPrintService) }).commit()
        } else {
            // The title is not kept across recreation by itself, so it is read back from the value
            // saved in onSaveInstanceState.
            setTitle(savedInstanceState.getCharSequence("title"))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence("title", title)
    }

    fun openFragment(fragmentClass: Class<out Fragment>, titleRes: Int) {
        // Every opened fragment gets the same flag under the same key, which its lazy
        // isSystemPrintService reads back.
        supportFragmentManager.beginTransaction().replace(ViewIds.I, fragmentClass, bundleOf("is_system_print_service" to isSystemPrintService)).addToBackStack(null).commit()
        setTitle(titleRes)
    }

    class CategoryFragment : Fragment(LayoutRes.X0) {
        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        /**
         * Built once, in display order. Printers and the last two entries are always present. The
         * others depend on the edition's checks and on the system print service flag.
         */
        private val categories by lazy {
            mutableListOf<CategoryItem>().apply {
                add(CategoryItem(StringRes.d6, IconRes.T, PrintersFragment::class.java))
                if (!isSystemPrintService && DeviceAvailability.isDefaultEnabled())
                    add(CategoryItem(StringRes.h6, IconRes.M, AdvancedSettingsFragment::class.java))
                if (DeviceAvailability.canPrintOnLimitedDevices())
                    add(CategoryItem(StringRes.U5, IconRes.y, LibrariesFragment::class.java))
                if (!isSystemPrintService && DeviceAvailability.isNotRestricted())
                    add(CategoryItem(StringRes.Q2, IconRes.t, SwitchSettingsFragment::class.java))
                add(CategoryItem(StringRes.y0, IconRes.m, PrintDefaultsFragment::class.java))
                add(CategoryItem(StringRes.r0, IconRes.l, MainSettingsFragment::class.java))
            }
        }

        private val adapter = object : RecyclerView.Adapter<CategoryHolder>() {
            override fun getItemCount(): Int = categories.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CategoryHolder(parent)

            override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
                val category = categories[position]
                holder.titleView?.setText(category.titleRes)
                holder.iconView?.setImageDrawable(AppCompatResources.getDrawable(context!!, category.iconRes))
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Columns come from an integer resource, so the count can vary with the configuration.
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.a))
            val list = view.findViewById<RecyclerView>(ViewIds.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
        }

        private inner class CategoryItem(val titleRes: Int, val iconRes: Int, val fragmentClass: Class<out Fragment>)

        private inner class CategoryHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.Y0, parent, false)) {
            val titleView: TextView? = itemView.findViewById(ViewIds.C4)
            val iconView: ImageView? = itemView.findViewById(ViewIds.R0)

            init {
                itemView.setOnClickListener(::onCategoryClick)
            }

            private fun onCategoryClick(view: View) {
                // categories is fixed after first read, so clicked positions always match the
                // bound entries.
                val item = categories[bindingAdapterPosition]
                (activity as SettingsActivity).openFragment(item.fragmentClass, item.titleRes)
            }
        }
    }

    class MainSettingsFragment : Fragment(LayoutRes.L0) {
        private val printerInfo
            get() = (context?.applicationContext as PrintHand).billingManager()

        private val premiumListener: (Boolean) -> Unit = { premium -> updatePremiumLabel(premium) }

        private val premiumItem by lazy {
            // The same flag that premiumListener receives decides here. When it is true, tapping
            // the row does nothing.
            SettingsItem(getString(StringRes.q7), "") {
                if (!printerInfo.isPremium()) {
                    PurchaseActivity.start(requireActivity(), "settings")
                }
            }
        }

        // Null entries are shown as dividers.
        private val items by lazy {
            mutableListOf<SettingsItem?>().apply {
                add(SettingsItem(getString(StringRes.F0), "printer2goFreemiumGoogleRetail"))
                // An empty action and a null action both leave a tap with no effect.
                add(SettingsItem(getString(StringRes.ka), "13.9.3") {})
                add(premiumItem)
                add(SettingsItem(getString(StringRes.O2), PrintHand.getDeviceID()) {
                    if (DeviceAvailability.isNotRestricted())
                        context?.let { ContextCompat.getSystemService(it, ClipboardManager::class.java) }?.setPrimaryClip(ClipData.newPlainText(getString(StringRes.O2), PrintHand.getDeviceID()))
                    // The toast shows whether or not the clipboard write ran.
                    Toast.makeText(context?.applicationContext, getString(StringRes.P2), Toast.LENGTH_SHORT).show()
                })
                if (!PrintHand.brandingHidden) {
                    add(SettingsItem(getString(StringRes.sa), getString(StringRes.ua)) {
                        activity?.let { UriOpener.open(it, Uri.parse(getString(StringRes.ua))) }
                    })
                }
                // A null entry adds a divider row between groups.
                add(null)
                add(SettingsItem(getString(StringRes.s9), "") {
                    DriversActivity.start(requireContext())
                })
                if (!VendorChecks.isFeedbackFreeBrand()) {
                    add(SettingsItem(getString(StringRes.P8), "") {
                        activity?.let { BaseActivity.reportProblem(it, "") }
                    })
                }
                if (!PrintHand.brandingHidden) {
                    add(null)
                    add(SettingsItem(getString(StringRes.u9), "") {
                        activity?.let { UriOpener.open(it, Uri.parse(getString(StringRes.ya))) }
                    })
                    add(SettingsItem(getString(StringRes.U7), "") {
                        activity?.let { UriOpener.open(it, Uri.parse(getString(StringRes.wa))) }
                    })
                    if (!VendorChecks.isHelpFreeBrand()) {
                        add(SettingsItem(getString(StringRes.q9), "") {
                            activity?.let { UriOpener.open(it, Uri.parse(getString(StringRes.xa))) }
                        })
                    }
                }
            }
        }

        private val adapter = object : RecyclerView.Adapter<ItemViewHolder>() {
            override fun getItemCount(): Int = items.size

            // The view type is the layout id itself, which ItemViewHolder inflates directly.
            override fun getItemViewType(position: Int): Int =
                if (items[position] != null) {
                    LayoutRes.M0
                } else {
                    LayoutRes.N0
                }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(parent, viewType)

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                val item = items[position]
                holder.titleView?.text = item?.title ?: ""
                holder.subtitleView?.text = item?.subtitle ?: ""
                // An empty subtitle hides the second line. The premium row starts empty and gets
                // its text from updatePremiumLabel.
                holder.subtitleView?.visibility = if (item?.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }

        override fun onPause() {
            super.onPause()
            printerInfo.removeListener(premiumListener)
        }

        override fun onResume() {
            super.onResume()
            // Pushes the current value into the label before the listener is registered, so the
            // row is correct even if no change event ever arrives.
            premiumListener(printerInfo.isPremium())
            printerInfo.addListener(premiumListener)
        }

        private fun updatePremiumLabel(premium: Boolean) {
            premiumItem.subtitle = getString(if (premium) {
                StringRes.La
            } else {
                StringRes.y6
            })
            // indexOf matches premiumItem by identity, since SettingsItem does not override
            // equals. premiumItem is always added to items, so the index is never -1.
            adapter.notifyItemChanged(items.indexOf(premiumItem))
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.a))
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                // Null divider rows span the width layoutManager.spanCount reports. Setting rows take
                // one column each.
                override fun getSpanSize(position: Int) = if (items[position] != null) 1 else layoutManager.spanCount })
            val list = view.findViewById<RecyclerView>(ViewIds.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
        }

        private inner class ItemViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {
            val titleView: TextView? = itemView.findViewById(ViewIds.s2)
            val subtitleView: TextView? = itemView.findViewById(ViewIds.H3)

            init {
                itemView.setOnClickListener(::onItemClick)
            }

            private fun onItemClick(view: View) {
                val item = items[bindingAdapterPosition]
                // Divider rows and rows with a null action ignore clicks.
                item?.action?.invoke()
            }
        }

        private inner class SettingsItem(val title: String, var subtitle: String = "", val action: (() -> Unit)? = null)
    }

    class PrintDefaultsFragment : Fragment(LayoutRes.O0) {
        private val printSettings: ISettingsManager
            get() = PrintHand.getSettingsManager()

        private fun setting(key: String) = printSettings.getSettingsByGroup("print_defaults").first { it.key == key }

        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        // 0 marks a divider row between groups.
        private val optionKeys by lazy {
            // String resource ids double as row keys. 0 marks a divider because it can never be a
            // valid resource id. A divider is added only when an earlier group added rows, so the
            // list never starts with one. Example: q0() false, r0() true, not the system service:
            // b8…ba, 0, p8, Z6, E4.
            buildList<Int> {
                    if (DeviceAvailability.isEnabledBaseline()) {
                        add(StringRes.Q4)
                        if (!isSystemPrintService)
                            add(StringRes.I2)
                        add(StringRes.Ea)
                        add(StringRes.x1)
                        add(StringRes.Aa)
                        add(StringRes.C7)
                        add(StringRes.z1)
                        add(StringRes.Ca)
                    }
                    if (DeviceAvailability.canPrintOnStandardDevices()) {
                        if (isNotEmpty())
                            add(0)
                        add(StringRes.b8)
                        add(StringRes.t1)
                        add(StringRes.s1)
                        add(StringRes.C5)
                        add(StringRes.c6)
                        add(StringRes.c8)
                        add(StringRes.N9)
                        add(StringRes.Ka)
                        add(StringRes.ba)
                    }
                    if (!isSystemPrintService) {
                        if (isNotEmpty())
                            add(0)
                        add(StringRes.p8)
                        add(StringRes.Z6)
                        add(StringRes.E4)
                    }
                }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.a))
            // This lookup uses adapter, which is declared further down. Property initializers run
            // when the fragment is constructed, whatever their place in the file, so adapter is
            // already set by the time onViewCreated runs.
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) =
                    when (adapter.getItemViewType(position)) {
                        // Header and placeholder rows take the width layoutManager.spanCount
                        // reports. Value and switch rows take one column.
                        LayoutRes.S0, LayoutRes.R0 -> layoutManager.spanCount
                        else -> 1
                    }
            })
            val list = view.findViewById<RecyclerView>(ViewIds.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
        }

        private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int = optionKeys.size

            // The key decides the layout. E4 is a switch row, the listed keys are value rows, and
            // Q4, b8 and p8 are header text rows. Everything else, including the 0 divider, gets
            // the placeholder layout. A new key must also be added to this mapping, to the value
            // lookup in onBindViewHolder and to onValueRowClick, or it shows as a placeholder.
            override fun getItemViewType(position: Int): Int {
                val optionKey = optionKeys[position]
                return when (optionKey) {
                    StringRes.E4 -> LayoutRes.U0
                    StringRes.I2, StringRes.Ea, StringRes.x1, StringRes.Aa, StringRes.C7, StringRes.z1, StringRes.Ca, StringRes.t1, StringRes.s1, StringRes.C5,
                    StringRes.c6, StringRes.c8, StringRes.N9, StringRes.Ka, StringRes.ba, StringRes.Z6 -> LayoutRes.Q0
                    StringRes.Q4, StringRes.b8, StringRes.p8 -> LayoutRes.S0
                    else -> LayoutRes.R0
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                when (viewType) {
                    LayoutRes.S0 -> TextHolder(parent)
                    LayoutRes.Q0 -> ValueHolder(parent)
                    LayoutRes.U0 -> SwitchHolder(parent)
                    else -> PlaceholderHolder(parent)
                }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val optionKey = optionKeys[position]
                if (holder is TextHolder) {
                    holder.textView?.text = getString(optionKey)
                } else if (holder is ValueHolder) {
                    holder.labelView?.text = getString(optionKey)
                    // I2 and Z6 already yield strings. Every other value row shows an Int
                    // converted with toString.
                    holder.valueView?.text = when (optionKey) {
                        StringRes.I2 -> setting("I2").value as String
                        StringRes.Ea -> (setting("Ea").value as Int).toString()
                        StringRes.x1 -> (setting("x1").value as Int).toString()
                        StringRes.Aa -> (setting("Aa").value as Int).toString()
                        StringRes.C7 -> (setting("C7").value as Int).toString()
                        StringRes.z1 -> (setting("z1").value as Int).toString()
                        StringRes.Ca -> (setting("Ca").value as Int).toString()
                        StringRes.t1 -> (setting("t1").value as Int).toString()
                        StringRes.s1 -> (setting("s1").value as Int).toString()
                        StringRes.C5 -> (setting("C5").value as Int).toString()
                        StringRes.c6 -> (setting("c6").value as Int).toString()
                        StringRes.c8 -> (setting("c8").value as Int).toString()
                        StringRes.N9 -> (setting("N9").value as Int).toString()
                        StringRes.Ka -> (setting("Ka").value as Int).toString()
                        StringRes.ba -> (setting("ba").value as Int).toString()
                        StringRes.Z6 -> setting("Z6").value as String
                        else -> ""
                    }
                } else if (holder is SwitchHolder) {
                    holder.labelView?.text = getString(optionKey)
                    // Only the E4 key can be checked. Any other switch row would always show off.
                    holder.switchView?.isChecked = optionKey == StringRes.E4 && setting("E4").value as Boolean
                }
            }
        }

        private inner class PlaceholderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.R0, parent, false))

        private inner class TextHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.S0, parent, false)) {
            val textView: TextView? = itemView.findViewById(ViewIds.u4)
        }

        private inner class SwitchHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.U0, parent, false)) {
            val labelView: TextView? = itemView.findViewById(ViewIds.u4)
            val switchView: SwitchCompat? = itemView.findViewById(ViewIds.v)

            init {
                itemView.setOnClickListener(::onSwitchClick)
            }

            private fun onSwitchClick(view: View) {
                val optionKey = optionKeys[bindingAdapterPosition]
                if (optionKey == StringRes.E4)
                    setting("E4").setValueAndSave(!(setting("E4").value as Boolean))
                // onBindViewHolder has no payload overload, so the "check" payload is ignored and
                // the whole row rebinds from printSettings. That rebind is what makes the switch
                // follow the value just toggled.
                adapter.notifyItemChanged(bindingAdapterPosition, "check")
            }
        }

        private inner class ValueHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.Q0, parent, false)) {
            val labelView: TextView? = itemView.findViewById(ViewIds.s2)
            val valueView: TextView? = itemView.findViewById(ViewIds.H3)

            init {
                itemView.setOnClickListener(::onValueRowClick)
            }

            private fun onValueRowClick(view: View) {
                val optionKey = optionKeys[bindingAdapterPosition]
                val builder = MaterialAlertDialogBuilder(context!!).setTitle(getString(optionKey)).setNegativeButton(StringRes.T1, null)
                if (optionKey == StringRes.Ea) {
                    showNumberDialog(builder, 15000, (setting("Ea").value as Int)) { value ->
                        setting("Ea").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.x1) {
                    showNumberDialog(builder, 15000, (setting("x1").value as Int)) { value ->
                        setting("x1").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.Aa) {
                    showNumberDialog(builder, 15000, (setting("Aa").value as Int)) { value ->
                        setting("Aa").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.C7) {
                    showNumberDialog(builder, 5000, (setting("C7").value as Int)) { value ->
                        setting("C7").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.z1) {
                    showNumberDialog(builder, 10000, (setting("z1").value as Int)) { value ->
                        setting("z1").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.Ca) {
                    showNumberDialog(builder, 10000, (setting("Ca").value as Int)) { value ->
                        setting("Ca").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.t1) {
                    showNumberDialog(builder, 180000, (setting("t1").value as Int)) { value ->
                        setting("t1").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.s1) {
                    showNumberDialog(builder, 15000, (setting("s1").value as Int)) { value ->
                        setting("s1").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.C5) {
                    showNumberDialog(builder, 5000, (setting("C5").value as Int)) { value ->
                        setting("C5").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.c6) {
                    showNumberDialog(builder, 15000, (setting("c6").value as Int)) { value ->
                        setting("c6").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.c8) {
                    showNumberDialog(builder, 15000, (setting("c8").value as Int)) { value ->
                        setting("c8").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.N9) {
                    showNumberDialog(builder, 15000, (setting("N9").value as Int)) { value ->
                        setting("N9").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.Ka) {
                    showNumberDialog(builder, 15000, (setting("Ka").value as Int)) { value ->
                        setting("Ka").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.ba) {
                    showNumberDialog(builder, 0, (setting("ba").value as Int)) { value ->
                        setting("ba").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.I2) {
                    showChoiceDialog(builder, setting("I2").options.map { it as String }.toTypedArray(), setting("I2").value as String) { value ->
                        setting("I2").setValueAndSave(value)
                    }
                } else if (optionKey == StringRes.Z6) {
                    showChoiceDialog(builder, setting("Z6").options.map { it as String }.toTypedArray(), setting("Z6").value as String) { value ->
                        setting("Z6").setValueAndSave(value)
                    }
                }
            }

            /**
             * hint only becomes the field's placeholder text. It does not bound what is entered:
             * 15000 shows as "15000" when the field is empty, and 0 for the ba row.
             */
            private fun showNumberDialog(builder: MaterialAlertDialogBuilder, hint: Int, value: Int, onEntered: (value: Int) -> Unit) {
                val dialogView = layoutInflater.inflate(LayoutRes.P0, null, false)
                val editText = dialogView.findViewById<EditText>(ViewIds.r0)
                // No signed flag is set, so the number keyboard offers no minus sign.
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                editText.hint = hint.toString()
                editText.setText(value.toString())
                // Puts the cursor after the prefilled value so typing appends to it.
                editText.setSelection(editText.text.length)
                builder.setView(dialogView).setPositiveButton(StringRes.H6) { _, _ ->
                    onNumberEntered(editText, onEntered)
                }
                val dialog = builder.create()
                // The keyboard mode is applied from the show listener, once the dialog window is
                // actually showing with the edit text in it.
                dialog.setOnShowListener { setKeyboardMode(dialog, editText) }
                dialog.show()
            }

            private fun onNumberEntered(editText: EditText, onEntered: (value: Int) -> Unit) {
                // toIntOrNull gives null for an empty field, for text that isn't a number and for
                // values past Int range, for example "3000000000". In those cases nothing is
                // stored, but the row still rebinds and shows the old value.
                val value = editText.text.toString().toIntOrNull()
                if (value != null)
                    onEntered.invoke(value)
                adapter.notifyItemChanged(bindingAdapterPosition)
            }

            private fun setKeyboardMode(dialog: AlertDialog, editText: EditText) {
                val insetsController = WindowInsetsControllerCompat(dialog.window!!, editText)
                insetsController.show(WindowInsetsCompat.Type.ime())
            }

            /**
             * indexOf returns -1 when the stored value is not among values, so no entry starts out
             * selected.
             */
            private fun showChoiceDialog(builder: MaterialAlertDialogBuilder, values: Array<String>, value: String, onSelected: (value: String) -> Unit) {
                builder.setSingleChoiceItems(values, values.indexOf(value), { di, i ->
                    onChoiceSelected(values, onSelected, di, i)
                }).show()
            }

            /**
             * The value is stored before the dialog is dismissed and the row rebinds. The rebind
             * therefore reads the new value.
             */
            private fun onChoiceSelected(values: Array<String>, onSelected: (value: String) -> Unit, di: DialogInterface, i: Int) {
                onSelected.invoke(values[i])
                di.dismiss()
                adapter.notifyItemChanged(bindingAdapterPosition)
            }
        }
    }

    class LibrariesFragment : Fragment(LayoutRes.V0) {
        private inner class LibraryItem(val title: String, val libraryId: String) {
            val sizeText: String

            /**
             * The value is divided by 1024 once, and again if still above 1024; the h0 string then
             * replaces g0. Example: 3670016 / 1024 = 3584.0, above 1024, so 3.50 with h0.
             */
            init {
                var r = StringRes.g0
                var size = libraryManager.size(libraryId).toDouble() / 1024
                if (size > 1024) {
                    r = StringRes.h0
                    size /= 1024
                }
                // Locale.US keeps the decimal separator a dot whatever the device locale.
                val sizeStr = String.format(Locale.US, "%.2f", size)
                sizeText = getString(r, sizeStr)
            }
        }

        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        private val libraryManager: LibraryManager
            get() = LibraryManager(requireContext())

        private val libraryListener: (String) -> Unit = { libId -> onLibraryChanged(libId) }

        /**
         * Built once on first read, so each sizeText reflects libraryManager at that moment.
         * LibraryItem reads libraryManager in its init, so this needs the fragment attached.
         */
        private val libraries: List<LibraryItem> by lazy {
            val list = ArrayList<LibraryItem>()
            if (!isSystemPrintService)
                list.add(LibraryItem(getString(StringRes.r8), "lib_k2render"))
            if (!isSystemPrintService)
                list.add(LibraryItem(getString(StringRes.B4), "lib_extra_fonts"))
            if (!isSystemPrintService)
                list.add(LibraryItem(getString(StringRes.a7), "lib_modpdfium"))
            if (DeviceAvailability.canUseAnyPrinterSource()) {
                list.add(LibraryItem("ESCPR", "drv_escpr"))
                list.add(LibraryItem("Gutenprint", "drv_gutenprint"))
                list.add(LibraryItem("HPLIP", "drv_hplip"))
                list.add(LibraryItem("Splix", "drv_splix"))
            }
            if (!isSystemPrintService && DeviceAvailability.canUsePrinterState()) {
                list.add(LibraryItem(getString(StringRes.z8), "lib_sane"))
            }
            list
        }

        private val adapter = object : RecyclerView.Adapter<LibraryHolder>() {
            override fun getItemCount(): Int = libraries.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LibraryHolder(parent)

            override fun onBindViewHolder(holder: LibraryHolder, position: Int) {
                val library = libraries[position]
                holder.nameView?.text = library.title
                // The first matching check wins. E comes before the v() check, and C is tested
                // only when both fail. A non-negative v() value is passed into the A5 format
                // string.
                holder.statusView?.text = when {
                    libraryManager.isInstalled(library.libraryId) -> getString(StringRes.z5)
                    libraryManager.progress(library.libraryId) >= 0 -> getString(StringRes.A5, libraryManager.progress(library.libraryId))
                    libraryManager.isDownloaded(library.libraryId) -> getString(StringRes.M2)
                    else -> library.sizeText
                }
                // Download shows unless E or C holds, and is enabled only while v() is negative.
                // Delete shows only when E holds, and is disabled while C also holds.
                holder.downloadButton?.visibility = if (!libraryManager.isInstalled(library.libraryId) &&
                        !libraryManager.isDownloaded(library.libraryId)) View.VISIBLE else View.GONE
                holder.downloadButton?.isEnabled = libraryManager.progress(library.libraryId) < 0
                holder.deleteButton?.visibility = if (libraryManager.isInstalled(library.libraryId)) View.VISIBLE else View.GONE
                holder.deleteButton?.isEnabled = libraryManager.isInstalled(library.libraryId) &&
                        !libraryManager.isDownloaded(library.libraryId)
                if (libraryManager.hasError(library.libraryId)) {
                    activity?.let { activity ->
                        activity.findViewById<View>(android.R.id.content)?.let { view ->
                            Snackbar.make(view, StringRes.i4, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        }

        private fun onLibraryChanged(libId: String) {
            val position = libraries.indexOfFirst { it.libraryId == libId }
            // The "status" payload is ignored in the same way, so the row rebinds in full and
            // re-reads every libraryManager state.
            adapter.notifyItemChanged(position, "status")
        }

        override fun onDestroyView() {
            libraryManager.removeListener(libraryListener)
            super.onDestroyView()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.a))
            val list = view.findViewById<RecyclerView>(ViewIds.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
            libraryManager.addListener(libraryListener)
            // Runs only on first creation, not when the fragment is restored from saved state.
            if (savedInstanceState == null) {
                libraryManager.refresh()
            }
        }

        private inner class LibraryHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.W0, parent, false)) {
            val nameView: TextView? = itemView.findViewById(ViewIds.C4)
            val statusView: TextView? = itemView.findViewById(ViewIds.u4)
            val downloadButton: ImageView? = itemView.findViewById(ViewIds.f1)
            val deleteButton: ImageView? = itemView.findViewById(ViewIds.N4)

            init {
                downloadButton?.setOnClickListener(::onDownloadClick)
                deleteButton?.setOnClickListener(::onDeleteClick)
            }

            private fun onDownloadClick(view: View) {
                libraryManager.install(libraries[bindingAdapterPosition].libraryId)
            }

            private fun onDeleteClick(view: View) {
                libraryManager.delete(libraries[bindingAdapterPosition].libraryId)
            }
        }
    }

    class SwitchSettingsFragment : Fragment(LayoutRes.T0) {
        private fun setting(key: String) = PrintHand.getSettingsManager().getSettingsByGroup("print_defaults").first { it.key == key }

        private val options by lazy {
            buildList<Int> {
                    add(StringRes.D5)
                    add(StringRes.c9)
                    // d9 is offered only when both checks hold.
                    if (DeviceAvailability.isNotRestricted()) {
                        add(StringRes.d9)
                    }
                }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.a))
            val list = view.findViewById<RecyclerView>(ViewIds.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
        }

        private val adapter = object : RecyclerView.Adapter<SwitchHolder>() {
            override fun getItemCount(): Int = options.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SwitchHolder(parent)

            override fun onBindViewHolder(holder: SwitchHolder, position: Int) {
                val option = options[position]
                holder.titleView?.text = getString(option)
                holder.switchView?.isChecked = when (option) {
                    StringRes.D5 -> setting("D5").value as Boolean
                    StringRes.c9 -> setting("c9").value as Boolean
                    StringRes.d9 -> setting("d9").value as Boolean
                    else -> throw RuntimeException()
                }
            }
        }

        private inner class SwitchHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.U0, parent, false)) {
            val titleView: TextView? = itemView.findViewById(ViewIds.u4)
            val switchView: SwitchCompat? = itemView.findViewById(ViewIds.v)

            init {
                itemView.setOnClickListener(::onRowClick)
            }

            /**
             * Each key flips its own driverRegistry value, then the row rebinds to show it.
             */
            private fun onRowClick(view: View) {
                val option = options[bindingAdapterPosition]
                when (option) {
                    StringRes.D5 -> setting("D5").setValueAndSave(!(setting("D5").value as Boolean))
                    StringRes.c9 -> setting("c9").setValueAndSave(!(setting("c9").value as Boolean))
                    StringRes.d9 -> setting("d9").setValueAndSave(!(setting("d9").value as Boolean))
                }
                adapter.notifyItemChanged(bindingAdapterPosition, "check")
            }
        }
    }

    class PrintersFragment : Fragment(LayoutRes.Z0) {
        private val printerManager: PrintersManager
            get() = PrintHand.printersManager

        private var printersList: RecyclerView? = null
        private var emptyView: View? = null

        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        private val adapter = object : RecyclerView.Adapter<PrinterHolder>() {
            val printers = ArrayList<Printer2>()

            override fun getItemCount() = printers.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PrinterHolder(parent)

            override fun onBindViewHolder(holder: PrinterHolder, position: Int) {
                val printer = printers[position]
                holder.printer = printer
                holder.setText(printer.name, printer.description)
                holder.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.icon_printer2))
                // The default printer is matched with equals against each bound item.
                holder.setDefaultIndicator(printerManager.currentPrinter == printer)
            }

        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(IntegerRes.a))
            printersList = view.findViewById<RecyclerView>(ViewIds.v1)
            ViewCompat.setOnApplyWindowInsetsListener(printersList!!, BaseActivity.ListInsetsListener())
            printersList?.layoutManager = layoutManager
            printersList?.adapter = adapter
            // The empty view, and the add button inside it, may be missing from the layout. Both
            // are optional here.
            emptyView = view.findViewById<View?>(ViewIds.v0).apply {
                this?.findViewById<Button>(ViewIds.d)?.setOnClickListener(::onAddClick)
            }
            refreshPrinters()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setHasOptionsMenu(true)
        }

        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            inflater.inflate(MenuRes.v, menu)
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            if (item.itemId == ViewIds.d) {
                openPrinterAdd()
                return true
            }
            return super.onOptionsItemSelected(item)
        }

        override fun onResume() {
            super.onResume()
            refreshPrinters()
        }

        private fun onAddClick(view: View) {
            openPrinterAdd()
        }

        private fun openPrinterAdd() {
            startActivity(Intent(requireActivity(), ActivityPrinter::class.java))
        }

        private fun refreshPrinters() {
            // The adapter's list is replaced wholesale, never edited in place.
            adapter.printers.clear()
            adapter.printers.addAll(printerManager.recentPrinters)
            adapter.notifyDataSetChanged()
            // The empty view and the list are shown one at a time, depending on whether any
            // printers were loaded.
            emptyView?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            printersList?.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
        }

        private inner class PrinterHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.a1, parent, false)) {
            /**
             * printer is set again on every bind, so the handlers act on whatever printer the row
             * currently shows. It stays null until the first bind, which is why each handler
             * checks it.
             */
            var printer: Printer2? = null
            val nameView: TextView? = itemView.findViewById(ViewIds.C4)
            val detailView: TextView? = itemView.findViewById(ViewIds.S)
            val iconView: ImageView? = itemView.findViewById(ViewIds.G4)
            val defaultIndicator: ImageView? = itemView.findViewById(ViewIds.v)

            init {
                itemView.setOnClickListener(::onOpenClick)
                // Unlike the nullable fields above, these two views are required. If the layout
                // lacks them, holder creation fails with a NullPointerException.
                itemView.findViewById<ImageView>(ViewIds.P).setOnClickListener(::onRemoveClick)
                itemView.findViewById<ImageView>(ViewIds.R0).setOnClickListener(::onSetDefaultClick)
            }

            fun setText(name: CharSequence?, detail: CharSequence?) {
                nameView?.text = name ?: ""
                detailView?.text = detail ?: ""
            }

            fun setIcon(icon: Drawable?) {
                iconView?.setImageDrawable(icon)
            }

            fun setDefaultIndicator(isDefault: Boolean) {
                defaultIndicator?.visibility = if (isDefault) View.VISIBLE else View.GONE
            }

            private fun onOpenClick(view: View) {
                val p = printer
                if (p != null) {
                    val intent = Intent(this@PrintersFragment.context, ActivityOptions::class.java)
                    this@PrintersFragment.startActivity(intent.putExtra("printer", p.id))
                }
            }

            private fun onRemoveClick(view: View) {
                val p = printer
                if (p != null) {
                    MaterialAlertDialogBuilder(context!!)
                        .setTitle(StringRes.K2)
                        .setMessage(StringRes.p2)
                        .setPositiveButton(StringRes.H6) { _, _ ->
                            printerManager.removeRecentPrinter(p)
                            refreshPrinters()
                        }
                        .setNegativeButton(StringRes.T1, null)
                        .show()
                }
            }

            private fun onSetDefaultClick(view: View) {
                val p = printer
                if (p != null) {
                    // A full refresh follows so the previous default's indicator is cleared too,
                    // not just the tapped row.
                    printerManager.selectPrinter(p, true, object : PrintCallback {
                        override fun onStart() {}
                        override fun onProgress(progress: Int) {}
                        override fun onFinish(result: Result) { activity?.runOnUiThread { refreshPrinters() } }
                    })
                }
            }

        }
    }

    companion object Launcher {
        @JvmStatic
        fun launch(activity: Activity, isSystemPrintService: Boolean) {
            activity.startActivity(
                Intent(activity, SettingsActivity::class.java).putExtra("is_system_print_service", isSystemPrintService)
            )
        }
    }
}
