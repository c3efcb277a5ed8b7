package export

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The contacts picked, as the JSON file the contacts picker hands on: each contact's names, photo
 * (Base64 PNG) and groups of entries, with the name format and sort order chosen.
 */
class ContactsExport(val nameFormat: NameFormat, val sortOrder: SortOrder, val contacts: List<Contact>) {

    enum class NameFormat { FIRST_NAME, LAST_NAME }

    enum class SortOrder { FIRST_NAME_ASC, FIRST_NAME_DESC, LAST_NAME_ASC, LAST_NAME_DESC }

    class Contact(val primaryName: String, val alternativeName: String, val photo: String?, val groups: List<Group>)

    class Group(val title: String, val entries: List<Entry>)

    class Entry(val value: String, val label: String)

    companion object {
        fun write(document: ContactsExport, uri: Uri) {
            val contacts = document.contacts.map { contact ->
                JSONObject().put("primaryName", contact.primaryName).put("alternativeName", contact.alternativeName)
                    .put("photo", contact.photo)
                    .put("groups", JSONArray(contact.groups.map { group ->
                        JSONObject().put("title", group.title).put("entries", JSONArray(group.entries.map {
                            JSONObject().put("value", it.value).put("label", it.label)
                        }))
                    }))
            }
            File(uri.path!!).writeText(JSONObject().put("nameFormat", document.nameFormat.name)
                .put("sortOrder", document.sortOrder.name).put("contacts", JSONArray(contacts)).toString())
        }
    }
}
