package util

import java.util.Calendar

/**
 * Days in the device's time zone. The calendar provider takes and gives times as milliseconds since
 * the epoch, which is what a Calendar holds, so query and event times pass as they are.
 */
object CalendarUtils {
    fun now(): Calendar = Calendar.getInstance()

    fun calendarOf(millis: Long): Calendar = now().apply { timeInMillis = millis }

    fun addDays(calendar: Calendar, days: Int) = calendar.apply { add(Calendar.DAY_OF_MONTH, days) }

    fun startOfDay(calendar: Calendar) = calendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    fun toQueryMillis(millis: Long) = millis

    fun toEventTime(millis: Long) = millis
}

fun calendar() = CalendarUtils.now()

fun calendarOf(millis: Long) = CalendarUtils.calendarOf(millis)

fun Calendar.plusDays(days: Int) = CalendarUtils.addDays(this, days)

fun Calendar.startOfDay() = CalendarUtils.startOfDay(this)
