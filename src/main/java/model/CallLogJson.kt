package model

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The calls picked, as the JSON file the call log picker hands on. */
class CallLogJson(val entries: List<Entry>) {

    enum class Type { INCOMING, OUTGOING, MISSED, UNKNOWN }

    class Entry(val type: Type, val name: String, val number: String, val numberType: String, val date: Long, val duration: Long)

    object Writer {
        fun write(document: CallLogJson, uri: Uri) {
            File(uri.path!!).writeText(JSONObject().put("calls", JSONArray(document.entries.map {
                JSONObject().put("type", it.type.name).put("name", it.name).put("number", it.number)
                    .put("numberType", it.numberType).put("date", it.date).put("duration", it.duration)
            })).toString())
        }
    }
}
