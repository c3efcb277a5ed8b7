/*
 * Lets the user export part of the device call log as a JSON file and returns that file's Uri to
 * the calling activity. The activity works out day windows and chip choices, and the ViewModel
 * queries CallLog.Calls on the IO dispatcher, either to count calls per window or to write
 * matching rows through CallLogJson.Writer. Results come back to the activity through LiveData:
 * state switches between the access, loading, permission and content views, counts and rangeCounts
 * fill the labels, and loadState COMPLETE makes the activity set its result and finish. The chip
 * choices and the custom range are kept in default SharedPreferences, so they survive restarts.
 */
package com.torrofen.printhand

import android.Manifest.permission.READ_CALL_LOG
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.material.chip.Chip
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.CallLogJson
import android.preference.PreferenceManager
import util.UriOpener
import util.calendar
import util.calendarOf
import util.plusDays
import util.startOfDay
import java.io.File

class CallLogPickerActivity : BaseActivity() {
    companion object {
        /**
         * Keys in default SharedPreferences; the custom start and end are stored as millisecond
         * values, and 0 means no custom range has been picked.
         */
        private const val PREF_INCOMING = "call_log_picker_incoming"
        private const val PREF_OUTGOING = "call_log_picker_outgoing"
        private const val PREF_MISSED = "call_log_picker_missed"
        private const val PREF_CUSTOM_START = "call_log_picker_custom_start"
        private const val PREF_CUSTOM_END = "call_log_picker_custom_end"
        /**
         * Fragment tag used to find a date picker that was restored after recreation, so the
         * listener can be attached to it again.
         */
        private const val PICK_RANGE_TAG = "range"
    }

