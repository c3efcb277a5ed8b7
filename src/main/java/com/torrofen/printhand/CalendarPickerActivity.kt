/*
 * Lets the user pick calendars and a date range, then exports the matching calendar event
 * instances to a JSON file and returns its Uri as the activity result. On resume the activity
 * checks READ_CALENDAR and asks the view model to count instances per calendar for today,
 * tomorrow, the next 7 and 30 days and an optional saved custom range. It shows those counts on
 * buttons and a row of calendar chips. The enabled calendars and the custom range live in default
 * shared preferences, while the view model holds the loaded calendars, counts and process state as
 * LiveData that survive recreation. A range button runs exportEvents off the main thread, and when
 * processState turns COMPLETE the activity sets its result from the view model's intent and
 * finishes.
 */
package com.torrofen.printhand

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.core.view.ViewCompat
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.appcompat.widget.Toolbar
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.material.chip.Chip
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import export.CalendarData
import com.torrofen.CrashReporter
import util.CalendarUtils
import android.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONException
import java.io.File

class CalendarPickerActivity : BaseActivity() {

    /**
     * Launches this picker with no input. parseResult ignores the result code and returns the data
     * of the returned intent: the exported file Uri after a successful export, and null when the
     * activity finishes without setting a result, since then no intent comes back.
     */
    class CalendarPickerContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(
            context: Context,
            input: Void?
        ): Intent = Intent(context, CalendarPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return intent?.data
        }
    }

    companion object {

    }

    /**
     * Per-calendar counts for the four fixed ranges. It is a plain class, so equality is by
     * identity: the in and minus checks in the activity only match the exact instances the view
     * model published.
     */
    class CalendarInfo(
        val id: Long,
        val name: String,
        val color: Int,
        val todayCount: Int,
        val tomorrowCount: Int,
        val next7Count: Int,
        val next30Count: Int
    )

    /**
     * Drives which of the loading, permission and content views is visible; see updateViewState.
     */
    enum class ViewState { PERMISSION_REQUEST, PERMISSION_VIEW, COUNTS_FETCH, CONTENT_VIEW }

    enum class ProcessState { IDLE, PROCESSING, COMPLETE }

    class CalendarViewModel(application: Application) : AndroidViewModel(application) {

        /**
         * Starts as CONTENT_VIEW. loadCounts switches it to COUNTS_FETCH and back, and the
         * activity sets the two permission states.
         */
        val viewState: MutableLiveData<ViewState> = MutableLiveData(ViewState.CONTENT_VIEW)

        /**
         * Null until the first loadCounts finishes; onResume treats null as a sign that counts
         * still need loading.
         */
        val calendars: MutableLiveData<List<CalendarInfo>> = MutableLiveData()

        /**
         * Event counts per calendar id for the saved custom range only.
         */
        val counts: MutableLiveData<Map<Long, Int>> = MutableLiveData()

        val processState: MutableLiveData<ProcessState> = MutableLiveData(ProcessState.IDLE)

        /**
         * Set only after the export file is written and before processState turns COMPLETE, so the
         * observer can read it on that change.
         */
        var resultIntent: Intent? = null

        /**
         * Counts instances for the four fixed ranges in one provider pass, then reads the calendar
         * list and joins the counts to it by id. It runs in viewModelScope, so it keeps going
         * across activity recreation.
         */
        fun loadCounts(customRangeStart: Long, customRangeEnd: Long) {
            viewModelScope.launch {
                viewState.value = ViewState.COUNTS_FETCH
                val todayMillis = CalendarUtils.toQueryMillis(
                    CalendarUtils.startOfDay(
                        CalendarUtils.now()
                    ).timeInMillis
                )
                val tomorrowMillis = CalendarUtils.toQueryMillis(
                    CalendarUtils.startOfDay(
                        CalendarUtils.addDays(
                            CalendarUtils.now(),
                            1
                        )
                    ).timeInMillis
                )
                val theDayAfterTomorrowMillis = CalendarUtils.toQueryMillis(
                    CalendarUtils.startOfDay(
                        CalendarUtils.addDays(
                            CalendarUtils.now(),
                            2
                        )
                    ).timeInMillis
                )
                val next7DaysMillis = CalendarUtils.toQueryMillis(
                    CalendarUtils.startOfDay(
                        CalendarUtils.addDays(
                            CalendarUtils.now(),
                            7
                        )
                    ).timeInMillis
                )
                val next30DaysMillis = CalendarUtils.toQueryMillis(
                    CalendarUtils.startOfDay(
                        CalendarUtils.addDays(
                            CalendarUtils.now(),
                            30
                        )
                    ).timeInMillis
                )
                // Each pair is a start-to-end window with an exclusive end. The order fixes the
                // indexes read below: 0 today, 1 tomorrow, 2 next 7 days, 3 next 30 days.
                val ranges = listOf(
                    todayMillis to tomorrowMillis,
                    tomorrowMillis to theDayAfterTomorrowMillis,
                    todayMillis to next7DaysMillis,
                    todayMillis to next30DaysMillis,
                )
                val ranges2Counters = countsForRanges(ranges)
                val todayCounter = ranges2Counters[0]
                val tomorrowCounter = ranges2Counters[1]
                val next7DaysCounter = ranges2Counters[2]
                val next30DaysCounter = ranges2Counters[3]
                val calendars = mutableListOf<CalendarInfo>()
                // The provider query runs on the default dispatcher; the LiveData values below are
                // set afterwards back on the scope's main dispatcher.
                withContext(Dispatchers.Default) {
                    getApplication<Application>().contentResolver.query(
                        CalendarContract.Calendars.CONTENT_URI,
                        arrayOf(
                            CalendarContract.Calendars._ID,
                            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                            CalendarContract.Calendars.CALENDAR_COLOR
                        ),
                        null,
                        null,
                        null
                    )?.use {
                        val idColumn = it.getColumnIndex(CalendarContract.Calendars._ID)
                        val nameColumn =
                            it.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                        val colorColumn = it.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR)
                        // A calendar with no instance in a range has no key in that counter, so it
                        // gets 0.
                        while (it.moveToNext()) {
                            val calendarInfo = CalendarInfo(
                                it.getLong(idColumn),
                                it.getString(nameColumn),
                                it.getInt(colorColumn),
                                todayCounter[it.getLong(idColumn)] ?: 0,
                                tomorrowCounter[it.getLong(idColumn)] ?: 0,
                                next7DaysCounter[it.getLong(idColumn)] ?: 0,
                                next30DaysCounter[it.getLong(idColumn)] ?: 0
                            )
                            calendars.add(calendarInfo)
                        }
                    }
                }
                this@CalendarViewModel.calendars.value = calendars
                // Zero in either end means no custom range was saved, so counts stays untouched.
                if (customRangeStart > 0 && customRangeEnd > 0) {
                    counts.value = rangeCounts(customRangeStart, customRangeEnd)
                }
                // Set last, so the content view appears only after calendars holds its new value.
                viewState.value = ViewState.CONTENT_VIEW
            }
        }

        /**
         * Refreshes only the custom-range counts and leaves viewState alone, so no loading view
         * appears.
         */
        fun loadCustomCounts(customRangeStart: Long, customRangeEnd: Long) {
            viewModelScope.launch {
                counts.value = rangeCounts(customRangeStart, customRangeEnd)
            }
        }

        /**
         * Turns picked start and end days into an inclusive day window: it opens at the start of
         * the start day and closes at the start of the day after the end day. If start and end
         * fall on the same day, the window spans exactly that day.
         */
        private suspend fun rangeCounts(
            customRangeStart: Long,
            customRangeEnd: Long
        ): MutableMap<Long, Int> {
            val range = CalendarUtils.toQueryMillis(
                CalendarUtils.startOfDay(
                    CalendarUtils.calendarOf(customRangeStart)
                ).timeInMillis
            ) to CalendarUtils.toQueryMillis(
                CalendarUtils.startOfDay(
                    CalendarUtils.addDays(
                        CalendarUtils.calendarOf(customRangeEnd),
                        1
                    )
                ).timeInMillis
            )
            val ranges2Counters = countsForRanges(listOf(range))
            return ranges2Counters[0]
        }

        /**
         * Counts instances per calendar for several windows with one provider query over their
         * union. The pairs are map keys, so each window must be a distinct pair; equal pairs would
         * share one counter and shorten the result. The list must not be empty, because minOf
         * throws on an empty list. The result keeps input order, as associateWith builds an
         * insertion-ordered map.
         */
        private suspend fun countsForRanges(ranges: List<Pair<Long, Long>>): List<MutableMap<Long, Int>> {
            val ranges2Counters = ranges.associateWith { mutableMapOf<Long, Int>() }
            withContext(Dispatchers.Default) {
                // Example: the windows today-to-tomorrow and today-to-30-day-end give one query
                // from today to the 30-day end; each returned row is then tested against every
                // window.
                val queryRange =
                    ranges.minOf { it.first } to ranges.maxOf { it.second }
                CalendarContract.Instances.query(
                    getApplication<Application>().contentResolver,
                    arrayOf(
                        CalendarContract.Instances.CALENDAR_ID,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END
                    ),
                    queryRange.first,
                    queryRange.second
                )?.use {
                    val calendarIdColumn = it.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)
                    val beginColumn = it.getColumnIndex(CalendarContract.Instances.BEGIN)
                    val endColumn = it.getColumnIndex(CalendarContract.Instances.END)
                    while (it.moveToNext()) {
                        for ((range, counter) in ranges2Counters) {
                            // Overlap test with exclusive ends: an instance from 23:00 one day to
                            // 01:00 the next counts in both days' windows, while one that ends
                            // exactly at a window's start does not.
                            if (it.getLong(beginColumn) < range.second &&
                                it.getLong(endColumn) > range.first
                            ) {
                                val calendarId = it.getLong(calendarIdColumn)
                                // An instance that falls in several windows is counted once in
                                // each of them.
                                counter[calendarId] = (counter[calendarId] ?: 0) + 1
                            }
                        }
                    }
                }
            }
            // If the provider returns no cursor, each map stays empty and every count reads as 0.
            return ranges2Counters.values.toList()
        }

        /**
         * Collects instances from the given calendars between startDate and endDate, groups them
         * by day and writes them as CalendarData to a new JSON file in the external cache dir.
         * processState goes PROCESSING then COMPLETE, and the activity finishes on COMPLETE.
         */
        fun exportEvents(
            startDate: Long,
            endDate: Long,
            calendars: List<CalendarInfo>
        ) {
            viewModelScope.launch {
                processState.value = ProcessState.PROCESSING
                val resultUri = withContext(Dispatchers.Default) {
                    val rangeStart = CalendarUtils.toQueryMillis(CalendarUtils.calendarOf(startDate).timeInMillis)
                    val rangeEnd = CalendarUtils.toQueryMillis(CalendarUtils.calendarOf(endDate).timeInMillis)
                    val events = mutableMapOf<Long, MutableList<CalendarData.Event>>()
                    CalendarContract.Instances.query(
                        getApplication<Application>().contentResolver,
                        arrayOf(
                            CalendarContract.Instances.CALENDAR_ID,
                            CalendarContract.Instances.BEGIN,
                            CalendarContract.Instances.END,
                            CalendarContract.Instances.ALL_DAY,
                            CalendarContract.Instances.DISPLAY_COLOR,
                            CalendarContract.Instances.TITLE,
                            CalendarContract.Instances.DESCRIPTION,
                            CalendarContract.Instances.EVENT_LOCATION
                        ),
                        rangeStart,
                        rangeEnd
                    )?.use {
                        val calendarIdColumn = it.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)
                        val beginColumn = it.getColumnIndex(CalendarContract.Instances.BEGIN)
                        val endColumn = it.getColumnIndex(CalendarContract.Instances.END)
                        val allDayColumn = it.getColumnIndex(CalendarContract.Instances.ALL_DAY)
                        val colorColumn = it.getColumnIndex(CalendarContract.Instances.DISPLAY_COLOR)
                        val titleColumn = it.getColumnIndex(CalendarContract.Instances.TITLE)
                        val descriptionColumn =
                            it.getColumnIndex(CalendarContract.Instances.DESCRIPTION)
                        val locationColumn =
                            it.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)
                        while (it.moveToNext()) {
                            // Skips rows from calendars the user turned off. Matching is by id, so
                            // it does not depend on CalendarInfo identity.
                            if (calendars.none { calendar -> calendar.id == it.getLong(calendarIdColumn) }) {
                                continue
                            }
                            val dtend = it.getLong(endColumn)
                            val dtStart = it.getLong(beginColumn)
                            // Same exclusive-end overlap test as countsForRanges.
                            if (dtStart < rangeEnd && dtend > rangeStart) {
                                // The color gets its alpha byte forced to full so it draws opaque,
                                // and a missing color falls back to black. All-day instances get
                                // their start as their end time too, so they carry a single time.
                                val event = CalendarData.Event(
                                    if (it.isNull(colorColumn)) Color.BLACK or 0xFF000000.toInt() else it.getInt(colorColumn) or 0xFF000000.toInt(),
                                    it.getString(titleColumn),
                                    it.getString(descriptionColumn),
                                    it.getString(locationColumn),
                                    CalendarUtils.toEventTime(dtStart),
                                    if (it.getInt(allDayColumn) != 0) CalendarUtils.toEventTime(dtStart) else CalendarUtils.toEventTime(dtend)
                                )
                                // Buckets the event under each 24-hour step from rangeStart whose
                                // window it overlaps. Example: when the ends are seven days apart
                                // the loop visits seven steps, and an event spanning two of them
                                // is added to both. Steps are fixed multiples of DAY_IN_MILLIS
                                // from rangeStart, and a day with no events gets no entry.
                                for (day in (rangeStart until rangeEnd).step(DateUtils.DAY_IN_MILLIS)) {
                                    if (dtStart < day + DateUtils.DAY_IN_MILLIS && dtend > day) {
                                        if (events[day] == null) {
                                            events[day] = mutableListOf()
                                        }
                                        events[day]?.add(event)
                                    }
                                }
                            }
                        }
                    }
                    // The map keeps insertion order, so days appear in the order their first event
                    // was added rather than sorted by time.
                    val date2Events = arrayListOf<CalendarData.Day>()
                    for ((date, events) in events) {
                        date2Events.add(CalendarData.Day(date, events))
                    }
                    // A timestamp in the name gives each export its own file; the Uri handed back
                    // is a file Uri made by toUri.
                    val cachedFile =
                        File(
                            getApplication<Application>().externalCacheDir,
                            "calendar_${System.currentTimeMillis()}.json"
                        )
                    val uri = cachedFile.toUri()
                    CalendarData.write(CalendarData(date2Events), uri)
                    uri
                }
                // Assigned before COMPLETE is set, so the observer finds the intent.
                resultIntent = Intent()
                    .setData(resultUri)
                processState.value = ProcessState.COMPLETE
            }
        }
    }

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires; the boolean says whether READ_CALENDAR was granted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        onPermissionResult(it)
    }

    /**
     * Scoped to this activity, so it and its running coroutines outlive configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this)[CalendarViewModel::class.java]
    }

    /**
     * Calendars whose chips are checked; exports and all summed counts use only these.
     * bindCalendars rebuilds it from viewModel.calendars.
     */
    private var calendars: MutableList<CalendarInfo> = mutableListOf()

    private val contentContainer by lazy { findViewById<View>(R.id.content) }

    private val loadingView by lazy { findViewById<View>(R.id.loading) }

    private val permissionView by lazy { findViewById<View>(R.id.permission) }

    /**
     * The click listener is attached on first access, which is the first run of
     * onProcessStateChanged, so the overlay consumes clicks whenever it is visible.
     */
    private val progressView by lazy {
        findViewById<View>(R.id.progress)
            .also {
                it.setOnClickListener { view -> onOverlayClick(view) }
            }
    }

    private val chipFlow by lazy {
        findViewById<Flow>(R.id.calendars_flow)
    }

    /**
     * Chips are added to the Flow's parent, because a Flow only arranges views that are children
     * of the same ConstraintLayout.
     */
    private val chipContainer by lazy {
        chipFlow.parent as ViewGroup
    }

    private val todayButton by lazy {
        findViewById<View>(R.id.today)
    }

    private val tomorrowButton by lazy {
        findViewById<View>(R.id.tomorrow)
    }

    private val next7DaysButton by lazy {
        findViewById<View>(R.id.next_7_days)
    }

    private val next30DaysButton by lazy {
        findViewById<View>(R.id.next_30_days)
    }

    private val savedRangeButton by lazy {
        findViewById<View>(R.id.saved_range)
    }

    private val rangeLabel by lazy {
        findViewById<TextView>(R.id.saved_range_dates)
    }

    private val todayCountText by lazy {
        findViewById<TextView>(R.id.today_count)
    }

    private val tomorrowCountText by lazy {
        findViewById<TextView>(R.id.tomorrow_count)
    }

    private val next7CountText by lazy {
        findViewById<TextView>(R.id.next_7_days_count)
    }

    private val next30CountText by lazy {
        findViewById<TextView>(R.id.next_30_days_count)
    }

    private val customRangeCountText by lazy {
        findViewById<TextView>(R.id.saved_range_count)
    }

    /**
     * Kept in a field so onCreate can attach the same listener to a date picker restored after
     * recreation.
     */
    private val rangePickerListener = MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>> {
        applyCustomRange(it)
    }
    
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    /**
     * Zero in either key means no custom range has been saved; callers check that both ends are
     * greater than 0.
     */
    private val savedCustomRange: Pair<Long, Long>
        get() = prefs.getLong(
            "calendar_picker_custom_start",
            0
        ) to prefs.getLong(
            "calendar_picker_custom_end",
            0
        )
    
    private val hasCalendarPermission get() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Shows the loading view while the system dialog is up, and that state also stops onResume
     * from asking again meanwhile.
     */
    private fun requestCalendarPermission() {
        viewModel.viewState.value = ViewState.PERMISSION_REQUEST
        permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
    }

    /**
     * Asks again when the permission is held or the system says a rationale applies. Otherwise the
     * request may not show a dialog, so the app details settings screen is opened for the user to
     * grant it there; coming back runs onResume, which loads counts once the permission is held.
     */
    private fun onPermissionButtonClick(view: View) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.READ_CALENDAR
            )
        ) {
            requestCalendarPermission()
        } else {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts(
                        "package",
                        packageName,
                        null
                    )
                )
            )
        }
    }

    // Consumes clicks so they don't reach the views below the overlay.
    private fun onOverlayClick(view: View) {
        
    }

    /**
     * Opens the range picker preselected with the saved range when both ends are set. The tag
     * range is what onCreate looks up to attach the listener again.
     */
    private fun onCustomRangeClick(view: View) {
        val customRangePicker = MaterialDatePicker.Builder.dateRangePicker()
            .setSelection(savedCustomRange.run {
                if (first > 0 && second > 0) {
                    androidx.core.util.Pair(first, second)
                } else {
                    null
                }
            })
            .build()
        customRangePicker.addOnPositiveButtonClickListener(rangePickerListener)
        customRangePicker.show(supportFragmentManager, "range")
    }

    /**
     * Exports from the start of today to the start of tomorrow; exportEvents applies calendarOf
     * and toQueryMillis to both values.
     */
    private fun onTodayClick(view: View) {
        requestExport(
            CalendarUtils.startOfDay(
                CalendarUtils.now()
            ).timeInMillis,
            CalendarUtils.startOfDay(
                CalendarUtils.addDays(
                    CalendarUtils.now(),
                    1
                )
            ).timeInMillis
        )
    }

    private fun onTomorrowClick(view: View) {
        requestExport(
            CalendarUtils.startOfDay(
                CalendarUtils.addDays(
                    CalendarUtils.now(),
                    1
                )
            ).timeInMillis,
            CalendarUtils.startOfDay(
                CalendarUtils.addDays(
                    CalendarUtils.now(),
                    2
                )
            ).timeInMillis
        )
    }

    /**
     * The end is the start of the day seven days on, so the export covers seven whole days
     * including today, matching the next 7 days count window.
     */
    private fun onNext7DaysClick(view: View) {
        requestExport(
            CalendarUtils.startOfDay(
                CalendarUtils.now()
            ).timeInMillis,
            CalendarUtils.startOfDay(
                CalendarUtils.addDays(
                    CalendarUtils.now(),
                    7
                )
            ).timeInMillis
        )
    }

    private fun onNext30DaysClick(view: View) {
        requestExport(
            CalendarUtils.startOfDay(
                CalendarUtils.now()
            ).timeInMillis,
            CalendarUtils.startOfDay(
                CalendarUtils.addDays(
                    CalendarUtils.now(),
                    30
                )
            ).timeInMillis
        )
    }

    /**
     * Same inclusive end as rangeCounts: the export stops at the start of the day after the saved
     * end day, so it exports what the saved-range count counted. Zero ends are not checked here;
     * the button is enabled only when updateSummary found a saved range.
     */
    private fun onSavedRangeClick(view: View) {
        savedCustomRange.run {
            requestExport(
                CalendarUtils.startOfDay(CalendarUtils.calendarOf(first)).timeInMillis,
                CalendarUtils.startOfDay(
                    CalendarUtils.addDays(
                        CalendarUtils.calendarOf(second),
                        1
                    )
                ).timeInMillis
            )
        }
    }

    /**
     * A denial shows the permission view, and onResume does not request again while that view is
     * shown.
     */
    private fun onPermissionResult(result: Boolean) {
        viewModel.viewState.value = if (result) ViewState.CONTENT_VIEW else ViewState.PERMISSION_VIEW
    }

    /**
     * Saves the picked range, then updates the label at once. counts is reset to an empty map so
     * the observer shows zero and disables the saved-range button until loadCustomCounts delivers
     * the new counts.
     */
    private fun applyCustomRange(range: androidx.core.util.Pair<Long, Long>) {
        prefs.edit().putLong(
            "calendar_picker_custom_start",
            range.first
        ).putLong(
            "calendar_picker_custom_end",
            range.second
        ).apply()
        updateSummary()
        viewModel.counts.value = mapOf()
        viewModel.loadCustomCounts(
            range.first,
            range.second
        )
    }

    /**
     * Exports only the calendars enabled at the moment of the click.
     */
    private fun requestExport(
        startDate: Long,
        endDate: Long
    ) = viewModel.exportEvents(startDate, endDate, calendars)

    /**
     * PERMISSION_REQUEST and COUNTS_FETCH show only the loading view, PERMISSION_VIEW only the
     * permission view, CONTENT_VIEW only the content.
     */
    private fun updateViewState(viewState: ViewState) {
        loadingView.visibility = when (viewState) {
            ViewState.PERMISSION_REQUEST, ViewState.COUNTS_FETCH -> View.VISIBLE
            else -> View.GONE
        }
        permissionView.visibility = if (viewState == ViewState.PERMISSION_VIEW) {
            View.VISIBLE
        } else {
            View.GONE
        }
        contentContainer.visibility = if (viewState != ViewState.CONTENT_VIEW) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * The custom count sums the enabled calendars' entries in viewModel.counts; a null or reset
     * map gives 0. The saved-range button is usable only when a range is saved and holds at least
     * one instance.
     */
    private fun updateSummary() {
        val (customRangeStart, customRangeEnd) = savedCustomRange
        val hasCustomRange = customRangeStart > 0 && customRangeEnd > 0
        val customRangeCount = calendars.sumOf {
            viewModel.counts.value?.get(it.id) ?: 0
        }
        // The label shows the picked days as stored, while the queries extend the end to the start
        // of the following day.
        rangeLabel.text = if (hasCustomRange) {
            DateUtils.formatDateRange(
                this,
                customRangeStart,
                customRangeEnd,
                DateUtils.FORMAT_SHOW_YEAR
            )
        } else {
            "??? - ???"
        }
        customRangeCountText.text = formatCountLabel(customRangeCount)
        savedRangeButton.isEnabled = hasCustomRange && customRangeCount > 0
    }

    /**
     * Sums each fixed range over enabled calendars only and disables a button whose sum is 0, so
     * an export with no events cannot be started.
     */
    private fun updateCountLabels() {
        val todayCount = calendars.sumOf { it.todayCount }
        todayCountText.text = formatCountLabel(todayCount)
        todayButton.isEnabled = todayCount > 0
        val tomorrowCount = calendars.sumOf { it.tomorrowCount }
        tomorrowCountText.text = formatCountLabel(tomorrowCount)
        tomorrowButton.isEnabled = tomorrowCount > 0
        val next7Count = calendars.sumOf { it.next7Count }
        next7CountText.text = formatCountLabel(next7Count)
        next7DaysButton.isEnabled = next7Count > 0
        val next30Count = calendars.sumOf { it.next30Count }
        next30CountText.text = formatCountLabel(next30Count)
        next30DaysButton.isEnabled = next30Count > 0
    }

    /**
     * R.string.events_count receives the count as a string argument.
     */
    private fun formatCountLabel(count: Int): String {
        return getString(
            R.string.events_count,
            "$count"
        )
    }

    /**
     * Adds or removes the calendar from the enabled list, then stores the ids of every loaded
     * calendar that is not enabled. Because disabled ids are stored, a calendar that appears later
     * starts enabled. The argument must be the same object as in viewModel.calendars for the minus
     * and in checks to match.
     */
    private fun onCalendarToggled(calendar: CalendarInfo, view: CompoundButton, result: Boolean) {
        calendars = if (result) {
            calendars + calendar
        } else {
            calendars - calendar
        }.toMutableList()
        prefs.edit().putString(
            "calendar_picker_disabled_calendars",
            JSONArray().also {
                viewModel.calendars.value?.filter { it !in calendars }?.forEach { calendar ->
                    it.put(calendar.id)
                }
            }.toString()
        ).apply()
        updateCountLabels()
        updateSummary()
    }

    /**
     * The map itself is not used; updateSummary reads viewModel.counts directly.
     */
    private fun onCountsChanged(counts: Map<Long, Int>) {
        updateSummary()
    }

    /**
     * On COMPLETE with a result intent, the result is set and the activity finishes. The view
     * model keeps both, so a recreated activity that receives the COMPLETE state finishes as well.
     */
    private fun onProcessStateChanged(state: ProcessState) {
        progressView.visibility = if (state == ProcessState.PROCESSING) View.VISIBLE else View.GONE
        if (state == ProcessState.COMPLETE) {
            viewModel.resultIntent?.let {
                setResult(RESULT_OK, it)
                finish()
            }
        }
    }

    /**
     * Rebuilds the enabled list and the chip row from the loaded calendars. Disabled ids come from
     * a JSON array in preferences; if the array fails to parse, the error is reported and no
     * calendar counts as disabled.
     */
    private fun bindCalendars(result: List<CalendarInfo>) {
        val disabledCalendars = arrayListOf<Long>()
        try {
            JSONArray(
                prefs.getString(
                    "calendar_picker_disabled_calendars",
                    "[]"
                )
            ).let {
                for (i in 0 until it.length()) {
                    disabledCalendars.add(it.optLong(i))
                }
            }
        } catch (error: JSONException) {
            CrashReporter.report(error)
        }
        calendars = (viewModel.calendars.value?.filter {
            it.id !in disabledCalendars
        } ?: listOf()).toMutableList()
        // Old chips are taken out of both the Flow and its container before new ones are added, so
        // a repeated call leaves no duplicates.
        chipFlow.referencedIds.forEach {
            chipContainer.findViewById<View>(it).also { chip ->
                chipFlow.removeView(chip)
                chipContainer.removeView(chip)
            }
        }
        result.forEach { calendar ->
            (layoutInflater.inflate(
                R.layout.calendar_chip,
                chipContainer,
                false
            ) as Chip).also {
                it.layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                // Each chip gets a generated id, since the Flow references its views by id.
                it.id = ViewCompat.generateViewId()
                it.text = calendar.name
                it.chipIconTint = ColorStateList.valueOf(calendar.color)
                // The checked state is set before the listener is attached, so it does not trigger
                // onCalendarToggled and rewrite the preferences.
                it.isChecked = calendar in calendars
                it.setOnCheckedChangeListener { view, result ->
                    onCalendarToggled(
                        calendar,
                        view,
                        result
                    )
                }
                chipContainer.addView(it)
                chipFlow.addView(it)
            }
        }
        // The labels are summed from the same CalendarInfo objects, so they refresh with the new
        // enabled list.
        updateCountLabels()
    }

    /**
     * Wires views and listeners and starts observing the view model. Loading waits for onResume,
     * where the permission is checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            R.layout.activity_calendar_picker
        )
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(
            toolbar,
            ToolbarInsetsListener()
        )
        setSupportActionBar(toolbar)
        setupActionBar()
        ViewCompat.setOnApplyWindowInsetsListener(
            contentContainer,
            ListInsetsListener()
        )
        findViewById<Button>(R.id.grant_permission).setOnClickListener {
            onPermissionButtonClick(it)
        }
        // The date labels show inclusive last days, now plus 6 and plus 29 days, while the count
        // windows end at the start of day 7 and day 30.
        val today = CalendarUtils.now().timeInMillis
        findViewById<TextView>(R.id.today_date).text = DateUtils.formatDateTime(
            this,
            today,
            DateUtils.FORMAT_SHOW_YEAR
        )
        findViewById<TextView>(R.id.tomorrow_date).text = DateUtils.formatDateTime(
            this,
            CalendarUtils.addDays(
                CalendarUtils.now(),
                1
            ).timeInMillis,
            DateUtils.FORMAT_SHOW_YEAR
        )
        findViewById<TextView>(R.id.next_7_days_dates).text = DateUtils.formatDateRange(
            this,
            today,
            CalendarUtils.addDays(
                CalendarUtils.now(),
                6
            ).timeInMillis,
            DateUtils.FORMAT_SHOW_YEAR
        )
        findViewById<TextView>(R.id.next_30_days_dates).text = DateUtils.formatDateRange(
            this,
            today,
            CalendarUtils.addDays(
                CalendarUtils.now(),
                29
            ).timeInMillis,
            DateUtils.FORMAT_SHOW_YEAR
        )
        findViewById<View>(R.id.custom_range).setOnClickListener {
            onCustomRangeClick(it)
        }
        todayButton.setOnClickListener {
            onTodayClick(it)
        }
        tomorrowButton.setOnClickListener {
            onTomorrowClick(it)
        }
        next7DaysButton.setOnClickListener {
            onNext7DaysClick(it)
        }
        next30DaysButton.setOnClickListener {
            onNext30DaysClick(it)
        }
        savedRangeButton.setOnClickListener {
            onSavedRangeClick(it)
        }
        // Fills the saved range label before any counts exist, so its count shows 0 until counts
        // load.
        updateSummary()
        (supportFragmentManager.findFragmentByTag("range") as? MaterialDatePicker<androidx.core.util.Pair<Long, Long>>)?.also {
            it.clearOnPositiveButtonClickListeners()
            it.addOnPositiveButtonClickListener(rangePickerListener)
        }
        // LiveData hands its current values to a new observer, so a recreated activity rebuilds
        // its views and enabled calendars from the view model.
        viewModel.viewState.observe(this) {
            updateViewState(it)
        }
        viewModel.calendars.observe(this) {
            bindCalendars(it)
        }
        viewModel.counts.observe(this) {
            onCountsChanged(it)
        }
        viewModel.processState.observe(this) {
            onProcessStateChanged(it)
        }
    }

    /**
     * Counts load only when the permission is held, no fetch is running and no calendars are
     * loaded yet, so coming back to the screen does not reload. The permission is requested only
     * when missing and neither the request nor the denial view is active, which keeps a denial
     * from prompting again on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (hasCalendarPermission && viewModel.viewState.value != ViewState.COUNTS_FETCH && viewModel.calendars.value == null) {
            savedCustomRange.run {
                viewModel.loadCounts(first, second)
            }
        }
        if (!hasCalendarPermission && viewModel.viewState.value != ViewState.PERMISSION_REQUEST && viewModel.viewState.value != ViewState.PERMISSION_VIEW) {
            requestCalendarPermission()
        }
    }
}
