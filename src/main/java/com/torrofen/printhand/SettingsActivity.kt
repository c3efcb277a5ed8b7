/*
 * Shows a settings screen that swaps one fragment at a time into a single container. A grid of
 * categories opens each detail fragment on the back stack, and the title follows: it is set when a
 * fragment opens and reset when the stack empties. The "is_system_print_service" flag passes from
 * the launching intent into the activity, then into every fragment's arguments, where it decides
 * which rows get built. Each detail fragment builds its row list lazily once and hands it to a
 * RecyclerView adapter in a grid. Clicks read or write the shared settings manager, library
 * manager or printers manager, then rebind the changed row.
 */
package com.torrofen.printhand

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

/**
 * The activity keeps only the title and the fragment container. Rows and their state live in the
 * nested fragments.
 */
class SettingsActivity : BaseActivity() {
    /**
     * Read once, on first use. A missing intent and a missing extra both give false, because only
     * an explicit true compares equal to true.
     */
    private val isSystemPrintService by lazy {
        intent?.getBooleanExtra("is_system_print_service", false) == true
    }

    /**
     * A pushed detail fragment is popped first. The default Up handling runs only when nothing
     * could be popped, which means the category grid is showing.
     */
    override fun onSupportNavigateUp(): Boolean {
        return supportFragmentManager.popBackStackImmediate() || super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_k0)
        // The toolbar gets the shared insets listener before it becomes the action bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.E4), BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(findViewById(R.id.E4))
        setupActionBar()
        // openFragment sets each detail title. When the last detail fragment is popped, this
        // listener puts back S8, the title of the category screen.
        supportFragmentManager.addOnBackStackChangedListener { if (supportFragmentManager.backStackEntryCount == 0) { setTitle(R.string.S8) } }
        // The category fragment is added only on a fresh start. On recreation the fragment manager
        // restores the fragments and the back stack itself. The category fragment is never on the
        // back stack, so a count of zero means it is showing.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.I, CategoryFragment().apply { arguments = bundleOf("is_system_print_service" to isSystemPrintService) }).commit()
        } else {
            // The title cannot be derived from the restored fragment, so onSaveInstanceState
            // stores it and it is read back here.
            setTitle(savedInstanceState.getCharSequence("title"))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence("title", title)
    }

    /**
     * Replacing by class lets the fragment manager create the fragment with the flag bundle as its
     * arguments. addToBackStack lets Up and Back return to the category grid. The title is set
     * right away, while the commit itself runs later.
     */
    fun openFragment(fragmentClass: Class<out Fragment>, titleRes: Int) {
        supportFragmentManager.beginTransaction().replace(R.id.I, fragmentClass, bundleOf("is_system_print_service" to isSystemPrintService)).addToBackStack(null).commit()
        setTitle(titleRes)
    }

    /**
     * Every click calls openFragment on the host, so this fragment must be hosted by
     * SettingsActivity for the cast to succeed.
     */
    class CategoryFragment : Fragment(R.layout.settings_list) {
        /**
         * requireArguments throws when no arguments were set. Both ways this fragment is created
         * here supply them.
         */
        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        /**
         * Built once, in display order. Printers and the last two entries are always present. The
         * others depend on the edition's checks and on the system print service flag.
         */
        private val categories by lazy {
            // The list is built on the first getItemCount call. By then the arguments and the
            // availability checks can be read.
            mutableListOf<CategoryItem>().apply {
                add(CategoryItem(R.string.d6, R.drawable.icon_printer2, PrintersFragment::class.java))
                if (!isSystemPrintService && DeviceAvailability.isDefaultEnabled())
                    add(CategoryItem(R.string.h6, R.drawable.icon_settings_advanced, AdvancedSettingsFragment::class.java))
                if (DeviceAvailability.canPrintOnLimitedDevices())
                    add(CategoryItem(R.string.U5, R.drawable.icon_settings_libs, LibrariesFragment::class.java))
                if (!isSystemPrintService && DeviceAvailability.isNotRestricted())
                    add(CategoryItem(R.string.Q2, R.drawable.icon_settings_dialogs, SwitchSettingsFragment::class.java))
                add(CategoryItem(R.string.y0, R.drawable.icon_settings_printer, PrintDefaultsFragment::class.java))
                add(CategoryItem(R.string.r0, R.drawable.icon_settings_menu, MainSettingsFragment::class.java))
            }
        }

        private val adapter = object : RecyclerView.Adapter<CategoryHolder>() {
            override fun getItemCount(): Int = categories.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CategoryHolder(parent)

            override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
                val category = categories[position]
                holder.titleView?.setText(category.titleRes)
                // Each bind loads the icon drawable again through AppCompatResources.
                holder.iconView?.setImageDrawable(AppCompatResources.getDrawable(context!!, category.iconRes))
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The column count comes from the settings_columns integer resource, so it can differ
            // between configurations.
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.settings_columns))
            val list = view.findViewById<RecyclerView>(R.id.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
        }

        /**
         * Pairs a row's title and icon with the fragment class that a click opens.
         */
        private inner class CategoryItem(val titleRes: Int, val iconRes: Int, val fragmentClass: Class<out Fragment>)

        private inner class CategoryHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_y0, parent, false)) {
            val titleView: TextView? = itemView.findViewById(R.id.C4)
            val iconView: ImageView? = itemView.findViewById(R.id.R0)

            init {
                // The listener is attached once per holder. The item is looked up through
                // bindingAdapterPosition at click time, so a recycled holder opens whatever it
                // currently shows.
                itemView.setOnClickListener(::onCategoryClick)
            }

            private fun onCategoryClick(view: View) {
                val item = categories[bindingAdapterPosition]
                (activity as SettingsActivity).openFragment(item.fragmentClass, item.titleRes)
            }
        }
    }

    /**
     * Lists information and link rows. The premium row's subtitle follows the billing state while
     * the fragment is resumed.
     */
    class MainSettingsFragment : Fragment(R.layout.settings_list) {
        /**
         * The getter runs on every access. It casts the application context to PrintHand and
         * returns its billingManager.
         */
        private val printerInfo
            get() = (context?.applicationContext as PrintHand).billingManager()

        /**
         * Kept in a field so that addListener and removeListener receive the same function object.
         */
        private val premiumListener: (Boolean) -> Unit = { premium -> updatePremiumLabel(premium) }

        /**
         * A single lazy instance is shared by the items list and updatePremiumLabel. SettingsItem
         * is not a data class, so items.indexOf finds this exact object. A click opens the
         * purchase screen only when isPremium is false and does nothing otherwise.
         */
        private val premiumItem by lazy {
            SettingsItem(getString(R.string.q7), "") {
                if (!printerInfo.isPremium()) {
                    PurchaseActivity.start(requireActivity(), "settings")
                }
            }
        }

        // Null entries are shown as dividers.
        private val items by lazy {
            mutableListOf<SettingsItem?>().apply {
                // This row has no action, so a click on it does nothing.
                add(SettingsItem(getString(R.string.F0), "printer2goFreemiumGoogleRetail"))
                add(SettingsItem(getString(R.string.ka), "13.9.3") {})
                add(premiumItem)
                // The ID is copied to the clipboard only when isNotRestricted holds. The toast
                // shows in both cases.
                add(SettingsItem(getString(R.string.O2), PrintHand.getDeviceID()) {
                    if (DeviceAvailability.isNotRestricted())
                        context?.let { ContextCompat.getSystemService(it, ClipboardManager::class.java) }?.setPrimaryClip(ClipData.newPlainText(getString(R.string.O2), PrintHand.getDeviceID()))
                    Toast.makeText(context?.applicationContext, getString(R.string.P2), Toast.LENGTH_SHORT).show()
                })
                // Link rows exist only when branding is not hidden. This row shows the link text
                // itself as its subtitle.
                if (!PrintHand.brandingHidden) {
                    add(SettingsItem(getString(R.string.sa), getString(R.string.ua)) {
                        activity?.let { UriOpener.open(it, Uri.parse(getString(R.string.ua))) }
                    })
                }
                // Divider between the information rows and the action rows.
                add(null)
                add(SettingsItem(getString(R.string.s9), "") {
                    DriversActivity.start(requireContext())
                })
                // The feedback row depends on a separate vendor check from the branding flag.
                if (!VendorChecks.isFeedbackFreeBrand()) {
                    add(SettingsItem(getString(R.string.P8), "") {
                        activity?.let { BaseActivity.reportProblem(it, "") }
                    })
                }
                if (!PrintHand.brandingHidden) {
                    // This divider sits inside the branding block, so no divider is left dangling
                    // at the end when branding is hidden.
                    add(null)
                    add(SettingsItem(getString(R.string.u9), "") {
                        activity?.let { UriOpener.open(it, Uri.parse(getString(R.string.ya))) }
                    })
                    add(SettingsItem(getString(R.string.U7), "") {
                        activity?.let { UriOpener.open(it, Uri.parse(getString(R.string.wa))) }
                    })
                    if (!VendorChecks.isHelpFreeBrand()) {
                        add(SettingsItem(getString(R.string.q9), "") {
                            activity?.let { UriOpener.open(it, Uri.parse(getString(R.string.xa))) }
                        })
                    }
                }
            }
        }

        private val adapter = object : RecyclerView.Adapter<ItemViewHolder>() {
            override fun getItemCount(): Int = items.size

            // The view type is the layout id itself, which onCreateViewHolder passes straight to
            // inflate.
            override fun getItemViewType(position: Int): Int =
                if (items[position] != null) {
                    R.layout.settings_m0
                } else {
                    R.layout.settings_divider
                }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(parent, viewType)

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                val item = items[position]
                // Divider rows bind empty strings. If a layout lacks these views, the nullable
                // references skip the call. An empty subtitle hides its view, as with the premium
                // row before onResume fills it in.
                holder.titleView?.text = item?.title ?: ""
                holder.subtitleView?.text = item?.subtitle ?: ""
                holder.subtitleView?.visibility = if (item?.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }

        /**
         * Stops billing updates once the fragment leaves the foreground. This mirrors the
         * registration in onResume.
         */
        override fun onPause() {
            super.onPause()
            printerInfo.removeListener(premiumListener)
        }

        override fun onResume() {
            super.onResume()
            // The current state is pushed first, so the label is right even if no change event
            // ever arrives. Only then does the listener subscribe.
            premiumListener(printerInfo.isPremium())
            printerInfo.addListener(premiumListener)
        }

        /**
         * Picks La when premium and y6 otherwise, then rebinds only the premium row.
         */
        private fun updatePremiumLabel(premium: Boolean) {
            premiumItem.subtitle = getString(if (premium) {
                R.string.La
            } else {
                R.string.y6
            })
            adapter.notifyItemChanged(items.indexOf(premiumItem))
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.settings_columns))
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                // Null divider rows span the width layoutManager.spanCount reports. Setting rows take
                // one column each.
                override fun getSpanSize(position: Int) = if (items[position] != null) 1 else layoutManager.spanCount })
            val list = view.findViewById<RecyclerView>(R.id.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
        }

        /**
         * Dividers and setting rows share this holder. In the divider layout both findViewById
         * calls can return null, which is why the fields are nullable.
         */
        private inner class ItemViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {
            val titleView: TextView? = itemView.findViewById(R.id.s2)
            val subtitleView: TextView? = itemView.findViewById(R.id.H3)

            init {
                itemView.setOnClickListener(::onItemClick)
            }

            /**
             * A divider row has a null item, so clicking it does nothing.
             */
            private fun onItemClick(view: View) {
                val item = items[bindingAdapterPosition]
                item?.action?.invoke()
            }
        }

        /**
         * subtitle is a var so updatePremiumLabel can replace it. A null action makes the row
         * inert.
         */
        private inner class SettingsItem(val title: String, var subtitle: String = "", val action: (() -> Unit)? = null)
    }

    /**
     * Rows are keyed by string resource id. Each key maps to a row layout and to an entry in the
     * "print_defaults" settings group whose string key matches the resource name, for example
     * R.string.Ea and "Ea".
     */
    class PrintDefaultsFragment : Fragment(R.layout.settings_list) {
        /**
         * Read again on every access, never cached.
         */
        private val printSettings: ISettingsManager
            get() = PrintHand.getSettingsManager()

        /**
         * A linear search on every call. first throws NoSuchElementException when the group has no
         * entry with that key.
         */
        private fun setting(key: String) = printSettings.getSettingsByGroup("print_defaults").first { it.key == key }

        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        // 0 marks a divider row between groups.
        private val optionKeys by lazy {
            // String resource ids double as row keys. 0 marks a divider because it can never be a
            // valid resource id. A divider is added only when an earlier group added rows, so the
            // list never starts with one. Example: isEnabledBaseline() false,
            // canPrintOnStandardDevices() true, not the system service: b8…ba, 0, p8, Z6, E4.
            buildList<Int> {
                    if (DeviceAvailability.isEnabledBaseline()) {
                        add(R.string.Q4)
                        // For the system service I2 is left out, so the first group then has seven
                        // rows instead of eight.
                        if (!isSystemPrintService)
                            add(R.string.I2)
                        add(R.string.Ea)
                        add(R.string.x1)
                        add(R.string.Aa)
                        add(R.string.C7)
                        add(R.string.z1)
                        add(R.string.Ca)
                    }
                    if (DeviceAvailability.canPrintOnStandardDevices()) {
                        if (isNotEmpty())
                            add(0)
                        add(R.string.b8)
                        add(R.string.t1)
                        add(R.string.s1)
                        add(R.string.C5)
                        add(R.string.c6)
                        add(R.string.c8)
                        add(R.string.N9)
                        add(R.string.Ka)
                        add(R.string.ba)
                    }
                    // With the system service and both availability checks false, the list is
                    // empty and the screen shows no rows.
                    if (!isSystemPrintService) {
                        if (isNotEmpty())
                            add(0)
                        add(R.string.p8)
                        add(R.string.Z6)
                        add(R.string.E4)
                    }
                }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.settings_columns))
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                // Span sizes go through adapter.getItemViewType, so they follow the same
                // key-to-layout mapping as the rows.
                override fun getSpanSize(position: Int) =
                    when (adapter.getItemViewType(position)) {
                        // Header and placeholder rows take the width layoutManager.spanCount
                        // reports. Value and switch rows take one column.
                        R.layout.settings_s0, R.layout.settings_divider -> layoutManager.spanCount
                        else -> 1
                    }
            })
            val list = view.findViewById<RecyclerView>(R.id.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
        }

        private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int = optionKeys.size

            // Any key not listed here, including the divider key 0, falls to the divider layout. A
            // new key that is not added to one of these branches would therefore show as a blank
            // divider.
            override fun getItemViewType(position: Int): Int {
                val optionKey = optionKeys[position]
                return when (optionKey) {
                    R.string.E4 -> R.layout.settings_u0
                    R.string.I2, R.string.Ea, R.string.x1, R.string.Aa, R.string.C7, R.string.z1, R.string.Ca, R.string.t1, R.string.s1, R.string.C5,
                    R.string.c6, R.string.c8, R.string.N9, R.string.Ka, R.string.ba, R.string.Z6 -> R.layout.settings_q0
                    R.string.Q4, R.string.b8, R.string.p8 -> R.layout.settings_s0
                    else -> R.layout.settings_divider
                }
            }

            // The else branch covers the divider layout with a holder that binds nothing.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                when (viewType) {
                    R.layout.settings_s0 -> TextHolder(parent)
                    R.layout.settings_q0 -> ValueHolder(parent)
                    R.layout.settings_u0 -> SwitchHolder(parent)
                    else -> PlaceholderHolder(parent)
                }

            // Binding depends on the holder class. The casts assume each stored value's type: Int
            // for the numeric keys, String for I2 and Z6, Boolean for E4. Any other type throws
            // ClassCastException.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val optionKey = optionKeys[position]
                if (holder is TextHolder) {
                    holder.textView?.text = getString(optionKey)
                } else if (holder is ValueHolder) {
                    holder.labelView?.text = getString(optionKey)
                    holder.valueView?.text = when (optionKey) {
                        R.string.I2 -> setting("I2").value as String
                        R.string.Ea -> (setting("Ea").value as Int).toString()
                        R.string.x1 -> (setting("x1").value as Int).toString()
                        R.string.Aa -> (setting("Aa").value as Int).toString()
                        R.string.C7 -> (setting("C7").value as Int).toString()
                        R.string.z1 -> (setting("z1").value as Int).toString()
                        R.string.Ca -> (setting("Ca").value as Int).toString()
                        R.string.t1 -> (setting("t1").value as Int).toString()
                        R.string.s1 -> (setting("s1").value as Int).toString()
                        R.string.C5 -> (setting("C5").value as Int).toString()
                        R.string.c6 -> (setting("c6").value as Int).toString()
                        R.string.c8 -> (setting("c8").value as Int).toString()
                        R.string.N9 -> (setting("N9").value as Int).toString()
                        R.string.Ka -> (setting("Ka").value as Int).toString()
                        R.string.ba -> (setting("ba").value as Int).toString()
                        R.string.Z6 -> setting("Z6").value as String
                        else -> ""
                    }
                } else if (holder is SwitchHolder) {
                    holder.labelView?.text = getString(optionKey)
                    // The switch is checked only for E4, the one key mapped to the switch layout.
                    holder.switchView?.isChecked = optionKey == R.string.E4 && setting("E4").value as Boolean
                }
            }
        }

        private inner class PlaceholderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_divider, parent, false))

        /**
         * Group header rows show only the group title.
         */
        private inner class TextHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_s0, parent, false)) {
            val textView: TextView? = itemView.findViewById(R.id.u4)
        }

        private inner class SwitchHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_u0, parent, false)) {
            val labelView: TextView? = itemView.findViewById(R.id.u4)
            val switchView: SwitchCompat? = itemView.findViewById(R.id.v)

            init {
                itemView.setOnClickListener(::onSwitchClick)
            }

            /**
             * A click anywhere on the row flips E4 by saving the negation of its stored value. The
             * "check" payload reaches the plain onBindViewHolder, because the adapter does not
             * override the payload overload.
             */
            private fun onSwitchClick(view: View) {
                val optionKey = optionKeys[bindingAdapterPosition]
                if (optionKey == R.string.E4)
                    setting("E4").setValueAndSave(!(setting("E4").value as Boolean))
                adapter.notifyItemChanged(bindingAdapterPosition, "check")
            }
        }

        private inner class ValueHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_q0, parent, false)) {
            val labelView: TextView? = itemView.findViewById(R.id.s2)
            val valueView: TextView? = itemView.findViewById(R.id.H3)

            init {
                itemView.setOnClickListener(::onValueRowClick)
            }

            /**
             * Every dialog gets the row's label as its title and a T1 button that only closes it.
             * Number keys pass a fixed hint per key, for example 180000 for t1 and 0 for ba. The
             * field starts filled with the current value, so the hint shows only after it is
             * cleared.
             */
            private fun onValueRowClick(view: View) {
                val optionKey = optionKeys[bindingAdapterPosition]
                val builder = MaterialAlertDialogBuilder(context!!).setTitle(getString(optionKey)).setNegativeButton(R.string.T1, null)
                if (optionKey == R.string.Ea) {
                    showNumberDialog(builder, 15000, (setting("Ea").value as Int)) { value ->
                        setting("Ea").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.x1) {
                    showNumberDialog(builder, 15000, (setting("x1").value as Int)) { value ->
                        setting("x1").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.Aa) {
                    showNumberDialog(builder, 15000, (setting("Aa").value as Int)) { value ->
                        setting("Aa").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.C7) {
                    showNumberDialog(builder, 5000, (setting("C7").value as Int)) { value ->
                        setting("C7").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.z1) {
                    showNumberDialog(builder, 10000, (setting("z1").value as Int)) { value ->
                        setting("z1").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.Ca) {
                    showNumberDialog(builder, 10000, (setting("Ca").value as Int)) { value ->
                        setting("Ca").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.t1) {
                    showNumberDialog(builder, 180000, (setting("t1").value as Int)) { value ->
                        setting("t1").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.s1) {
                    showNumberDialog(builder, 15000, (setting("s1").value as Int)) { value ->
                        setting("s1").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.C5) {
                    showNumberDialog(builder, 5000, (setting("C5").value as Int)) { value ->
                        setting("C5").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.c6) {
                    showNumberDialog(builder, 15000, (setting("c6").value as Int)) { value ->
                        setting("c6").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.c8) {
                    showNumberDialog(builder, 15000, (setting("c8").value as Int)) { value ->
                        setting("c8").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.N9) {
                    showNumberDialog(builder, 15000, (setting("N9").value as Int)) { value ->
                        setting("N9").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.Ka) {
                    showNumberDialog(builder, 15000, (setting("Ka").value as Int)) { value ->
                        setting("Ka").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.ba) {
                    showNumberDialog(builder, 0, (setting("ba").value as Int)) { value ->
                        setting("ba").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.I2) {
                    // Choice options are cast to String. If the stored value is not among them,
                    // indexOf gives -1 and no item starts checked.
                    showChoiceDialog(builder, setting("I2").options.map { it as String }.toTypedArray(), setting("I2").value as String) { value ->
                        setting("I2").setValueAndSave(value)
                    }
                } else if (optionKey == R.string.Z6) {
                    showChoiceDialog(builder, setting("Z6").options.map { it as String }.toTypedArray(), setting("Z6").value as String) { value ->
                        setting("Z6").setValueAndSave(value)
                    }
                }
            }

            /**
             * Shows a number field filled with the current value, with the cursor at the end.
             * Pressing H6 sends the text to onNumberEntered, and the keyboard opens once the
             * dialog is shown.
             */
            private fun showNumberDialog(builder: MaterialAlertDialogBuilder, hint: Int, value: Int, onEntered: (value: Int) -> Unit) {
                val dialogView = layoutInflater.inflate(R.layout.settings_p0, null, false)
                val editText = dialogView.findViewById<EditText>(R.id.r0)
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                editText.hint = hint.toString()
                editText.setText(value.toString())
                editText.setSelection(editText.text.length)
                builder.setView(dialogView).setPositiveButton(R.string.H6) { _, _ ->
                    onNumberEntered(editText, onEntered)
                }
                val dialog = builder.create()
                dialog.setOnShowListener { setKeyboardMode(dialog, editText) }
                dialog.show()
            }

            /**
             * toIntOrNull returns null for empty text or for a number beyond Int range, such as
             * "99999999999". In that case nothing is saved, and the rebind shows the stored value
             * again. Any integer that parses is saved without a bound check here.
             */
            private fun onNumberEntered(editText: EditText, onEntered: (value: Int) -> Unit) {
                val value = editText.text.toString().toIntOrNull()
                if (value != null)
                    onEntered.invoke(value)
                // bindingAdapterPosition is read when the button is pressed, so the rebind targets
                // the holder's current position.
                adapter.notifyItemChanged(bindingAdapterPosition)
            }

            /**
             * Asks the dialog window's insets controller to show the input method for the edit
             * text. It is called from the show listener, once the dialog is on screen.
             */
            private fun setKeyboardMode(dialog: AlertDialog, editText: EditText) {
                val insetsController = WindowInsetsControllerCompat(dialog.window!!, editText)
                insetsController.show(WindowInsetsCompat.Type.ime())
            }

            /**
             * The builder already carries the title and the cancel button. Choosing an item saves
             * it at once, without any confirm button.
             */
            private fun showChoiceDialog(builder: MaterialAlertDialogBuilder, values: Array<String>, value: String, onSelected: (value: String) -> Unit) {
                builder.setSingleChoiceItems(values, values.indexOf(value), { di, i ->
                    onChoiceSelected(values, onSelected, di, i)
                }).show()
            }

            /**
             * Saves the chosen string, closes the dialog, then rebinds the row so it shows the new
             * value.
             */
            private fun onChoiceSelected(values: Array<String>, onSelected: (value: String) -> Unit, di: DialogInterface, i: Int) {
                onSelected.invoke(values[i])
                di.dismiss()
                adapter.notifyItemChanged(bindingAdapterPosition)
            }
        }
    }

    /**
     * Lists optional libraries and drivers with a status and install and delete buttons. The
     * library manager reports changes through a listener, which rebinds the matching row.
     */
    class LibrariesFragment : Fragment(R.layout.settings_list) {
        private inner class LibraryItem(val title: String, val libraryId: String) {
            val sizeText: String

            /**
             * libraryManager.size is divided by 1024 once. If the result is still above 1024 it is
             * divided again and shown with h0 instead of g0. Examples: 512000 gives "500.00" with
             * g0, and 3145728 gives "3.00" with h0. Exactly 1048576 gives 1024, which is not above
             * 1024, so it stays "1024.00" with g0. Locale.US keeps the decimal point a dot.
             */
            init {
                var r = R.string.g0
                var size = libraryManager.size(libraryId).toDouble() / 1024
                if (size > 1024) {
                    r = R.string.h0
                    size /= 1024
                }
                val sizeStr = String.format(Locale.US, "%.2f", size)
                sizeText = getString(r, sizeStr)
            }
        }

        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        /**
         * Each access builds a new LibraryManager from the current context. requireContext throws
         * while the fragment is detached.
         */
        private val libraryManager: LibraryManager
            get() = LibraryManager(requireContext())

        /**
         * Kept in a field so that addListener and removeListener receive the same function object.
         */
        private val libraryListener: (String) -> Unit = { libId -> onLibraryChanged(libId) }

        /**
         * The three libraries appear only outside the system service. The four drivers need
         * canUseAnyPrinterSource, and lib_sane needs both conditions. The order is fixed, and
         * onLibraryChanged finds rows by libraryId in this list.
         */
        private val libraries: List<LibraryItem> by lazy {
            val list = ArrayList<LibraryItem>()
            if (!isSystemPrintService)
                list.add(LibraryItem(getString(R.string.r8), "lib_k2render"))
            if (!isSystemPrintService)
                list.add(LibraryItem(getString(R.string.B4), "lib_extra_fonts"))
            if (!isSystemPrintService)
                list.add(LibraryItem(getString(R.string.a7), "lib_modpdfium"))
            if (DeviceAvailability.canUseAnyPrinterSource()) {
                list.add(LibraryItem("ESCPR", "drv_escpr"))
                list.add(LibraryItem("Gutenprint", "drv_gutenprint"))
                list.add(LibraryItem("HPLIP", "drv_hplip"))
                list.add(LibraryItem("Splix", "drv_splix"))
            }
            if (!isSystemPrintService && DeviceAvailability.canUsePrinterState()) {
                list.add(LibraryItem(getString(R.string.z8), "lib_sane"))
            }
            list
        }

        private val adapter = object : RecyclerView.Adapter<LibraryHolder>() {
            override fun getItemCount(): Int = libraries.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LibraryHolder(parent)

            override fun onBindViewHolder(holder: LibraryHolder, position: Int) {
                val library = libraries[position]
                holder.nameView?.text = library.title
                // The first matching check wins. isInstalled comes before the progress check, and
                // isDownloaded is tested only when both fail. A non-negative progress value is
                // passed into the A5 format string.
                holder.statusView?.text = when {
                    libraryManager.isInstalled(library.libraryId) -> getString(R.string.z5)
                    libraryManager.progress(library.libraryId) >= 0 -> getString(R.string.A5, libraryManager.progress(library.libraryId))
                    libraryManager.isDownloaded(library.libraryId) -> getString(R.string.M2)
                    else -> library.sizeText
                }
                // Download shows unless isInstalled or isDownloaded holds, and is enabled only
                // while progress is negative. Delete shows only when isInstalled holds, and is
                // disabled while isDownloaded also holds.
                holder.downloadButton?.visibility = if (!libraryManager.isInstalled(library.libraryId) &&
                        !libraryManager.isDownloaded(library.libraryId)) View.VISIBLE else View.GONE
                holder.downloadButton?.isEnabled = libraryManager.progress(library.libraryId) < 0
                holder.deleteButton?.visibility = if (libraryManager.isInstalled(library.libraryId)) View.VISIBLE else View.GONE
                holder.deleteButton?.isEnabled = libraryManager.isInstalled(library.libraryId) &&
                        !libraryManager.isDownloaded(library.libraryId)
                // The snackbar is shown on every bind while hasError holds, so each rebind of that
                // row shows it again.
                if (libraryManager.hasError(library.libraryId)) {
                    activity?.let { activity ->
                        activity.findViewById<View>(android.R.id.content)?.let { view ->
                            Snackbar.make(view, R.string.i4, Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        }

        /**
         * Maps a library id to its row and rebinds it. The "status" payload ends in the full
         * onBindViewHolder, since no payload overload exists.
         */
        private fun onLibraryChanged(libId: String) {
            val position = libraries.indexOfFirst { it.libraryId == libId }
            adapter.notifyItemChanged(position, "status")
        }

        /**
         * Removes the listener that onViewCreated added, before the view goes away.
         */
        override fun onDestroyView() {
            libraryManager.removeListener(libraryListener)
            super.onDestroyView()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.settings_columns))
            val list = view.findViewById<RecyclerView>(R.id.v1)
            ViewCompat.setOnApplyWindowInsetsListener(list, BaseActivity.ListInsetsListener())
            list.layoutManager = layoutManager
            list.adapter = adapter
            // The listener is registered before refresh so that changes started by refresh are
            // heard. Refresh runs only on first creation, not when state is restored.
            libraryManager.addListener(libraryListener)
            if (savedInstanceState == null) {
                libraryManager.refresh()
            }
        }

        private inner class LibraryHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_w0, parent, false)) {
            val nameView: TextView? = itemView.findViewById(R.id.C4)
            val statusView: TextView? = itemView.findViewById(R.id.u4)
            val downloadButton: ImageView? = itemView.findViewById(R.id.f1)
            val deleteButton: ImageView? = itemView.findViewById(R.id.N4)

            init {
                // Only the two buttons are clickable, not the row itself. Each resolves its
                // library by the holder's current position.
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

    /**
     * Lists on/off options backed by the "print_defaults" group. D5 and c9 always appear, and d9
     * appears only when isNotRestricted holds. A row click flips the stored value.
     */
    class SwitchSettingsFragment : Fragment(R.layout.settings_list) {
        private fun setting(key: String) = PrintHand.getSettingsManager().getSettingsByGroup("print_defaults").first { it.key == key }

        private val options by lazy {
            buildList<Int> {
                    add(R.string.D5)
                    add(R.string.c9)
                    if (DeviceAvailability.isNotRestricted()) {
                        add(R.string.d9)
                    }
                }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.settings_columns))
            val list = view.findViewById<RecyclerView>(R.id.v1)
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
                    R.string.D5 -> setting("D5").value as Boolean
                    R.string.c9 -> setting("c9").value as Boolean
                    R.string.d9 -> setting("d9").value as Boolean
                    else -> throw RuntimeException()
                }
            }
        }

        private inner class SwitchHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_u0, parent, false)) {
            val titleView: TextView? = itemView.findViewById(R.id.u4)
            val switchView: SwitchCompat? = itemView.findViewById(R.id.v)

            init {
                itemView.setOnClickListener(::onRowClick)
            }

            /**
             * Saves the negation of the current value, then rebinds. The "check" payload ends in
             * the full bind, which reads the saved value.
             */
            private fun onRowClick(view: View) {
                val option = options[bindingAdapterPosition]
                when (option) {
                    R.string.D5 -> setting("D5").setValueAndSave(!(setting("D5").value as Boolean))
                    R.string.c9 -> setting("c9").setValueAndSave(!(setting("c9").value as Boolean))
                    R.string.d9 -> setting("d9").setValueAndSave(!(setting("d9").value as Boolean))
                }
                adapter.notifyItemChanged(bindingAdapterPosition, "check")
            }
        }
    }

    /**
     * Shows the recent printers, or an empty view with an add button when there are none. The list
     * is rebuilt on view creation, on resume, and after a remove or a default change.
     */
    class PrintersFragment : Fragment(R.layout.settings_z0) {
        private val printerManager: PrintersManager
            get() = PrintHand.printersManager

        /**
         * Assigned in onViewCreated. refreshPrinters uses safe calls, so it does nothing to views
         * that are not set.
         */
        private var printersList: RecyclerView? = null
        private var emptyView: View? = null

        private val isSystemPrintService by lazy {
            requireArguments().getBoolean("is_system_print_service", false)
        }

        private val adapter = object : RecyclerView.Adapter<PrinterHolder>() {
            // The adapter keeps its own copy. refreshPrinters clears it and fills it again from
            // recentPrinters.
            val printers = ArrayList<Printer2>()

            override fun getItemCount() = printers.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PrinterHolder(parent)

            override fun onBindViewHolder(holder: PrinterHolder, position: Int) {
                val printer = printers[position]
                holder.printer = printer
                holder.setText(printer.name, printer.description)
                holder.setIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.icon_printer2))
                // The indicator shows when currentPrinter equals this printer by ==, which uses
                // equals.
                holder.setDefaultIndicator(printerManager.currentPrinter == printer)
            }

        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.settings_columns))
            printersList = view.findViewById<RecyclerView>(R.id.v1)
            ViewCompat.setOnApplyWindowInsetsListener(printersList!!, BaseActivity.ListInsetsListener())
            printersList?.layoutManager = layoutManager
            printersList?.adapter = adapter
            // The empty view may be missing from the layout. If it exists, its R.id.d button opens
            // the add screen.
            emptyView = view.findViewById<View?>(R.id.v0).apply {
                this?.findViewById<Button>(R.id.d)?.setOnClickListener(::onAddClick)
            }
            // Refreshing here fills the list on first display. onResume refreshes again after
            // returning from the add or options screens.
            refreshPrinters()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Needed for the fragment to receive onCreateOptionsMenu and onOptionsItemSelected.
            setHasOptionsMenu(true)
        }

        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            inflater.inflate(R.menu.settings_v, menu)
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            // The menu item and the empty view's button share the id d, and both open the add
            // screen.
            if (item.itemId == R.id.d) {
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
            adapter.printers.clear()
            adapter.printers.addAll(printerManager.recentPrinters)
            adapter.notifyDataSetChanged()
            // Exactly one of the empty view and the list is visible at a time.
            emptyView?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            printersList?.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
        }

        private inner class PrinterHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_a1, parent, false)) {
            /**
             * Set on every bind so the click handlers act on the printer the row currently shows.
             * It is null before the first bind, and each handler then does nothing.
             */
            var printer: Printer2? = null
            val nameView: TextView? = itemView.findViewById(R.id.C4)
            val detailView: TextView? = itemView.findViewById(R.id.S)
            val iconView: ImageView? = itemView.findViewById(R.id.G4)
            val defaultIndicator: ImageView? = itemView.findViewById(R.id.v)

            init {
                itemView.setOnClickListener(::onOpenClick)
                itemView.findViewById<ImageView>(R.id.P).setOnClickListener(::onRemoveClick)
                itemView.findViewById<ImageView>(R.id.R0).setOnClickListener(::onSetDefaultClick)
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
                    // Opens the options screen with the printer's id as the "printer" extra.
                    val intent = Intent(this@PrintersFragment.context, ActivityOptions::class.java)
                    this@PrintersFragment.startActivity(intent.putExtra("printer", p.id))
                }
            }

            private fun onRemoveClick(view: View) {
                val p = printer
                if (p != null) {
                    // Asks for confirmation first. Only the H6 button removes the printer and
                    // reloads the list, and T1 just closes the dialog.
                    MaterialAlertDialogBuilder(context!!)
                        .setTitle(R.string.K2)
                        .setMessage(R.string.p2)
                        .setPositiveButton(R.string.H6) { _, _ ->
                            printerManager.removeRecentPrinter(p)
                            refreshPrinters()
                        }
                        .setNegativeButton(R.string.T1, null)
                        .show()
                }
            }

            private fun onSetDefaultClick(view: View) {
                val p = printer
                if (p != null) {
                    // Selects the printer with the flag set to true. onStart and onProgress are
                    // ignored. onFinish posts the refresh to the UI thread, and the refresh is
                    // skipped if the fragment has no activity by then.
                    printerManager.selectPrinter(p, true, object : PrintCallback {
                        override fun onStart() {}
                        override fun onProgress(progress: Int) {}
                        override fun onFinish(result: Result) { activity?.runOnUiThread { refreshPrinters() } }
                    })
                }
            }

        }
    }

    /**
     * Starts the activity with the flag that onCreate reads through isSystemPrintService.
     */
    companion object Launcher {
        @JvmStatic
        fun launch(activity: Activity, isSystemPrintService: Boolean) {
            activity.startActivity(
                Intent(activity, SettingsActivity::class.java).putExtra("is_system_print_service", isSystemPrintService)
            )
        }
    }
}