    /**
     * Contract that launchers use to open this picker; the result is the exported file Uri, or
     * null if the activity finished without setting data.
     */
    class CallLogContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?) =
                Intent(context, CallLogPickerActivity::class.java)

        /**
         * Ignores resultCode, so a cancelled picker also yields null because its result Intent
         * carries no data.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.data
    }

    /**
     * Keeps query results and the pending result Intent across configuration changes, so a
     * rotation does not run the call log queries again.
     */
    class CallLogViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * When the restriction preference sourceCallLog is true, the screen starts and stays in
         * ACCESS_VIEW, and onResume then neither loads counts nor asks for permission.
         */
        val state =
                MutableLiveData(
                        if (PrintHand.getRestrictionPreferences().getBoolean("sourceCallLog", false)) ViewState.ACCESS_VIEW
                        else ViewState.CONTENT_VIEW
                )
        val counts = MutableLiveData<DayCounts>()
        val rangeCounts = MutableLiveData<CallCounts>()
        val loadState = MutableLiveData(LoadState.IDLE)
        /**
         * Set before loadState becomes COMPLETE, so the observer finds it non-null when it
         * finishes the activity.
         */
        var result: Intent? = null

        /**
         * Exports calls whose DATE lies in the half-open window from startTime up to but not
         * including endTime, limited to the selected call types, and publishes the file Uri
         * through result and loadState.
         */
        fun exportCallLog(
                startTime: Long,
                endTime: Long,
                isIncoming: Boolean,
                isOutgoing: Boolean,
                isMissed: Boolean
        ) {
            viewModelScope.launch {
                // Setting PROCESSING shows progressView; this runs on the main thread before the
                // work moves to Dispatchers.IO.
                loadState.value = LoadState.PROCESSING
                val callLogUri = withContext(Dispatchers.IO) {
                    // Adds one selection argument for each checked type; the selection below gets
                    // the same number of "?" placeholders from joinToString.
                    val types = buildList {
                        if (isIncoming) add(CallLog.Calls.INCOMING_TYPE.toString())
                        if (isOutgoing) add(CallLog.Calls.OUTGOING_TYPE.toString())
                        if (isMissed) add(CallLog.Calls.MISSED_TYPE.toString())
                    }
                    // The arguments line up by position: start, then end, then one type value for
                    // each placeholder in the IN list.
                    val selection =
                            "${CallLog.Calls.DATE} >= ? AND " +
                                    "${CallLog.Calls.DATE} < ? AND " +
                                    "${CallLog.Calls.TYPE} IN (${types.joinToString { "?" }})"

                    val cursor =
                            getApplication<Application>()
                                    .contentResolver
                                    .query(
                                            CallLog.Calls.CONTENT_URI,
                                            arrayOf(
                                                    CallLog.Calls.CACHED_NAME,
                                                    CallLog.Calls.NUMBER,
                                                    CallLog.Calls.CACHED_NUMBER_TYPE,
                                                    CallLog.Calls.CACHED_NUMBER_LABEL,
                                                    CallLog.Calls.TYPE,
                                                    CallLog.Calls.DATE,
                                                    CallLog.Calls.DURATION
                                            ),
                                            selection,
                                            arrayOf(
                                                    calendarOf(startTime).timeInMillis.toString(),
                                                    calendarOf(endTime).timeInMillis.toString()
                                            ) + types.toTypedArray(),
                                            null
                                    )

                    val entries = mutableListOf<CallLogJson.Entry>()
                    // If the resolver returns a null cursor, entries stays empty and an empty
                    // export file is still written.
                    cursor?.use {
                        // Column indexes are looked up once, before the loop, and not again for
                        // each row.
                        val typeIndex = it.getColumnIndex(CallLog.Calls.TYPE)
                        val nameIndex = it.getColumnIndex(CallLog.Calls.CACHED_NAME)
                        val numberIndex = it.getColumnIndex(CallLog.Calls.NUMBER)
                        val numberTypeIndex = it.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE)
                        val numberLabelIndex = it.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL)
                        val dateIndex = it.getColumnIndex(CallLog.Calls.DATE)
                        val durationIndex = it.getColumnIndex(CallLog.Calls.DURATION)

                        while (it.moveToNext()) {
                            val type =
                                    when (it.getInt(typeIndex)) {
                                        CallLog.Calls.INCOMING_TYPE -> CallLogJson.Type.INCOMING
                                        CallLog.Calls.OUTGOING_TYPE -> CallLogJson.Type.OUTGOING
                                        CallLog.Calls.MISSED_TYPE -> CallLogJson.Type.MISSED
                                        else -> CallLogJson.Type.UNKNOWN
                                    }

                            // A missing cached name becomes an empty string, so Entry always gets
                            // a non-null name.
                            val name = if (it.isNull(nameIndex)) "" else it.getString(nameIndex)

                            var number = it.getString(numberIndex)
                            val resources = getApplication<Application>().resources
                            // A null or empty number, "-1", "-2" and "-3" are replaced by the
                            // private, unknown and payphone caller strings from resources; any
                            // other value is kept as it is.
                            if (number != null) {
                                number =
                                        when {
                                            number.isEmpty() || number == "-1" ->
                                                    resources.getString(R.string.caller_id_private)
                                            number == "-2" ->
                                                    resources.getString(R.string.caller_id_unknown)
                                            number == "-3" ->
                                                    resources.getString(R.string.caller_id_payphone)
                                            else -> number
                                        }
                            } else {
                                number = resources.getString(R.string.caller_id_private)
                            }

                            // Stays null, and is written as an empty string, when the call has no
                            // cached number type.
                            var numberType: String? = null
                            if (!it.isNull(numberTypeIndex)) {
                                val typeInt = it.getInt(numberTypeIndex)
                                // The custom label is used only when the cached type is
                                // TYPE_CUSTOM and the label is non-empty; otherwise null is passed
                                // and getTypeLabel gives the standard localized label for typeInt.
                                val label =
                                        if (typeInt == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM &&
                                                        !it.isNull(numberLabelIndex)
                                        )
                                                it.getString(numberLabelIndex)?.takeIf {
                                                    it.isNotEmpty()
                                                }
                                        else null
                                numberType =
                                        ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                                resources,
                                                typeInt,
                                                label
                                        ).toString()
                            }

                            val date = it.getLong(dateIndex)
                            val duration = it.getLong(durationIndex)

                            entries.add(
                                    CallLogJson.Entry(
                                            type,
                                            name,
                                            number,
                                            numberType ?: "",
                                            date,
                                            duration
                                    )
                            )
                        }
                    }

                    // The file name takes the current millisecond time, so each export writes a
                    // new file in the external cache directory.
                    val tempFile = File(
                            getApplication<Application>().externalCacheDir,
                            "call_log_${System.currentTimeMillis()}.json"
                    )
                    val callLogUri = Uri.fromFile(tempFile)
                    CallLogJson.Writer.write(CallLogJson(entries), callLogUri)
                    callLogUri
                }

                // An empty Intent that carries only the file Uri as data, which
                // CallLogContract.parseResult reads back.
                val newResult = Intent().setData(callLogUri)

                result = newResult
                loadState.value = LoadState.COMPLETE
            }
        }

        /**
         * Counts calls for four fixed windows in one query and publishes them as DayCounts.
         * COUNTS_FETCH shows the loading view and also stops onResume from starting a second load.
         */
        fun loadCounts() {
            viewModelScope.launch {
                state.value = ViewState.COUNTS_FETCH
                val today = calendar().startOfDay().timeInMillis
                val tomorrow = calendar().plusDays(1).startOfDay().timeInMillis
                // The order matters, because callCounts is read by index: today, yesterday, the
                // six previous days plus today, and the 29 previous days plus today. Each window
                // ends at a day start, and that end is exclusive.
                val ranges: List<kotlin.Pair<Long, Long>> =
                        listOf(
                                today to tomorrow,
                                calendar().plusDays(-1).startOfDay().timeInMillis to today,
                                calendar().plusDays(-6).startOfDay().timeInMillis to tomorrow,
                                calendar().plusDays(-29).startOfDay().timeInMillis to tomorrow
                        )
                val callCounts =
                        withContext(Dispatchers.IO) {
                                    queryCounts(ranges)
                                }
                                .toList()
                // Indexes 0 to 3 match the order of ranges, because queryCounts keeps the order of
                // its input.
                counts.value =
                        DayCounts(callCounts[0], callCounts[1], callCounts[2], callCounts[3])
                state.value = ViewState.CONTENT_VIEW
            }
        }

        /**
         * Counts calls in a custom range and treats the end day as inclusive. If start and end
         * fall on the same day, the window runs from that day's start to the next day's start.
         */
        fun loadRangeCount(
                startTime: Long,
                endTime: Long,
        ) {
            viewModelScope.launch {
                val ranges: List<kotlin.Pair<Long, Long>> =
                        listOf(
                                calendarOf(startTime).startOfDay().timeInMillis to
                                        calendarOf(endTime).plusDays(1).startOfDay().timeInMillis
                        )
                val callCounts =
                        withContext(Dispatchers.IO) {
                                    queryCounts(ranges)
                                }
                                .toList()
                // Updating this LiveData makes the activity refresh the custom range label and
                // button.
                rangeCounts.value = callCounts[0]
            }
        }

        /**
         * Returns one CallCounts for each distinct range, in input order, since associateWith
         * keeps insertion order. Identical ranges collapse into one map key. ranges must not be
         * empty, because minOf and maxOf throw on an empty list.
         */
        private fun queryCounts(ranges: List<kotlin.Pair<Long, Long>>): List<CallCounts> {
            // per range: incoming, outgoing and missed call counts
            val map = ranges.associateWith { IntArray(3) }

            // One query covers the span from the earliest start to the latest end, so rows are
            // fetched once and then sorted into windows in memory.
            val cursor =
                    getApplication<Application>()
                            .contentResolver
                            .query(
                                    CallLog.Calls.CONTENT_URI,
                                    arrayOf(CallLog.Calls.TYPE, CallLog.Calls.DATE),
                                    "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} < ? AND " +
                                            "${CallLog.Calls.TYPE} IN (?, ?, ?)",
                                    arrayOf(
                                                    ranges.minOf { it.first }.toString(),
                                                    ranges.maxOf { it.second }.toString()
                                            )
                                            .plus(
                                                    listOf(
                                                                    CallLog.Calls.INCOMING_TYPE,
                                                                    CallLog.Calls.OUTGOING_TYPE,
                                                                    CallLog.Calls.MISSED_TYPE
                                                            )
                                                            .map { it.toString() }
                                            ),
                                    null
                            )

            cursor?.use {
                val typeIndex = it.getColumnIndex(CallLog.Calls.TYPE)
                val dateIndex = it.getColumnIndex(CallLog.Calls.DATE)
                while (it.moveToNext()) {
                    // A row counts in every window that contains it; a call made today also adds
                    // to the today, 7-day and 30-day counts.
                    map.forEach { (dateRange, callsByType) ->
                        val date = it.getLong(dateIndex)
                        if (date >= dateRange.first && date < dateRange.second) {
                            // The IntArray slots hold incoming at 0, outgoing at 1 and missed at
                            // 2, in the same order as the CallCounts constructor arguments below.
                            when (it.getInt(typeIndex)) {
                                CallLog.Calls.INCOMING_TYPE ->
                                        callsByType[0]++
                                CallLog.Calls.OUTGOING_TYPE ->
                                        callsByType[1]++
                                CallLog.Calls.MISSED_TYPE ->
                                        callsByType[2]++
                            }
                        }
                    }
                }
            }
            return map.values.map {
                CallCounts(
                        it[0],
                        it[1],
                        it[2]
                )
            }
        }
    }

    /**
     * Holds counts for the four fixed windows; counts returns them in the order today, yesterday,
     * 7 days, 30 days, which updateCounts reads by index.
     */
    class DayCounts(
            private val today: CallCounts,
            private val yesterday: CallCounts,
            private val past7Days: CallCounts,
            private val past30Days: CallCounts
    ) {
        fun counts(incoming: Boolean, outgoing: Boolean, missed: Boolean): Array<Int> =
                arrayOf(
                        today.countSelected(incoming, outgoing, missed),
                        yesterday.countSelected(incoming, outgoing, missed),
                        past7Days.countSelected(incoming, outgoing, missed),
                        past30Days.countSelected(incoming, outgoing, missed)
                )
    }

    /**
     * Sums only the call types whose flag is true. For example, with 3 incoming, 2 outgoing and 1
     * missed, selecting incoming and missed gives 4, and selecting none gives 0.
     */
    class CallCounts(private val incoming: Int, private val outgoing: Int, private val missed: Int) {
        fun countSelected(incoming: Boolean, outgoing: Boolean, missed: Boolean) =
                (if (incoming) this.incoming else 0) +
                        (if (outgoing) this.outgoing else 0) +
                        (if (missed) this.missed else 0)
    }

    /**
     * Controls which of the four screen areas is visible; PERMISSION_REQUEST and COUNTS_FETCH both
     * show the loading view.
     */
    enum class ViewState {
        ACCESS_VIEW,
        PERMISSION_REQUEST,
        PERMISSION_VIEW,
        COUNTS_FETCH,
        CONTENT_VIEW
    }

    /**
     * PROCESSING shows progressView while an export runs; COMPLETE, once result is set, finishes
     * the activity.
     */
    enum class LoadState {
        IDLE,
        PROCESSING,
        COMPLETE
    }

    /**
     * Kept as a field so the same listener can be attached to a new picker or to one restored
     * after recreation.
     */
    private val rangeListener =
            MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> { onRangeSelected(it) }

    /**
     * Registered as a field initializer, so the launcher exists before the activity is started,
     * which registerForActivityResult requires.
     */
    private val permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                onPermissionResult(it)
            }

    /**
     * Fetched through ViewModelProvider, so a recreated activity gets the same CallLogViewModel
     * with its loaded counts and pending result.
     */
    private val viewModel: CallLogViewModel by lazy {
        ViewModelProvider(this)[CallLogViewModel::class.java]
    }

    private val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    private val contentView: View by lazy { findViewById(R.id.content_view) }
    private val accessView: View by lazy { findViewById(R.id.access_view) }

    private val incomingChip: Chip by lazy { findViewById(R.id.incoming_chip) }
    private val outgoingChip: Chip by lazy { findViewById(R.id.outgoing_chip) }
    private val missedChip: Chip by lazy { findViewById(R.id.missed_chip) }

    private val loadingView: View by lazy { findViewById(R.id.loading_view) }
    private val permissionView: View by lazy { findViewById(R.id.permission_view) }
    private val progressView: View by lazy {
        // The empty click listener makes progressView clickable, so it takes taps while it is
        // visible.
        findViewById<View>(R.id.progress_view).apply { setOnClickListener { /* no-op */} }
    }

    private val todayView: View by lazy { findViewById(R.id.today_view) }
    private val yesterdayView: View by lazy { findViewById(R.id.yesterday_view) }
    private val past7DaysView: View by lazy { findViewById(R.id.past_7_days_view) }
    private val past30DaysView: View by lazy { findViewById(R.id.past_30_days_view) }
    private val customRangeView: View by lazy { findViewById(R.id.custom_range_view) }
    private val dateRangeText: TextView by lazy { findViewById(R.id.date_range_text) }
    private val todayCountText: TextView by lazy { findViewById(R.id.today_count_text) }
    private val yesterdayCountText: TextView by lazy { findViewById(R.id.yesterday_count_text) }
    private val past7DaysCountText: TextView by lazy { findViewById(R.id.past_7_days_count_text) }
    private val past30DaysCountText: TextView by lazy { findViewById(R.id.past_30_days_count_text) }
    private val totalCountText: TextView by lazy { findViewById(R.id.total_count_text) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_log_picker)

        findViewById<Toolbar>(R.id.toolbar).also {
            ViewCompat.setOnApplyWindowInsetsListener(it, BaseActivity.ToolbarInsetsListener())
            setSupportActionBar(it)
        }
        enableHomeAsUp()

        ViewCompat.setOnApplyWindowInsetsListener(contentView, BaseActivity.ListInsetsListener())

        findViewById<Button>(R.id.help_button).setOnClickListener { openHelpPage(it) }
        findViewById<Button>(R.id.permission_button).setOnClickListener { onPermissionButtonClicked(it) }

        // Each chip gets its saved state, which defaults to checked when nothing is stored, and
        // then saves any change under its own key.
        listOf(incomingChip, outgoingChip, missedChip).forEach { chip ->
            val key = when (chip.id) {
                R.id.incoming_chip -> PREF_INCOMING
                R.id.outgoing_chip -> PREF_OUTGOING
                R.id.missed_chip   -> PREF_MISSED
                else               -> ""
            }
            chip.isChecked = preferences.getBoolean(key, true)
            chip.setOnCheckedChangeListener { button, isChecked ->
                onChipToggled(key, button, isChecked)
            }
        }

        // The labels show the same windows that loadCounts and the click handlers use: today,
        // yesterday, six days ago through today, and 29 days ago through today.
        val today = calendar().timeInMillis
        findViewById<TextView>(R.id.today_label).text = DateUtils.formatDateTime(this, today, DateUtils.FORMAT_SHOW_YEAR)
        findViewById<TextView>(R.id.yesterday_label).text = DateUtils.formatDateTime(this, calendar().plusDays(-1).timeInMillis, DateUtils.FORMAT_SHOW_YEAR)
        findViewById<TextView>(R.id.past_7_days_label).text = DateUtils.formatDateRange(this, calendar().plusDays(-6).timeInMillis, today, DateUtils.FORMAT_SHOW_YEAR)
        findViewById<TextView>(R.id.past_30_days_label).text = DateUtils.formatDateRange(this, calendar().plusDays(-29).timeInMillis, today, DateUtils.FORMAT_SHOW_YEAR)
        findViewById<View>(R.id.pick_range_view).setOnClickListener { onCustomRangeClicked(it) }
        todayView.setOnClickListener { onTodayClicked(it) }
        yesterdayView.setOnClickListener { onYesterdayClicked(it) }
        past7DaysView.setOnClickListener { onPast7DaysClicked(it) }
        past30DaysView.setOnClickListener { onPast30DaysClicked(it) }
        customRangeView.setOnClickListener { onCustomRangeButtonClicked(it) }

        // Runs before rangeCounts has a value, so the custom range button starts disabled with a
        // count of 0.
        updateLabels()

        // After recreation the fragment manager brings back a picker that was still showing. Its
        // old listeners are replaced with this activity's rangeListener, so a confirmed selection
        // reaches the current instance.
        @Suppress("UNCHECKED_CAST")
        (supportFragmentManager.findFragmentByTag(PICK_RANGE_TAG) as? MaterialDatePicker<Pair<Long, Long>>)
                ?.let {
                    it.clearOnPositiveButtonClickListeners()
                    it.addOnPositiveButtonClickListener(rangeListener)
                }

        // The observers come last, so every view they touch has already been set up when LiveData
        // delivers its current values.
        viewModel.state.observe(this) { onStateChanged(it) }
        viewModel.counts.observe(this) { updateCounts() }
        viewModel.rangeCounts.observe(this) { updateLabels() }
        viewModel.loadState.observe(this) { onLoadStateChanged(it) }
    }

    /**
     * Loads counts only when permission is granted, no fetch is running and no counts are cached,
     * so resuming or rotating does not query again. A permission request starts only when none is
     * pending and the denial screen is not showing, which keeps the request from repeating on
     * every resume.
     */
    override fun onResume() {
        super.onResume()
        if (viewModel.state.value != ViewState.ACCESS_VIEW) {
            if (hasCallLogPermission() &&
                            viewModel.state.value != ViewState.COUNTS_FETCH &&
                            viewModel.counts.value == null
            ) {
                viewModel.loadCounts()
                // The custom range count is loaded only when a range was saved earlier, meaning
                // both stored values are positive.
                getCustomRange().takeIf { it.first > 0L && it.second > 0L }?.let {
                    viewModel.loadRangeCount(it.first, it.second)
                }
            }

            if (!hasCallLogPermission() &&
                            viewModel.state.value != ViewState.PERMISSION_REQUEST &&
                            viewModel.state.value != ViewState.PERMISSION_VIEW
            ) {
                requestCallLogPermission()
            }
        }
    }

    private fun hasCallLogPermission() =
            ContextCompat.checkSelfPermission(this, READ_CALL_LOG) == PERMISSION_GRANTED

    /**
     * Returns the saved start and end, or 0 to 0 when no range was picked.
     */
    private fun getCustomRange() = preferences.let {
        val first = it.getLong(PREF_CUSTOM_START, 0L)
        val second = it.getLong(PREF_CUSTOM_END, 0L)
        first to second
    }

    /**
     * Does nothing until counts are loaded. A row whose count for the selected types is 0 is
     * disabled, so an empty window cannot be exported.
     */
    private fun updateCounts() {
        viewModel.counts.value?.let {
            val counts = it.counts(
                    incomingChip.isChecked,
                    outgoingChip.isChecked,
                    missedChip.isChecked
            )
            todayCountText.text = counts[0].asCallCountString()
            todayView.isEnabled = counts[0] > 0

            yesterdayCountText.text = counts[1].asCallCountString()
            yesterdayView.isEnabled = counts[1] > 0

            past7DaysCountText.text = counts[2].asCallCountString()
            past7DaysView.isEnabled = counts[2] > 0

            past30DaysCountText.text = counts[3].asCallCountString()
            past30DaysView.isEnabled = counts[3] > 0
        }
    }

    /**
     * The custom range button is enabled only when a range is saved and its count for the selected
     * types is above 0. A missing rangeCounts counts as 0.
     */
    private fun updateLabels() {
        val rangeStartAndEndTime = getCustomRange()
        val customRangeExist = rangeStartAndEndTime.first > 0L && rangeStartAndEndTime.second > 0L
        val customRangeCallCounts = viewModel.rangeCounts.value?.countSelected(
            incomingChip.isChecked,
            outgoingChip.isChecked,
            missedChip.isChecked) ?: 0
        // The date text falls back to a fixed placeholder when no range is saved.
        dateRangeText.text =
                if (customRangeExist) {
                    DateUtils.formatDateRange(
                            this,
                            rangeStartAndEndTime.first,
                            rangeStartAndEndTime.second,
                            DateUtils.FORMAT_SHOW_YEAR
                    )
                } else {
                    "??? - ???"
                }
        totalCountText.text = customRangeCallCounts.asCallCountString()
        customRangeView.isEnabled = customRangeExist && customRangeCallCounts > 0
    }

    private fun openHelpPage(inputView: View) {
        UriOpener.open(this, Uri.parse(getString(R.string.call_log_picker_help_url)))
    }

    /**
     * Exactly one of the four areas is visible for each state; the loading view covers both the
     * permission request and the count fetch.
     */
    private fun onStateChanged(state: ViewState) {
        accessView.isVisible = state == ViewState.ACCESS_VIEW
        loadingView.isVisible =
                state == ViewState.PERMISSION_REQUEST || state == ViewState.COUNTS_FETCH
        permissionView.isVisible = state == ViewState.PERMISSION_VIEW
        contentView.isVisible = state == ViewState.CONTENT_VIEW
    }

    /**
     * Finishing needs COMPLETE and a non-null result together, so the COMPLETE value LiveData
     * delivers again after recreation still finishes with the same stored result.
     */
    private fun onLoadStateChanged(state: LoadState) {
        progressView.isVisible = state == LoadState.PROCESSING
        if (state == LoadState.COMPLETE && viewModel.result != null) {
            setResult(RESULT_OK, viewModel.result)
            finish()
        }
    }

    /**
     * Saves the chip's new state, then recomputes the shown counts from data already loaded,
     * without running a query.
     */
    private fun onChipToggled(pref: String, inputView: View, isOn: Boolean) {
        preferences.edit().putBoolean(pref, isOn).apply()
        updateCounts()
        updateLabels()
    }

    /**
     * If the permission is denied and Android says no rationale should be shown, the app details
     * settings screen is opened so the user can grant it there; otherwise the permission dialog is
     * requested again.
     */
    private fun onPermissionButtonClicked(inputView: View) {
        if (ContextCompat.checkSelfPermission(this, READ_CALL_LOG) != PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(this, READ_CALL_LOG)
        ) {
            with(Intent(ACTION_APPLICATION_DETAILS_SETTINGS)) {
                data = Uri.fromParts("package", packageName, null)
                startActivity(this)
            }
        } else {
            requestCallLogPermission()
        }
    }

    /**
     * Exports today, from today's start to tomorrow's start, with the currently checked types.
     */
    private fun onTodayClicked(inputView: View) {
        viewModel.exportCallLog(
                calendar().startOfDay().timeInMillis,
                calendar().plusDays(1).startOfDay().timeInMillis,
                incomingChip.isChecked,
                outgoingChip.isChecked,
                missedChip.isChecked
        )
    }

    /**
     * Exports yesterday, from yesterday's start up to, but not including, today's start.
     */
    private fun onYesterdayClicked(inputView: View) {
        viewModel.exportCallLog(
                calendar().plusDays(-1).startOfDay().timeInMillis,
                calendar().startOfDay().timeInMillis,
                incomingChip.isChecked,
                outgoingChip.isChecked,
                missedChip.isChecked
        )
    }

    /**
     * Uses the same window as the 7-day count: six days back through the end of today.
     */
    private fun onPast7DaysClicked(inputView: View) {
        viewModel.exportCallLog(
                calendar().plusDays(-6).startOfDay().timeInMillis,
                calendar().plusDays(1).startOfDay().timeInMillis,
                incomingChip.isChecked,
                outgoingChip.isChecked,
                missedChip.isChecked
        )
    }

    /**
     * Uses the same window as the 30-day count: 29 days back through the end of today.
     */
    private fun onPast30DaysClicked(inputView: View) {
        viewModel.exportCallLog(
                calendar().plusDays(-29).startOfDay().timeInMillis,
                calendar().plusDays(1).startOfDay().timeInMillis,
                incomingChip.isChecked,
                outgoingChip.isChecked,
                missedChip.isChecked
        )
    }

    /**
     * Opens a range picker that allows only dates up to now and preselects the saved range if one
     * exists.
     */
    private fun onCustomRangeClicked(inputView: View) {
        MaterialDatePicker.Builder.dateRangePicker()
                .setCalendarConstraints(
                    CalendarConstraints.Builder().setValidator(DateValidatorPointBackward.now()).build()
                ).setSelection(
                    getCustomRange()
                        .takeIf { it.first > 0L && it.second > 0L }
                        ?.let { Pair(it.first, it.second) }
                )
                .build()
                .apply { addOnPositiveButtonClickListener(rangeListener) }
                .show(
                        supportFragmentManager,
                        PICK_RANGE_TAG
                )
    }

    /**
     * Runs only when the button is enabled, which updateLabels allows only for a saved range. The
     * end day is made inclusive by moving the exclusive end to the start of the next day.
     */
    private fun onCustomRangeButtonClicked(inputView: View) {
        val rangeStartAndEndTime = getCustomRange()
        viewModel.exportCallLog(
                calendarOf(rangeStartAndEndTime.first).startOfDay().timeInMillis,
                calendarOf(rangeStartAndEndTime.second).plusDays(1).startOfDay().timeInMillis,
                incomingChip.isChecked,
                outgoingChip.isChecked,
                missedChip.isChecked
        )
    }

    /**
     * Saves the picked range, then sets rangeCounts to zero so the button stays disabled and shows
     * 0 until loadRangeCount publishes the real count.
     */
    private fun onRangeSelected(selection: Pair<Long, Long>) {
        preferences.edit()
                .putLong(PREF_CUSTOM_START, selection.first)
                .putLong(PREF_CUSTOM_END, selection.second)
                .apply()
        updateLabels()
        viewModel.rangeCounts.value = CallCounts(0, 0, 0)
        viewModel.loadRangeCount(selection.first, selection.second)
    }

    /**
     * On denial the permission view is shown; its button then either asks again or opens settings.
     */
    private fun onPermissionResult(isGranted: Boolean) {
        viewModel.state.value =
                if (isGranted) ViewState.CONTENT_VIEW else ViewState.PERMISSION_VIEW
    }

    /**
     * Sets PERMISSION_REQUEST before launching, so onResume does not start another request while
     * the dialog is open.
     */
    private fun requestCallLogPermission() {
        viewModel.state.value = ViewState.PERMISSION_REQUEST
        permissionLauncher.launch(READ_CALL_LOG)
    }

    /**
     * Formats a count with the call_counts string resource, passing the number as text.
     */
    private fun Int.asCallCountString(): String =
            this@CallLogPickerActivity.getString(R.string.call_counts, toString())
}
