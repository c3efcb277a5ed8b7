/*
 * Holds Gmail messages as records and stores them as one JSON text file. Writer.write turns each
 * Record into a JSON object in the "records" array and writes the whole text to the file at the
 * uri's path. read parses that file back into records in the same order. Both sides use the same
 * key names, so a key renamed on only one side makes read throw a JSONException when getString or
 * getJSONArray misses it.
 */
package bundle

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The Gmail messages picked, as the JSON file the Gmail picker hands on. */
class MessageBundle(val records: List<Record>) {

    class Address(val email: String, val displayName: String)

    class Record(
        val date: Long,
        val from: Address,
        val toList: List<Address>,
        val ccList: List<Address>,
        val bccList: List<Address>,
        val subject: String,
        val body: String,
        val attachments: List<String>,
    )

    /** Writes {"records": [{date, from, toList, ccList, bccList, subject, body, attachments}]}; an address is {email, displayName}. */
    object Writer {
        fun write(bundle: MessageBundle, uri: Uri) {
            fun address(it: Address) = JSONObject().put("email", it.email).put("displayName", it.displayName)
            fun addresses(list: List<Address>) = JSONArray(list.map(::address))
            // Only the uri's path is used, so the uri must name a local file; a uri with a null
            // path throws NullPointerException at the !! operator.
            File(uri.path!!).writeText(JSONObject().put("records", JSONArray(bundle.records.map {
                JSONObject().put("date", it.date).put("from", address(it.from)).put("toList", addresses(it.toList))
                    .put("ccList", addresses(it.ccList)).put("bccList", addresses(it.bccList)).put("subject", it.subject)
                    .put("body", it.body).put("attachments", JSONArray(it.attachments))
            })).toString())
        }
    }

    companion object {
        /**
         * Exposes the Writer object through the companion, so callers can write
         * MessageBundle.writer.write(bundle, uri).
         */
        val writer = Writer

        /** The bundle that the writer wrote to uri. */
        @JvmStatic
        fun read(uri: Uri): MessageBundle {
            fun address(json: JSONObject) = Address(json.getString("email"), json.getString("displayName"))
            fun addresses(list: JSONArray) = List(list.length()) { address(list.getJSONObject(it)) }
            val records = JSONObject(File(uri.path!!).readText()).getJSONArray("records")
            // Records keep their array order. An empty "records" array gives a bundle with no
            // records.
            return MessageBundle(List(records.length()) {
                records.getJSONObject(it).run {
                    val attachments = getJSONArray("attachments")
                    // Values are passed in the order of Record's constructor parameters, so
                    // reordering those parameters means reordering these arguments too.
                    Record(getLong("date"), address(getJSONObject("from")), addresses(getJSONArray("toList")),
                        addresses(getJSONArray("ccList")), addresses(getJSONArray("bccList")), getString("subject"),
                        getString("body"), List(attachments.length()) { attachments.getString(it) })
                }
            })
        }
    }
}
