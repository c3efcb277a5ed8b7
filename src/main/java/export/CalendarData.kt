package export

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The events picked, by day, as the JSON file the calendar picker hands on. */
class CalendarData(val days: List<Day>) {

    class Day(val date: Long, val events: List<Event>)

    class Event(val color: Int, val title: String?, val description: String?, val location: String?, val start: Long, val end: Long)

    companion object {
        fun write(document: CalendarData, uri: Uri) {
            val days = document.days.map { day ->
                JSONObject().put("date", day.date).put("events", JSONArray(day.events.map {
                    JSONObject().put("color", it.color).put("title", it.title).put("description", it.description)
                        .put("location", it.location).put("start", it.start).put("end", it.end)
                }))
            }
            File(uri.path!!).writeText(JSONObject().put("days", JSONArray(days)).toString())
        }
    }
}
