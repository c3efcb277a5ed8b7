package model

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The messages picked, as the JSON file the email picker hands on. */
class EmailDocument(val messages: List<Message>) {

    class Address(val email: String, val name: String)

    class Message(
        val timestamp: Long,
        val from: List<Address>,
        val to: List<Address>,
        val cc: List<Address>,
        val bcc: List<Address>,
        val subject: String?,
        val body: String,
        val attachmentTitles: List<String>,
    )

    companion object {
        fun write(document: EmailDocument, uri: Uri) {
            fun addresses(list: List<Address>) = JSONArray(list.map { JSONObject().put("email", it.email).put("name", it.name) })
            File(uri.path!!).writeText(JSONObject().put("messages", JSONArray(document.messages.map {
                JSONObject().put("timestamp", it.timestamp).put("from", addresses(it.from)).put("to", addresses(it.to))
                    .put("cc", addresses(it.cc)).put("bcc", addresses(it.bcc)).put("subject", it.subject)
                    .put("body", it.body).put("attachmentTitles", JSONArray(it.attachmentTitles))
            })).toString())
        }

        /** The document that write wrote to uri. */
        @JvmStatic
        fun read(uri: Uri): EmailDocument {
            fun addresses(list: JSONArray) = List(list.length()) { list.getJSONObject(it).run { Address(getString("email"), getString("name")) } }
            val messages = JSONObject(File(uri.path!!).readText()).getJSONArray("messages")
            return EmailDocument(List(messages.length()) {
                messages.getJSONObject(it).run {
                    val attachments = getJSONArray("attachmentTitles")
                    Message(getLong("timestamp"), addresses(getJSONArray("from")), addresses(getJSONArray("to")),
                        addresses(getJSONArray("cc")), addresses(getJSONArray("bcc")), if (isNull("subject")) null else getString("subject"),
                        getString("body"), List(attachments.length()) { attachments.getString(it) })
                }
            })
        }
    }
}
