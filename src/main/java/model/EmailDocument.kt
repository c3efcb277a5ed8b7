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
    }
}
