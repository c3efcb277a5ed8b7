/*
 * Runs a premium purchase screen whose visible panel is chosen by an integer status held in a view
 * model, while a separate state object decides which rows the plan list shows. Clicks in list
 * rows, error panels, the code field and the back button call view-model methods. These set an
 * in-progress status, start billing-manager work and later write a success or error status. The
 * activity observes both LiveData values: status changes switch panel visibility and, at the ready
 * status, start the route the billing manager allows; state changes rebuild the row list. A bottom
 * sheet lists features with numbered footnotes.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printhand.util.billing.SkuDetails as PrinterInfo2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import util.UriOpener

class PurchaseActivity : BaseActivity() {

    companion object {
        /**
         * Key of the intent extra holding the caller's source string, which is passed on to the
         * billing manager when plans are loaded or bought.
         */
        private const val EXTRA_SOURCE = "source"

        // States of the purchase screen
        private const val STATUS_READY = 0
        /**
         * Statuses 1, 3, 6, 8, 10 and 12 are the in-progress steps that show the progress view.
         * Status 0 is the initial value that triggers a refresh, and each of the others matches
         * one panel in updateViews.
         */
        private const val STATUS_LOADING_PLANS = 1
        private const val STATUS_LOADED_PLANS = 2
        private const val STATUS_ACTIVATING_STORE = 3
        private const val STATUS_ERROR_STORE = 4
        private const val STATUS_ENTERING_CODE = 5
        private const val STATUS_PROCESSING_CODE = 6
        private const val STATUS_ERROR_CODE = 7
        private const val STATUS_PROCESSING_PURCHASE = 8
        private const val STATUS_ERROR_PURCHASE = 9
        private const val STATUS_RESTORING_STORE = 10
        private const val STATUS_ERROR_ACTIVATION = 11
        private const val STATUS_RESTORING_CUSTOM = 12
        private const val STATUS_ERROR_EMBEDDED_CODE = 13
        private const val STATUS_ERROR_CUSTOM = 14
        private const val STATUS_SUCCESS = 15

        /**
         * Static so Java callers can use it; the source string travels as an extra and is read
         * back lazily by the activity.
         */
        @JvmStatic
        fun start(activity: Activity, source: String) {
            Intent(activity, PurchaseActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
                .let(activity::startActivity)
        }
    }

    /**
     * Optional hook that lets a navigator take over back presses and status changes; both defaults
     * return false, meaning the activity applies its own handling.
     */
    interface PurchaseNavigator {
        fun handleBackPressed(onBackPressedCallback: OnBackPressedCallback): Boolean = false
        fun handleStatus(status: Int): Boolean = false
    }

    /**
     * Outlives configuration changes, so the retry counter, the pending flag and the last status
     * survive when the activity is recreated. A recreated activity therefore reloads plans only if
     * the status is still the ready one.
     */
    class PurchaseViewModel(application: Application) : AndroidViewModel(application) {
        companion object {
            /**
             * Number of reveal-plans clicks before the extra plans are shown; see countDownRetry.
             */
            private const val MAX_RETRIES = 3
            // States during which the progress view is shown
            private val retrySteps = arrayOf(1, 3, 6, 8, 10, 12)
            fun getRetrySteps(): Array<Int> = retrySteps
        }

        /**
         * Starts at STATUS_READY, so the first observation in onCreate makes updateViews call
         * refreshPurchase.
         */
        val statusLiveData = MutableLiveData(0)
        val stateLiveData = MutableLiveData(PurchaseState())
        /**
         * Billing manager taken from the application; its results arrive either as suspend-call
         * return values or through callbacks.
         */
        private val repository = getApplication<PrintHand>().billingManager()
        private var retriesLeft = MAX_RETRIES
        private var retrying = false

        /**
         * Shows progress, then queries plans in the view-model scope, so the query is cancelled if
         * the view model is cleared. The result's first list holds the main plans and the second
         * the extra plans. hasPlans needs both billing support and readiness, and isPending
         * carries over the flag set by markSubmitting. Extra plans show if the manager offers
         * alternatives or the retries are used up. The selection is reset to null, which disables
         * the footer button until a plan is picked again.
         */
        fun loadProducts(activity: Activity, source: String) {
            statusLiveData.value = STATUS_LOADING_PLANS
            viewModelScope.launch {
                val plans = repository.queryProducts(activity, source)
                stateLiveData.value = PurchaseState(
                    hasPlans = repository.isBillingSupported() && repository.isBillingReady(),
                    plans = plans.first,
                    isPending = retrying,
                    showExtraPlans = repository.hasAlternativePlans() || retriesLeft <= 0,
                    extraPlans = plans.second,
                    selectedPlan = null
                )
                statusLiveData.value = STATUS_LOADED_PLANS
            }
        }

        /**
         * A new state value makes applyPlans rebuild and rebind every row, so the checked card and
         * the footer button's enabled state follow the selection.
         */
        fun selectProduct(product: PrinterInfo2?) {
            stateLiveData.value = stateLiveData.value?.copy(selectedPlan = product)
        }

        // The extra plans are revealed once the counter runs out
        fun countDownRetry() {
            // Pre-decrement: starting from 3, the first and second calls leave 2 and 1, and the
            // third reaches 0 and reveals the extra plans. Later calls go negative and keep them
            // revealed.
            if (--retriesLeft <= 0) stateLiveData.value = stateLiveData.value?.copy(showExtraPlans = true)
        }

        /**
         * The flag outlives the current state, so a later loadProducts still marks the new state
         * pending.
         */
        fun markSubmitting() {
            retrying = true
            stateLiveData.value = stateLiveData.value?.copy(isPending = true)
        }

        /**
         * Takes the first route the billing manager allows, in this order: in-app plans, restore
         * through an external app, restore by embedded code. If none applies, the custom error
         * panel is shown.
         */
        fun refreshPurchase(activity: Activity, source: String) {
            when {
                repository.canPurchaseInApp() -> loadProducts(activity, source)
                repository.canRestoreByExternalApp() -> restoreFromStore()
                repository.canRestoreByEmbeddedCode() -> restoreFromCustom()
                else -> statusLiveData.value = STATUS_ERROR_CUSTOM
            }
        }

        /**
         * Needs a selected plan; the footer button that calls this is enabled only when one is
         * set. The result is written only if the status is still processing purchase. If a back
         * press moved the screen to the plan list in the meantime, the late result is dropped.
         */
        fun purchase(activity: Activity, source: String) {
            statusLiveData.value = STATUS_PROCESSING_PURCHASE
            viewModelScope.launch {
                val plan = stateLiveData.value?.selectedPlan!!
                val purchased = repository.purchase(activity, source, plan)
                if (statusLiveData.value == STATUS_PROCESSING_PURCHASE) {
                    statusLiveData.value = if (purchased) STATUS_SUCCESS else STATUS_ERROR_PURCHASE
                }
            }
        }

        /**
         * Same guard as purchase: a result that arrives after back press has left the processing
         * step is ignored.
         */
        fun activateCode(code: String) {
            statusLiveData.value = STATUS_PROCESSING_CODE
            repository.activateCode(code) { activated ->
                if (statusLiveData.value == STATUS_PROCESSING_CODE) {
                    statusLiveData.value = if (activated) STATUS_SUCCESS else STATUS_ERROR_CODE
                }
            }
        }

        /**
         * Uses the same restore call as restoreFromStore and differs only in its progress status
         * and failure panel. Unlike purchase, it writes the result whatever the current status is.
         */
        fun restoreFromCustom() {
            statusLiveData.value = STATUS_RESTORING_CUSTOM
            repository.restore { restored ->
                statusLiveData.value = if (restored) STATUS_SUCCESS else STATUS_ERROR_EMBEDDED_CODE
            }
        }

        /**
         * A failure here shows the external-app error panel, whose retry button calls this method
         * again.
         */
        fun restoreFromStore() {
            statusLiveData.value = STATUS_RESTORING_STORE
            repository.restore { restored ->
                statusLiveData.value = if (restored) STATUS_SUCCESS else STATUS_ERROR_ACTIVATION
            }
        }

        /**
         * Asks the billing manager to check the store. The result is applied only while the status
         * is still activating store, which a back press changes to loaded plans.
         */
        fun startActivation(activity: Activity) {
            statusLiveData.value = STATUS_ACTIVATING_STORE
            repository.checkStore(activity) { activated ->
                if (statusLiveData.value == STATUS_ACTIVATING_STORE) {
                    statusLiveData.value = if (activated) STATUS_SUCCESS else STATUS_ERROR_STORE
                }
            }
        }
    }

    /**
     * Immutable snapshot of what the plan list holds. Updates go through copy, so each one
     * replaces the LiveData value and triggers applyPlans. A null plan list shows a plans-error
     * row instead of plans.
     */
    data class PurchaseState(
        val hasPlans: Boolean = false,
        val plans: List<PrinterInfo2>? = null,
        val isPending: Boolean = false,
        val showExtraPlans: Boolean = false,
        val extraPlans: List<PrinterInfo2>? = null,
        val selectedPlan: PrinterInfo2? = null
    )

    /**
     * One row of the plan list. type is the layout resource and also serves as the adapter's view
     * type; payload is set only for plan rows.
     */
    private inner class PlanItem(val type: Int, val payload: PrinterInfo2? = null)

    /**
     * Inner, so the holder can reach the activity's view model, item list, source and fragment
     * manager. Click listeners are wired once, when the holder is created, and are chosen by its
     * layout.
     */
    private inner class PlanViewHolder(parent: ViewGroup, layout: Int) : RecyclerView.ViewHolder(LayoutInflater.from(this@PurchaseActivity).inflate(layout, parent, false)) {
        val card: MaterialCardView? = itemView.findViewById(R.id.plan_card)
        val title = itemView.findViewById<TextView>(R.id.plan_title)
        val subtitle = itemView.findViewById<TextView>(R.id.plan_subtitle)
        val price = itemView.findViewById<TextView>(R.id.plan_price)
        val selector: View? = itemView.findViewById(R.id.purchase_button)

        init {
            when (layout) {
                R.layout.purchase_item_header -> itemView.findViewById<View>(R.id.benefits_button).setOnClickListener(::onShowBenefits)
                // Plan cards are optional in the layout; a row without one cannot be selected.
                R.layout.purchase_item_plan -> if (card != null)
                    card.setOnClickListener(::onSelectPlan)
                R.layout.purchase_item_more_options -> itemView.findViewById<View>(R.id.more_options_button).setOnClickListener(::onStartRestore)
                R.layout.purchase_item_reveal_plans -> itemView.findViewById<View>(R.id.reveal_plans_button).setOnClickListener(::onRetryClick)
                R.layout.purchase_item_check_store -> itemView.findViewById<View>(R.id.item_action_button).setOnClickListener(::onActivateClick)
                R.layout.purchase_item_enter_code -> itemView.findViewById<View>(R.id.item_action_button).setOnClickListener(::onEnterCodeClick)
                R.layout.purchase_item_plans_error -> itemView.findViewById<View>(R.id.retry_button).setOnClickListener(::onLoadPlansClick)
                // The footer's button places the purchase. The legal notice and the terms and
                // privacy links show when the config allows legal links. The help link also needs
                // showsHelpLink, so it is hidden whenever legal links are hidden.
                R.layout.purchase_item_footer -> run {
                    val release = (getApplication() as PrintHand).config()
                    selector?.setOnClickListener(::onRestoreClick)
                    itemView.findViewById<View>(R.id.legal_notice)?.visibility = if (release.showsLegalLinks()) View.VISIBLE else View.GONE
                    itemView.findViewById<View>(R.id.terms_link)?.apply {
                        setOnClickListener(::onOpenTermsLink)
                        visibility = if (release.showsLegalLinks()) View.VISIBLE else View.GONE
                    }
                    itemView.findViewById<View>(R.id.privacy_link)?.apply {
                        setOnClickListener(::onOpenPrivacyLink)
                        visibility = if (release.showsLegalLinks()) View.VISIBLE else View.GONE
                    }
                    itemView.findViewById<View>(R.id.help_link)?.apply {
                        setOnClickListener(::onOpenHelpLink)
                        visibility = if (release.showsLegalLinks() && release.showsHelpLink()) View.VISIBLE else View.GONE
                    }
                }
            }
        }

        private fun onShowBenefits(view: View) {
            FeaturesSheet().show(supportFragmentManager, "benefits")
        }

        private fun onStartRestore(view: View) {
            // Marks the state pending. In applyPlans this replaces the more-options row with the
            // reveal-plans or extra-plans rows and the enter-code row.
            viewModel.markSubmitting()
        }

        private fun onRetryClick(view: View) {
            viewModel.countDownRetry()
        }

        private fun onActivateClick(view: View) {
            viewModel.startActivation(this@PurchaseActivity)
        }

        private fun onEnterCodeClick(view: View) {
            // Writes the status directly, which hides the plan list and shows the code input; a
            // back press returns to loaded plans.
            viewModel.statusLiveData.value = STATUS_ENTERING_CODE
        }

        private fun onLoadPlansClick(view: View) {
            // This row appears when a plan list came back null; it reloads with the same source.
            viewModel.loadProducts(this@PurchaseActivity, source)
        }

        private fun onOpenTermsLink(view: View) {
            UriOpener.open(this@PurchaseActivity, Uri.parse(getString(R.string.purchase_terms_url)))
        }

        private fun onOpenPrivacyLink(view: View) {
            UriOpener.open(this@PurchaseActivity, Uri.parse(getString(R.string.purchase_privacy_url)))
        }

        private fun onOpenHelpLink(view: View) {
            UriOpener.open(this@PurchaseActivity, Uri.parse(getString(R.string.purchase_help_url)))
        }

        private fun onRestoreClick(view: View) {
            // Runs the purchase for the selected plan; the button is enabled only once one is
            // chosen.
            viewModel.purchase(this@PurchaseActivity, source)
        }

        private fun onSelectPlan(view: View) {
            // bindingAdapterPosition is -1 when the holder is no longer bound, for example during
            // a rebuild; such clicks are ignored.
            val position = bindingAdapterPosition
            (if (position == -1) null else position)?.let {
                viewModel.selectProduct(items[it].payload)
            }
        }
    }

    /**
     * Full-height sheet that lists premium features in a two-column grid and ends with a list of
     * footnotes.
     */
    class FeaturesSheet : BottomSheetDialogFragment(R.layout.purchase_sheet_features) {
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
            toolbar.setNavigationOnClickListener(::onCloseClick)

            val list = view.findViewById<RecyclerView>(R.id.features_list)
            ViewCompat.setOnApplyWindowInsetsListener(list, InsetsListener())

            val layoutManager = GridLayoutManager(requireContext(), 2).apply {
                // Titles and footnotes span both columns
                setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Any view type not listed here, including the cells and the footnotes
                        // header, takes one column. A title and its two cells therefore fill
                        // exactly two grid rows.
                        return when (list.adapter!!.getItemViewType(position)) {
                            R.layout.purchase_feature_title, R.layout.purchase_feature_footnote -> 2
                            else -> 1
                        }
                    }
                })
            }
            list.layoutManager = layoutManager

            list.adapter = object : RecyclerView.Adapter<FeatureViewHolder>() {
                private val features: List<FeatureItem>

                // Builds the rows once, when the adapter is created, from the config's feature
                // flags.
                init {
                    val list = mutableListOf<FeatureItem>()
                    val context = requireContext().applicationContext
                    val release = (context as PrintHand).config()
                    val claim = getString(R.string.purchase_footnote_claim)
                    val consistsOf = getString(R.string.purchase_footnote_consists_of)
                    val pay = getString(R.string.purchase_footnote_pay)
                    // mutableSetOf keeps insertion order and drops duplicates, so each footnote
                    // text gets one number, set by when it was first used.
                    val footnotes = mutableSetOf<String>()
                    // Registers a footnote and returns its 1-based number
                    val footnoteIndex = { footnote: String ->
                        footnotes.add(footnote)
                        footnotes.indexOf(footnote) + 1
                    }

                    // Example: with only the second and seventh features on, claim is registered
                    // first and gets 1. consistsOf then gets 2 on both of its partial cells. The
                    // list ends with the header and two footnotes marked ¹ and ².
                    if (release.hasFirstFeature()) {
                        list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_first)))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                    }
                    if (release.hasSecondFeature()) {
                        list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_second)))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_footnoted, null, footnoteIndex(claim)))
                    }
                    if (release.hasThirdFeature()) {
                        list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_third)))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_footnoted, null, footnoteIndex(claim)))
                    }
                    if (release.hasFourthFeature()) {
                        list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_fourth)))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_footnoted, null, footnoteIndex(claim)))
                        // The extra sub-feature is added only when the fourth feature is also
                        // enabled.
                        if (release.hasFourthFeatureExtra()) {
                            list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_fourth_extra)))
                            list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                            list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                        }
                    }
                    if (release.hasFifthFeature()) {
                        list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_fifth)))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_footnoted, null, footnoteIndex(claim)))
                    }
                    if (release.hasSixthFeature()) {
                        list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_sixth)))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_footnoted, null, footnoteIndex(claim)))
                    }
                    if (release.hasSeventhFeature()) {
                        list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_seventh)))
                        // Both partial cells register the same footnote, so they share one number.
                        list.add(FeatureItem(R.layout.purchase_feature_cell_partial, null, footnoteIndex(consistsOf)))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_partial, null, footnoteIndex(consistsOf)))
                    }
                    if (release.hasEighthFeature()) {
                        list.add(FeatureItem(R.layout.purchase_feature_title, getString(R.string.purchase_feature_eighth)))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_included))
                        list.add(FeatureItem(R.layout.purchase_feature_cell_footnoted, null, footnoteIndex(pay)))
                    }
                    // The header is added only when some cell used a footnote.
                    if (footnotes.size > 0) {
                        list.add(FeatureItem(R.layout.purchase_feature_footnotes_header))
                    }
                    // Footnotes are listed in the order they were first registered, so each
                    // footnote row's mark matches the number its cells received.
                    footnotes.forEachIndexed { index, item ->
                        list.add(FeatureItem(R.layout.purchase_feature_footnote, item, index + 1))
                    }
                    features = list
                }

                override fun getItemCount(): Int = features.size

                override fun getItemViewType(i: Int): Int = features[i].viewType

                // Fills whichever text views the row's layout has. Primary gets the text, or the
                // mark when there is no text; secondary gets the mark and tertiary the text, each
                // blank when absent.
                override fun onBindViewHolder(holder: FeatureViewHolder, i: Int) {
                    val feature = features[i]
                    holder.primaryText?.text = feature.text ?: feature.footnoteMark ?: ""
                    holder.secondaryText?.text = feature.footnoteMark ?: ""
                    holder.tertiaryText?.text = feature.text ?: ""
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder = FeatureViewHolder(parent, viewType)
            }

            // BottomSheetDialogFragment creates a BottomSheetDialog, so the cast holds for this
            // sheet.
            val dialog = this.dialog as BottomSheetDialog
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                dialog.window?.navigationBarColor = Color.TRANSPARENT
            }
            dialog.behavior.skipCollapsed = true
            // 3 is the expanded state. With skipCollapsed, the sheet opens at full height, and a
            // drag down dismisses it instead of stopping at a collapsed height.
            dialog.behavior.state = 3
        }

        private fun onCloseClick(view: View) {
            dismiss()
        }

        /**
         * footnoteMark is the superscript for numbers 1 to 3 and null otherwise, including when no
         * footnote is given.
         */
        class FeatureItem(val viewType: Int, val text: String? = null, footnote: Int? = null) {
            val footnoteMark = when (footnote) {
                1 -> "¹"
                2 -> "²"
                3 -> "³"
                else -> null
            }
        }

        /**
         * The three text views are looked up by id and are null when a layout lacks them, which is
         * why binding uses safe calls.
         */
        class FeatureViewHolder(parent: ViewGroup, layout: Int) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {
            val primaryText = itemView.findViewById<TextView>(R.id.feature_primary_text)
            val secondaryText = itemView.findViewById<TextView>(R.id.feature_secondary_text)
            val tertiaryText = itemView.findViewById<TextView>(R.id.feature_tertiary_text)
        }

        /**
         * Passes the same insets to two list-insets listeners on the list view and returns them
         * unconsumed.
         */
        private class InsetsListener : OnApplyWindowInsetsListener {
            private val featureHolder = BaseActivity.ListInsetsListener()
            private val spacingHolder = BaseActivity.ListInsetsListener()

            override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                featureHolder.onApplyWindowInsets(v, insets)
                spacingHolder.onApplyWindowInsets(v, insets)
                return insets
            }
        }
    }

    /**
     * Views are found lazily, and the first lookup is cached, so none of these may be read before
     * setContentView in onCreate.
     */
    private val navigator by lazy { createNavigator() }
    /**
     * Falls back to "unknown" when the starting intent carries no source.
     */
    private val source by lazy { readSourceExtra() }
    private val progressView by lazy { findProgressView() }
    private val inAppContentListView by lazy { findInAppContentList() }
    private val successfulView by lazy { findSuccessfulView() }
    private val checkCodeInputView by lazy { findCheckCodeInputLayout() }
    private val checkStoreErrorView by lazy { findCheckStoreErrorView() }
    private val checkCodeErrorView by lazy { findCheckCodeErrorView() }
    private val billingErrorView by lazy { findBillingErrorView() }
    private val extAppErrorView by lazy { findExtAppErrorView() }
    private val embeddedCodeErrorView by lazy { findEmbeddedCodeErrorView() }
    private val customErrorView by lazy { findCustomErrorView() }
    /**
     * Rows of the plan list; applyPlans rebuilds them in place, and both the adapter and
     * PlanViewHolder clicks read them.
     */
    private val items = ArrayList<PlanItem>()
    /**
     * ViewModelProvider returns the same instance across recreations of this activity.
     */
    val viewModel by lazy { createViewModel() }

    private fun findBillingErrorView() = findViewById<View>(R.id.billing_error)

    private fun findCheckCodeErrorView() = findViewById<View>(R.id.check_code_error)

    private fun findCheckCodeInputLayout() = findViewById<TextInputLayout>(R.id.check_code_input)

    private fun findCheckStoreErrorView() = findViewById<View>(R.id.check_store_error)

    private fun findCustomErrorView() = findViewById<View>(R.id.custom_error)

    private fun findEmbeddedCodeErrorView() = findViewById<View>(R.id.embedded_code_error)

    private fun findExtAppErrorView() = findViewById<View>(R.id.ext_app_error)

    private fun findInAppContentList() = findViewById<RecyclerView>(R.id.in_app_content_list)

    private fun findProgressView() = findViewById<View>(R.id.progress_view)

    private fun findSuccessfulView() = findViewById<View>(R.id.successful_view)

    private fun onCheckCodeEndIconClick(
        view: View
    ) {
        // 6 is the IME done action, so tapping the end icon takes the same path as the keyboard's
        // done key.
        checkCodeInputView.getEditText()?.onEditorAction(6)
    }

    private fun onCheckCodeEditorAction(
        activity: PurchaseActivity, code: TextView, actionId: Int, event: KeyEvent?
    ): Boolean {
        // Only the done action submits, and blank or whitespace-only input is ignored. Returning
        // false reports the action as not consumed.
        if (actionId == 6) {
            val scheduler = code.text.toString().takeIf { !it.isBlank() }
            if (scheduler != null) {
                activity.viewModel.activateCode(scheduler)
            }
        }
        return false
    }

    private fun onStoreErrorReportClick(event: View) {
        // Opens a problem report whose fixed description names the route that failed.
        BaseActivity.reportProblem(this, "Failed to restore Premium Mode by app store")
    }

    private fun onCodeErrorReportClick(
        activity: PurchaseActivity, view: View
    ) {
        BaseActivity.reportProblem(activity, "Failed to restore Premium Mode by activation code")
    }

    private fun onBillingErrorReportClick(
        activity: PurchaseActivity, input: View
    ) {
        BaseActivity.reportProblem(activity, "Failed to purchase/subscribe to Premium Mode")
    }

    private fun onExtAppErrorRetryClick(
        activity: PurchaseActivity, event: View
    ) {
        // Retries the external-app restore, which first sets the restoring status.
        activity.viewModel.restoreFromStore()
    }

    private fun onEmbeddedCodeErrorRetryClick(
        activity: PurchaseActivity, view: View
    ) {
        activity.viewModel.restoreFromCustom()
    }

    /**
     * Each panel is visible for exactly one status, and the progress statuses share no value with
     * the panels. Statuses 1 to 15 therefore show exactly one of them. Example: status 6 shows
     * only progress, status 5 only the code input (the plan list is hidden too), and status 0
     * shows nothing.
     */
    private fun updateViews(
        activity: PurchaseActivity, status: Int?
    ) {
        val source = activity.progressView
        val destination = PurchaseViewModel.getRetrySteps().contains(status)
        source.visibility = if (destination) View.VISIBLE else View.GONE
        val index = activity.inAppContentListView
        val key = if (status == STATUS_LOADED_PLANS) View.VISIBLE else View.GONE
        index.visibility = key
        val cursor = activity.checkStoreErrorView
        val board = if (status == STATUS_ERROR_STORE) View.VISIBLE else View.GONE
        cursor.visibility = board
        val uri = activity.checkCodeInputView
        val target = if (status == STATUS_ENTERING_CODE) View.VISIBLE else View.GONE
        uri.visibility = target
        val intent = activity.checkCodeErrorView
        val type = if (status == STATUS_ERROR_CODE) View.VISIBLE else View.GONE
        intent.visibility = type
        val date = activity.billingErrorView
        val viewType = if (status == STATUS_ERROR_PURCHASE) View.VISIBLE else View.GONE
        date.visibility = viewType
        val adapter = activity.extAppErrorView
        val position = if (status == STATUS_ERROR_ACTIVATION) View.VISIBLE else View.GONE
        adapter.visibility = position
        val origin = activity.embeddedCodeErrorView
        val layoutManager = if (status == STATUS_ERROR_EMBEDDED_CODE) View.VISIBLE else View.GONE
        origin.visibility = layoutManager
        val vuid = activity.customErrorView
        val clazz = if (status == STATUS_ERROR_CUSTOM) View.VISIBLE else View.GONE
        vuid.visibility = clazz
        val dp = activity.successfulView
        val span = if (status == STATUS_SUCCESS) View.VISIBLE else View.GONE
        dp.visibility = span
        val navigator = activity.navigator
        // Unless the navigator claims the status, the ready status starts refreshPurchase. Every
        // branch of refreshPurchase sets a non-ready status, so this runs once each time the
        // status returns to ready.
        if (!navigator.handleStatus(status!!) && status == STATUS_READY) {
            activity.viewModel.refreshPurchase(activity, activity.source)
        }
    }

    /**
     * Rebuilds the whole row list from the state and redraws it. Example: store plans available,
     * not pending, two plans gives header, store header, two plans, check store, store footer,
     * more options and footer, eight rows. Once pending, with extra plans not yet revealed, more
     * options gives way to the reveal-plans row and the enter-code row.
     */
    private fun applyPlans(
        activity: PurchaseActivity, data: PurchaseState
    ) {
        activity.items.clear()
        activity.items.add(PlanItem(R.layout.purchase_item_header))
        if (data.hasPlans) {
            activity.items.add(PlanItem(R.layout.purchase_item_store_header))
            val list = data.plans
            if (list != null) {
                list.forEach { plan ->
                    activity.items.add(PlanItem(R.layout.purchase_item_plan, plan))
                }
            } else {
                activity.items.add(PlanItem(R.layout.purchase_item_plans_error))
            }
            activity.items.add(PlanItem(R.layout.purchase_item_check_store))
            activity.items.add(PlanItem(R.layout.purchase_item_store_footer))
        }
        // Without store plans, the else branch runs regardless of the pending flag.
        if (data.hasPlans && !data.isPending) {
            activity.items.add(PlanItem(R.layout.purchase_item_more_options))
        } else {
            if (data.showExtraPlans) {
                val extraList = data.extraPlans
                if (extraList != null) {
                    extraList.forEach { plan ->
                        activity.items.add(PlanItem(R.layout.purchase_item_plan, plan))
                    }
                } else {
                    activity.items.add(PlanItem(R.layout.purchase_item_plans_error))
                }
            } else {
                activity.items.add(PlanItem(R.layout.purchase_item_reveal_plans))
            }
            activity.items.add(PlanItem(R.layout.purchase_item_enter_code))
        }
        activity.items.add(PlanItem(R.layout.purchase_item_footer))
        // A full refresh, since rows may be inserted or removed anywhere and every card's checked
        // state depends on the selection.
        activity.inAppContentListView.adapter?.notifyDataSetChanged()
    }

    private fun createNavigator(): PurchaseNavigator = PurchaseNavigatorImpl(this)

    private fun createViewModel() = ViewModelProvider(this).get(PurchaseViewModel::class.java)

    private fun readSourceExtra() = intent.getStringExtra(EXTRA_SOURCE) ?: "unknown"

    /**
     * Sets the layout before any lazy view is read, then wires the list, code field, error buttons
     * and back handling. Observers are registered last, so the first status and state values
     * arrive with every view ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(toolbar)
        enableUpNavigation()
        inAppContentListView.apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())
            layoutManager = LinearLayoutManager(this@PurchaseActivity)
            adapter = object : RecyclerView.Adapter<PlanViewHolder>() {
                override fun getItemCount(): Int = items.size

                override fun getItemViewType(i: Int): Int = items[i].type

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder = PlanViewHolder(parent, viewType)

                override fun onBindViewHolder(holder: PlanViewHolder, i: Int) {
                    val type = getItemViewType(i)
                    // Only plan rows carry a payload. For them, the card is checked when its plan
                    // equals the selected one, the title names the plan type and the price view
                    // gets a one-time or recurring label.
                    val provider = if (type == R.layout.purchase_item_plan) items[i].payload else null
                    if (provider != null) {
                        holder.card?.isChecked = provider == viewModel.stateLiveData.value?.selectedPlan
                        holder.title?.text = when (provider.type) {
                            "monthly" -> getString(R.string.purchase_plan_monthly)
                            "annual" -> getString(R.string.purchase_plan_annual)
                            else -> getString(R.string.purchase_plan_other)
                        }
                        // The subtitle shows the plan's price string; the price view shows the
                        // label.
                        holder.subtitle?.text = provider.price
                        holder.price?.text = if (provider.type == "onetime")
                            getString(R.string.purchase_price_one_time)
                        else
                            getString(R.string.purchase_price_recurring)
                    } else if (type == R.layout.purchase_item_footer) {
                        // Keeps the footer button disabled until a plan is selected, so purchase
                        // has a plan to read.
                        holder.selector?.isEnabled = viewModel.stateLiveData.value?.selectedPlan != null
                    }
                }
            }
        }
        checkCodeInputView.apply {
            setEndIconOnClickListener(::onCheckCodeEndIconClick)
            getEditText()?.setOnEditorActionListener { view, actionId, event ->
                onCheckCodeEditorAction(this@PurchaseActivity, view, actionId, event)
            }
        }
        // Report buttons open problem reports; retry buttons rerun the matching restore.
        findViewById<View>(R.id.check_store_error_report)
            .setOnClickListener(::onStoreErrorReportClick)
        findViewById<View>(R.id.check_code_error_report)
            .setOnClickListener { onCodeErrorReportClick(this, it) }
        findViewById<View>(R.id.billing_error_report)
            .setOnClickListener { onBillingErrorReportClick(this, it) }
        findViewById<View>(R.id.ext_app_error_retry)
            .setOnClickListener { onExtAppErrorRetryClick(this, it) }
        findViewById<View>(R.id.embedded_code_error_retry)
            .setOnClickListener { onEmbeddedCodeErrorRetryClick(this, it) }
        // The callback is always enabled, so every back press passes through here, and the
        // navigator gets the first chance to handle it.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val handled = navigator.handleBackPressed(this)
                if (!handled) {
                    // Back from an error or sub-step returns to the previous step of the flow
                    when (this@PurchaseActivity.viewModel.statusLiveData.value) {
                        // Moving to loaded plans while a purchase or store check is running also
                        // makes their late results fail the status guards in the view model.
                        STATUS_PROCESSING_PURCHASE,
                        STATUS_ERROR_PURCHASE,
                        STATUS_ACTIVATING_STORE,
                        STATUS_ERROR_STORE,
                        STATUS_ENTERING_CODE -> this@PurchaseActivity.viewModel.statusLiveData.value = STATUS_LOADED_PLANS
                        // Leaving code processing or its error returns to the input, where the
                        // code can be corrected.
                        STATUS_PROCESSING_CODE,
                        STATUS_ERROR_CODE -> this@PurchaseActivity.viewModel.statusLiveData.value = STATUS_ENTERING_CODE
                        else -> performDefaultBack(this)
                    }
                }
            }
        })
        // Status drives panel visibility and state drives the rows; both observers follow the
        // activity's lifecycle.
        viewModel.statusLiveData.observe(this) {
            updateViews(this, it)
        }
        viewModel.stateLiveData.observe(this) {
            applyPlans(this, it)
        }
    }
}
