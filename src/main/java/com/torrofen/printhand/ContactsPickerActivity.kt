/*
 * Lets the user pick device contacts and exports the chosen ones into a JSON file whose URI
 * becomes the activity result. ContactsViewModel loads a summary of each contact row off the main
 * thread into LiveData. ContactsAdapter rebuilds its sorted, filtered copy from that LiveData
 * whenever the contacts, display, sort, filter or search values change. Tapping a row exports that
 * one contact, while tapping its avatar or selection area toggles a SelectionTracker selection
 * whose action mode exports the selected visible rows. Export reads each contact's data rows and
 * photo and writes the file to the external cache directory; the load-state observer then sets the
 * result and finishes. Screen state drives the permission request, the permission explanation view
 * and the loading overlay, and display options persist in default shared preferences.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import export.ContactsExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.AvatarTransformation
import utils.BitmapUtils
import android.preference.PreferenceManager
import java.io.File
import kotlin.jvm.internal.Ref

class ContactsPickerActivity : BaseActivity() {
    /**
     * Export progress: PROCESSING shows the progress overlay, and COMPLETE makes the activity
     * return the export intent and finish.
     */
    enum class LoadState {
        IDLE,
        PROCESSING,
        COMPLETE,
    }

    /**
     * Chooses the overlay: the loading view for PERMISSION_REQUEST and CONTACTS_FETCH, the
     * permission view for PERMISSION_VIEW, neither for CONTACTS_VIEW. The values also keep
     * onResume from starting a second load or a second permission request.
     */
    enum class ScreenState {
        PERMISSION_REQUEST,
        PERMISSION_VIEW,
        CONTACTS_FETCH,
        CONTACTS_VIEW,
    }

    /**
     * One grid cell. A tap on the cell exports its contact at once, while taps on the avatar or
     * selection area only toggle that contact's lookup key in the tracker.
     */
    inner class ContactViewHolder(
        parent: ViewGroup,
        private val tracker: SelectionTracker<String>,
    ) : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_contact, parent, false)) {
        /**
         * The contact last bound. ContactTouchResult reads its lookup key as the selection key, so
         * it is null until bind runs.
         */
        var contact: Contact? = null
            private set
        private val nameView: TextView = itemView.findViewById(R.id.name)
        private val avatarView: ImageView = itemView.findViewById(R.id.photo)
        private val checkmarkView: View = itemView.findViewById(R.id.checkmark)
        private val selectionView: View = itemView.findViewById(R.id.selection)

        init {
            // Row clicks and selection clicks use separate listeners, so a tap on the avatar
            // toggles selection and never starts an export.
            itemView.setOnClickListener { this.onItemClick(it) }
            avatarView.setOnClickListener { onSelectionClick(it) }
            selectionView.setOnClickListener { onSelectionClick(it) }
        }

        /**
         * Exports only this contact; when that export completes, the activity returns the file and
         * finishes. Does nothing while the holder has no contact.
         */
        private fun ContactViewHolder.onItemClick(it: View?) {
            contact?.let {
                viewModel.exportContacts(listOf(it))
            }
        }

        /**
         * Toggles this contact's lookup key in the tracker. The tracker then notifies the
         * selection observer, which opens, retitles or finishes the action mode.
         */
        private fun ContactViewHolder.onSelectionClick(it: View?) {
            val id = contact?.lookupKey ?: return

            if (tracker.isSelected(id)) {
                tracker.deselect(id)
            } else {
                tracker.select(id)
            }
        }

        /**
         * The label follows the show-as value: primaryName for "first_name", alternativeName for
         * any other value, including null. With a null contact only the stored reference is
         * cleared, and the views keep their previous content.
         */
        fun bind(contact: Contact?) {
            this.contact = contact
            if (contact != null) {
                nameView.text =
                    if (viewModel.showAs.value == "first_name") contact.primaryName else contact.alternativeName

                // Picasso loads the contact's photo URI into a square of thumbnailSize pixels,
                // cropped to the centre, and shows the contact icon until the photo arrives.
                val request =
                    Picasso
                        .get()
                        .load(contact.photoUri)
                        .placeholder(AppCompatResources.getDrawable(avatarView.context, R.drawable.ic_contact)!!)
                        .resize(thumbnailSize, thumbnailSize)
                        .centerCrop()
                        .transform(AvatarTransformation)
                request.into(avatarView)

                // The checkmark and activated state mirror the tracker, so the row has to be
                // rebound after a selection change before they update.
                val checked = tracker.isSelected(contact.lookupKey)
                checkmarkView.visibility = if (checked) View.VISIBLE else View.GONE
                selectionView.setActivated(checked)
            }
        }
    }

    /**
     * Registered as a field so the launcher exists before the activity starts, which the activity
     * result API requires. The callback turns the answer into CONTACTS_VIEW or PERMISSION_VIEW.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            onContactsPermissionResult(it)
        }

    /**
     * Assigned in onCreate, before any holder is created, because the adapter hands it to every
     * holder. Keys are contact lookup keys.
     */
    private lateinit var tracker: SelectionTracker<String>
    /**
     * The open selection action mode, or null. The selection observer starts a mode only while
     * this is null, and onDestroyActionMode resets it.
     */
    private var actionMode: ActionMode? = null

    private val loadingView: View by lazy { findViewById<View>(R.id.loading) }
    private val permissionView: View by lazy { findViewById<View>(R.id.permission_view) }
    /**
     * The click listener is attached only on first access, which happens when the load-state
     * observer first fires after onCreate; from then on the overlay keeps taps off the list during
     * an export.
     */
    private val progressView: View by lazy {
        findViewById<View>(R.id.progress).apply { setOnClickListener { onCancelClick(it) } }
    }
    /**
     * Shown while the search field has focus. Its listener is attached when the focus handler
     * first reads this view.
     */
    private val contentLocker: View by lazy {
        findViewById<View>(R.id.content_locker).apply { setOnClickListener { onFabClick(it) } }
    }
    /**
     * Obtained from ViewModelProvider, so it outlives configuration changes. Loaded contacts and
     * option values survive recreation, which is why onResume loads only while contacts is still
     * null.
     */
    private val viewModel: ContactsViewModel by lazy { createViewModel() }

    private val preferences: SharedPreferences by lazy { createPreferences() }
    /**
     * Avatar edge in pixels: 40 density-independent pixels scaled by the display density, so a
     * density of 2.75 gives 110.
     */
    private val thumbnailSize: Int by lazy { createThumbnailSize() }

    /**
     * Summary of one contact row. lookupKey identifies the contact for selection and export;
     * primaryName and alternativeName hold the display name in its two orders, and either may be
     * null. As a data class, equality compares only the five constructor values.
     */
    data class Contact(
        val lookupKey: String,
        val primaryName: String?,
        val alternativeName: String?,
        val hasPhone: Boolean,
        val hasEmail: Boolean,
    ) {
        /**
         * The lookup URI with the key and then "photo" appended; Picasso loads thumbnails from it.
         */
        val photoUri: Uri =
            Uri.withAppendedPath(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
                "photo",
            )
    }

    /**
     * Holds the state that must survive recreation: screen and load state, the loaded contacts,
     * the display, sort, filter and search values the adapter reads, and the result intent of the
     * last export.
     */
    class ContactsViewModel(
        application: Application,
    ) : AndroidViewModel(application) {
        /**
         * Starts as CONTACTS_VIEW, so no overlay shows before onResume chooses between loading and
         * asking for permission.
         */
        val screenState = MutableLiveData(ScreenState.CONTACTS_VIEW)

        val contacts = MutableLiveData<List<Contact>>()

        /**
         * showAs holds "first_name" or "last_name". sortOrder holds "first_name_asc",
         * "first_name_desc", "last_name_asc" or "last_name_desc", as written by the options menu
         * and read from preferences.
         */
        val showAs = MutableLiveData<String>()
        val sortOrder = MutableLiveData<String>()
        val phoneFilter = MutableLiveData<Boolean>()
        val emailFilter = MutableLiveData<Boolean>()

        /**
         * Null means no search. The adapter treats any non-null value, even an empty string, as a
         * token filter.
         */
        val searchQuery = MutableLiveData<String?>()
        val loadState = MutableLiveData(LoadState.IDLE)

        /**
         * Assigned before loadState becomes COMPLETE, because the load-state observer reads it at
         * that moment to build the result.
         */
        var exportIntent: Intent? = null

        /**
         * Runs on viewModelScope, so a running export continues across recreation. The work
         * between PROCESSING and COMPLETE runs on the IO dispatcher, and the file URI it returns
         * becomes the data of exportIntent. Contacts are written in the order given.
         */
        fun exportContacts(contacts: List<Contact>) {
            viewModelScope.launch {
                loadState.setValue(LoadState.PROCESSING)
                exportIntent =
                    Intent().setData(
                        withContext(Dispatchers.IO) {
                            val contentResolver = getApplication<Application>().contentResolver
                            val resources = getApplication<Application>().resources
                            val exported = ArrayList<ContactsExport.Contact>()
                            for (contact in contacts) {
                                // Lookup URI for this contact. Both the photo stream and the data
                                // rows below are read through it.
                                val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.lookupKey)
                                // Null display names are exported as empty strings.
                                val primaryName = contact.primaryName ?: ""
                                val alternativeName = contact.alternativeName ?: ""
                                // use closes the photo stream once it is decoded;
                                // BitmapUtils.prepareForExport then receives the decoded bitmap.
                                val photo =
                                    BitmapUtils.prepareForExport(
                                        ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri).use {
                                            BitmapFactory.decodeStream(it)
                                        },
                                    )
                                // Stays empty when the data query returns no cursor; the contact
                                // is still exported with its names and photo.
                                val groups = ArrayList<ContactsExport.Group>()
                                // Reads every data row of the contact. The generic data columns
                                // mean different fields for each MIME type, so several index
                                // variables below point at the same column.
                                contentResolver
                                    .query(
                                        Uri.withAppendedPath(uri, "data"),
                                        arrayOf(
                                            "mimetype", "data1", "data2", "data3", "data4", "data5", "data6", "data7",
                                            "data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15",
                                        ),
                                        null,
                                        null,
                                        null,
                                    )?.use { cursor ->
                                        val mimeTypeIndex = cursor.getColumnIndexOrThrow("mimetype")
                                        // Phone, email and postal rows share one layout: data1
                                        // holds the value, data2 the type and data3 the custom
                                        // label.
                                        val phones = ArrayList<ContactsExport.Entry>()
                                        val phoneNumberIndex = cursor.getColumnIndexOrThrow("data1")
                                        val phoneTypeIndex = cursor.getColumnIndexOrThrow("data2")
                                        val phoneLabelIndex = cursor.getColumnIndexOrThrow("data3")
                                        val emails = ArrayList<ContactsExport.Entry>()
                                        val emailAddressIndex = cursor.getColumnIndexOrThrow("data1")
                                        val emailTypeIndex = cursor.getColumnIndexOrThrow("data2")
                                        val emailLabelIndex = cursor.getColumnIndexOrThrow("data3")
                                        val ims = ArrayList<ContactsExport.Entry>()
                                        val imDataIndex = cursor.getColumnIndexOrThrow("data1")
                                        // IM rows keep the protocol in data5 and a custom protocol
                                        // name in data6, in place of a type and label.
                                        val imProtocolIndex = cursor.getColumnIndexOrThrow("data5")
                                        val imCustomProtocolIndex = cursor.getColumnIndexOrThrow("data6")
                                        val addresses = ArrayList<ContactsExport.Entry>()
                                        val addressIndex = cursor.getColumnIndexOrThrow("data1")
                                        val addressTypeIndex = cursor.getColumnIndexOrThrow("data2")
                                        val addressLabelIndex = cursor.getColumnIndexOrThrow("data3")
                                        val organizations = ArrayList<ContactsExport.Entry>()
                                        // Organization rows hold the company in data1 and the job
                                        // title in data4.
                                        val companyIndex = cursor.getColumnIndexOrThrow("data1")
                                        val titleIndex = cursor.getColumnIndexOrThrow("data4")
                                        val organizationTypeIndex = cursor.getColumnIndexOrThrow("data2")
                                        val organizationLabelIndex = cursor.getColumnIndexOrThrow("data3")
                                        val notes = ArrayList<ContactsExport.Entry>()
                                        val noteIndex = cursor.getColumnIndexOrThrow("data1")
                                        // Each list keeps the provider's row order. Rows of any
                                        // other MIME type, such as structured names, are ignored.
                                        while (cursor.moveToNext()) {
                                            when (cursor.getString(mimeTypeIndex)) {
                                                "vnd.android.cursor.item/email_v2" ->
                                                    cursor.getString(emailAddressIndex)?.trim()?.takeIf { it.isNotEmpty() }?.let { address ->
                                                        val label =
                                                            ContactsContract.CommonDataKinds.Email
                                                                .getTypeLabel(
                                                                    resources,
                                                                    cursor.getInt(emailTypeIndex),
                                                                    cursor.getString(emailLabelIndex),
                                                                ).toString()
                                                                .trim()
                                                        // The value was trimmed and blank values dropped
                                                        // before this point. The label is the platform's
                                                        // type label, or the custom label when the type is
                                                        // custom.
                                                        emails.add(ContactsExport.Entry(address, label))
                                                    }

                                                "vnd.android.cursor.item/note" ->
                                                    cursor.getString(noteIndex)?.trim()?.takeIf { it.isNotEmpty() }?.let { note ->
                                                        notes.add(ContactsExport.Entry(note, ""))
                                                    }

                                                "vnd.android.cursor.item/postal-address_v2" ->
                                                    cursor.getString(addressIndex)?.trim()?.takeIf { it.isNotEmpty() }?.let { address ->
                                                        val label =
                                                            ContactsContract.CommonDataKinds.StructuredPostal
                                                                .getTypeLabel(
                                                                    resources,
                                                                    cursor.getInt(addressTypeIndex),
                                                                    cursor.getString(addressLabelIndex),
                                                                ).toString()
                                                                .trim()
                                                        // Postal addresses use the formatted address from
                                                        // data1 as a single value.
                                                        addresses.add(ContactsExport.Entry(address, label))
                                                    }

                                                "vnd.android.cursor.item/phone_v2" ->
                                                    cursor.getString(phoneNumberIndex)?.trim()?.takeIf { it.isNotEmpty() }?.let { number ->
                                                        val label =
                                                            ContactsContract.CommonDataKinds.Phone
                                                                .getTypeLabel(
                                                                    resources,
                                                                    cursor.getInt(phoneTypeIndex),
                                                                    cursor.getString(phoneLabelIndex),
                                                                ).toString()
                                                                .trim()
                                                        phones.add(ContactsExport.Entry(number, label))
                                                    }

                                                "vnd.android.cursor.item/organization" -> {
                                                    // Company and title are trimmed and joined with ",
                                                    // ": "Acme" and "Engineer" give "Acme, Engineer", a
                                                    // title alone gives "Engineer", and when both are
                                                    // null or blank the row adds nothing.
                                                    val company = cursor.getString(companyIndex)?.trim()
                                                    val title = cursor.getString(titleIndex)?.trim()
                                                    listOf(company, title)
                                                        .filter { !it.isNullOrEmpty() }
                                                        .joinToString()
                                                        .takeIf { it.isNotEmpty() }
                                                        ?.let { organization ->
                                                            val label =
                                                                ContactsContract.CommonDataKinds.Organization
                                                                    .getTypeLabel(
                                                                        resources,
                                                                        cursor.getInt(organizationTypeIndex),
                                                                        cursor.getString(organizationLabelIndex),
                                                                    ).toString()
                                                                    .trim()
                                                            organizations.add(ContactsExport.Entry(organization, label))
                                                        }
                                                }

                                                "vnd.android.cursor.item/im" ->
                                                    cursor.getString(imDataIndex)?.trim()?.takeIf { it.isNotEmpty() }?.let { account ->
                                                        val label =
                                                            ContactsContract.CommonDataKinds.Im
                                                                .getProtocolLabel(
                                                                    resources,
                                                                    cursor.getInt(imProtocolIndex),
                                                                    cursor.getString(imCustomProtocolIndex),
                                                                ).toString()
                                                                .trim()
                                                        // For IM entries the label names the protocol rather
                                                        // than a type.
                                                        ims.add(ContactsExport.Entry(account, label))
                                                    }
                                            }
                                        }
                                        // Groups are added in a fixed order (phone, email, IM,
                                        // address, organization, notes) whatever the row order,
                                        // and empty groups are left out. Group titles come from
                                        // string resources.
                                        if (phones.isNotEmpty()) {
                                            groups.add(ContactsExport.Group(resources.getString(R.string.label_phone), phones))
                                        }
                                        if (emails.isNotEmpty()) {
                                            groups.add(ContactsExport.Group(resources.getString(R.string.label_email), emails))
                                        }
                                        if (ims.isNotEmpty()) {
                                            groups.add(ContactsExport.Group(resources.getString(R.string.im), ims))
                                        }
                                        if (addresses.isNotEmpty()) {
                                            groups.add(ContactsExport.Group(resources.getString(R.string.label_address), addresses))
                                        }
                                        if (organizations.isNotEmpty()) {
                                            groups.add(ContactsExport.Group(resources.getString(R.string.label_organizations), organizations))
                                        }
                                        if (notes.isNotEmpty()) {
                                            groups.add(ContactsExport.Group(resources.getString(R.string.label_notes), notes))
                                        }
                                    }
                                exported.add(ContactsExport.Contact(primaryName, alternativeName, photo, groups))
                            }
                            // The file goes into the app's external cache directory with the
                            // current time in milliseconds in its name, so repeated exports write
                            // separate files.
                            val externalCacheDir = getApplication<Application>().externalCacheDir
                            val uri = Uri.fromFile(File(externalCacheDir, "contacts_" + System.currentTimeMillis() + ".json"))
                            // Only "last_name" selects LAST_NAME; any other value, including null,
                            // falls back to FIRST_NAME.
                            val nameFormat =
                                if (showAs.value == "last_name") {
                                    ContactsExport.NameFormat.LAST_NAME
                                } else {
                                    ContactsExport.NameFormat.FIRST_NAME
                                }
                            // A null or unknown sort value exports as FIRST_NAME_ASC, the same
                            // fallback onPrepareOptionsMenu uses for the checked item.
                            val exportSortOrder =
                                when (sortOrder.value) {
                                    "last_name_asc" -> ContactsExport.SortOrder.LAST_NAME_ASC
                                    "last_name_desc" -> ContactsExport.SortOrder.LAST_NAME_DESC
                                    "first_name_desc" -> ContactsExport.SortOrder.FIRST_NAME_DESC
                                    else -> ContactsExport.SortOrder.FIRST_NAME_ASC
                                }
                            ContactsExport.write(ContactsExport(nameFormat, exportSortOrder, exported), uri)
                            // The file URI is the result of the IO block and so becomes the intent
                            // data.
                            uri
                        },
                    )
                // COMPLETE is set on the main thread only after exportIntent is assigned, so
                // onLoadStateChanged finds the intent, returns it and finishes.
                loadState.setValue(LoadState.COMPLETE)
            }
        }

        /**
         * Loads contact summaries with two queries on the IO dispatcher and publishes them on the
         * main thread. CONTACTS_FETCH is set first, so the loading view shows and onResume will
         * not start a second load while this one runs.
         */
        fun loadContacts() {
            viewModelScope.launch {
                screenState.setValue(ScreenState.CONTACTS_FETCH)

                val data = ArrayList<Contact>()
                withContext(Dispatchers.IO) {
                    val contentResolver = getApplication<Application>().contentResolver
                    // Lookup keys of contacts with at least one email row. A contact appears once
                    // per email, which does not change the contains check below.
                    val emailLookupKeys = ArrayList<String?>()
                    contentResolver
                        .query(
                            ContactsContract.Data.CONTENT_URI,
                            arrayOf("lookup"),
                            "mimetype = 'vnd.android.cursor.item/email_v2'",
                            null,
                            null,
                        )?.use { cursor ->
                            val lookupIndex = cursor.getColumnIndexOrThrow("lookup")
                            while (cursor.moveToNext()) {
                                emailLookupKeys.add(cursor.getString(lookupIndex))
                            }
                        }
                    // The contacts table supplies the names and the phone flag; the email flag
                    // comes from the keys collected above.
                    contentResolver
                        .query(
                            ContactsContract.Contacts.CONTENT_URI,
                            arrayOf("lookup", "display_name", "display_name_alt", "has_phone_number"),
                            null,
                            null,
                            null,
                        )?.use { cursor ->
                            val lookupIndex = cursor.getColumnIndexOrThrow("lookup")
                            val displayNameIndex = cursor.getColumnIndexOrThrow("display_name")
                            val displayNameAltIndex = cursor.getColumnIndexOrThrow("display_name_alt")
                            val hasPhoneIndex = cursor.getColumnIndexOrThrow("has_phone_number")
                            while (cursor.moveToNext()) {
                                val lookupKey = cursor.getString(lookupIndex)
                                val primaryName = cursor.getString(displayNameIndex)
                                val alternativeName = cursor.getString(displayNameAltIndex)
                                // has_phone_number is 1 for contacts with a number, and any other
                                // value reads as false.
                                val hasPhone = cursor.getInt(hasPhoneIndex) == 1
                                // The lookup key must be non-null; a null key raises an exception
                                // that ends the load.
                                data.add(
                                    Contact(lookupKey!!, primaryName, alternativeName, hasPhone, emailLookupKeys.contains(lookupKey)),
                                )
                            }
                        }
                }

                // Contacts are published before CONTACTS_VIEW, so the adapter already holds data
                // when the loading view hides.
                contacts.setValue(data)
                screenState.setValue(ScreenState.CONTACTS_VIEW)
            }
        }
    }

    /**
     * Keeps its own filtered copy of the view model's contacts. Positions and selection keys are
     * resolved against this copy, not against the full list.
     */
    inner class ContactsAdapter : RecyclerView.Adapter<ContactViewHolder>() {
        private val contacts = mutableListOf<Contact>()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ContactViewHolder = ContactViewHolder(parent, tracker)

        override fun onBindViewHolder(
            holder: ContactViewHolder,
            position: Int,
        ) {
            holder.bind(contacts[position])
        }

        override fun getItemCount(): Int = contacts.size

        /**
         * Returns the backing list itself, not a snapshot. The key provider and the action mode
         * read the currently visible rows through it.
         */
        fun getContacts(): List<Contact> = contacts

        /**
         * Rebuilds the visible list from scratch: copy, sort, phone filter, email filter, search
         * filter, then a full rebind. Every option observer in the activity calls this, so any
         * change repeats all steps.
         */
        fun refresh() {
            contacts.clear()

            val items = viewModel

            items.contacts.value?.let {
                contacts.addAll(it)
            }

            // Sorts case-insensitively on primaryName for first-name orders and on alternativeName
            // for last-name orders, with null names treated as empty. sortWith is stable, so equal
            // names keep the provider's order, and a null or unknown order leaves that order
            // untouched.
            when (items.sortOrder.value) {
                "first_name_desc" -> {
                    contacts.sortWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.primaryName.orEmpty() })
                }

                "first_name_asc" -> {
                    contacts.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.primaryName.orEmpty() })
                }

                "last_name_desc" -> {
                    contacts.sortWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.alternativeName.orEmpty() })
                }

                "last_name_asc" -> {
                    contacts.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.alternativeName.orEmpty() })
                }
            }

            // Both filters can be active at once, which keeps only contacts with both a phone and
            // an email.
            if (items.phoneFilter.value == true) {
                contacts.retainAll { contact -> contact.hasPhone }
            }

            if (items.emailFilter.value == true) {
                contacts.retainAll { contact -> contact.hasEmail }
            }

            // Splits on single spaces and keeps contacts whose primaryName starts with every
            // token, ignoring case. "John Smith" stays for "jo" or "john" but not for "jo sm",
            // because "sm" must also be a prefix of the whole name. An empty query yields one
            // empty token, which every non-null name matches; a null primaryName is dropped by any
            // search.
            items.searchQuery.value?.let { query ->
                query.split(" ").also { tokens ->
                    contacts.retainAll { contact ->
                        tokens.all { token ->
                            contact.primaryName?.startsWith(token, true) == true
                        }
                    }
                }
            }

            // A full rebind is used because sorting and filtering can change every position.
            notifyDataSetChanged()
        }
    }

    /**
     * Maps a touch to the holder under it so the tracker can identify the item. It returns null
     * when the touch hits no child and casts every child holder to ContactViewHolder.
     */
    class ContactsTouchListener(
        private val recycler: RecyclerView,
    ) : ItemDetailsLookup<String>() {
        override fun getItemDetails(e: MotionEvent): ItemDetails<String>? =
            recycler.findChildViewUnder(e.x, e.y)?.let { view ->
                val holder = recycler.getChildViewHolder(view) as ContactViewHolder
                ContactTouchResult(holder)
            }
    }

    /**
     * Drives the selection action mode that the selection observer starts.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu,
        ): Boolean {
            // Inflates both the selection menu and the picker menu into the mode, then removes
            // search and filter, so the remaining picker items stay usable during selection.
            mode.menuInflater?.inflate(R.menu.contacts_selection, menu)
            mode.menuInflater?.inflate(R.menu.contacts_picker, menu)

            menu.removeItem(R.id.search)
            menu.removeItem(R.id.filter)

            return true
        }

        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu,
        ): Boolean {
            // Reuses the options-menu logic to check the current show-as and sort items in the
            // mode's menu.
            onPrepareOptionsMenu(menu)
            return true
        }

        override fun onActionItemClicked(
            mode: ActionMode,
            item: MenuItem,
        ): Boolean {
            when (item.itemId) {
                R.id.done -> {
                    // Exports only selected contacts still present in the adapter's filtered list;
                    // selected contacts hidden by the current filters or search are left out.
                    // Finishing the mode then clears the selection.
                    viewModel.exportContacts(adapter.getContacts().filter { tracker.isSelected(it.lookupKey) })
                    mode.finish()
                }
                // Selects every contact currently visible, not the whole loaded list.
                R.id.select_all -> tracker.setItemsSelected(adapter.getContacts().map { it.lookupKey }, true)

                else -> onOptionsItemSelected(item)
            }
            // Other items go to onOptionsItemSelected, and every click is reported as handled.
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Ending the mode by any route drops the whole selection. Resetting actionMode lets
            // the next selection open a new mode.
            tracker.clearSelection()
            actionMode = null
        }
    }

    /**
     * Item details for one touched holder, read from its current binding.
     */
    class ContactTouchResult(
        private val holder: ContactViewHolder,
    ) : ItemDetailsLookup.ItemDetails<String>() {
        /**
         * bindingAdapterPosition is -1 (RecyclerView.NO_POSITION) while the holder is not bound to
         * a position.
         */
        override fun getPosition(): Int = holder.bindingAdapterPosition

        /**
         * Null while the holder has no contact, leaving the tracker without a key for this item.
         */
        override fun getSelectionKey(): String? = holder.contact?.lookupKey
    }

    /**
     * Handles taps on search suggestions and shares the isNotSubmitted flag with the query
     * listener and the focus handler.
     */
    class SuggestionClickListener(
        private val view: SearchView,
        private val isNotSubmitted: Ref.BooleanRef,
    ) : SearchView.OnSuggestionListener {
        override fun onSuggestionSelect(position: Int): Boolean = false

        /**
         * Copies the suggestion text into the field without submitting, then clears the flag
         * before dropping focus, so the focus handler keeps the text and the search stays open.
         * Returning false leaves the rest of suggestion handling to SearchView.
         */
        override fun onSuggestionClick(position: Int): Boolean {
            val suggestionsAdapter = view.suggestionsAdapter
            suggestionsAdapter.cursor?.let { cursor ->
                if (cursor.moveToPosition(position)) {
                    suggestionsAdapter.convertToString(cursor)?.let { suggestion ->
                        view.setQuery(suggestion, false)
                        isNotSubmitted.element = false
                        view.clearFocus()
                    }
                }
            }
            return false
        }
    }

    /**
     * Submit handler that shares the isNotSubmitted flag with the suggestion listener and the
     * focus handler.
     */
    class QueryTextListener(
        private val isNotSubmitted: Ref.BooleanRef,
        private val view: SearchView,
    ) : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(newText: String?): Boolean {
            // Queries shorter than three characters are swallowed.
            val canceled = newText == null || newText.length < 3
            // For three or more characters the flag is cleared before focus is dropped, so the
            // focus handler leaves the field alone. Returning false then lets SearchView go on
            // with its normal submission, while true for null or short text tells it the submit
            // was handled.
            if (!canceled) {
                isNotSubmitted.element = false
                view.clearFocus()
            }
            return canceled
        }

        override fun onQueryTextChange(query: String?): Boolean = false
    }

    /**
     * Recent-search suggestions provider whose authority comes from a string resource.
     */
    class ContactsSearchSuggestionsProvider : BaseContentProvider() {
        override fun onCreate(): Boolean {
            // The authority is set before the base onCreate runs; a null context throws here.
            setSearchAuthority(getAuthority(context)!!)
            return super.onCreate()
        }

        companion object {
            fun getAuthority(context: Context?): String? = context?.getString(R.string.contacts_search_authority)

            fun saveQuery(
                context: Context,
                query: String,
            ) {
                // Records the query under the same authority, so it is offered as a suggestion
                // later.
                BaseContentProvider.saveRecentQuery(context, getAuthority(context)!!, query)
            }
        }
    }

    /**
     * Contract for callers: launches this activity with no input and returns the exported file URI
     * from the result intent's data. The result code is not checked; finishing without a result
     * gives a null intent and so a null URI.
     */
    class PickContactsContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(
            context: Context,
            input: Void?,
        ): Intent = Intent(context, ContactsPickerActivity::class.java)

        override fun parseResult(
            resultCode: Int,
            intent: Intent?,
        ): Uri? = intent?.data
    }

    companion object

    private val adapter = ContactsAdapter()
    private val actionModeCallback = ActionModeCallback()

    private fun createPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

    private fun createThumbnailSize(): Int =
        resources.displayMetrics.density
            .times(40)
            .toInt()

    private fun createViewModel() = ViewModelProvider(this).get(ContactsViewModel::class.java)

    private fun hasContactsPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    private fun requestContactsPermission() {
        // PERMISSION_REQUEST is set before the system dialog opens, so the loading view covers the
        // screen and onResume will not request again while the dialog is pending.
        viewModel.screenState.setValue(ScreenState.PERMISSION_REQUEST)
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    /**
     * While the platform still allows a rationale, this asks again. Otherwise it opens this app's
     * settings page, and if the permission is granted there, onResume loads the contacts on
     * return.
     */
    private fun onPermissionButtonClick(it: View?) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            requestContactsPermission()
        } else {
            val uri = Uri.fromParts("package", packageName, null)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            startActivity(intent)
        }
    }

    /**
     * A grant moves to CONTACTS_VIEW with contacts still null, so the next onResume starts the
     * load; a denial shows the permission view with its grant button.
     */
    private fun onContactsPermissionResult(granted: Boolean) {
        viewModel.screenState.setValue(if (granted) ScreenState.CONTACTS_VIEW else ScreenState.PERMISSION_VIEW)
    }

    // Consumes clicks so they don't reach the views underneath.
    private fun onCancelClick(it: View) {
    }

    // Consumes clicks so they don't reach the views underneath.
    private fun onFabClick(it: View) {
    }

    /**
     * Maps the screen state to the two overlays; a null state hides both.
     */
    private fun updateScreenState(state: ScreenState?) {
        loadingView.visibility =
            when (state) {
                ScreenState.PERMISSION_REQUEST, ScreenState.CONTACTS_FETCH -> View.VISIBLE
                else -> View.GONE
            }
        permissionView.visibility =
            when (state) {
                ScreenState.PERMISSION_VIEW -> View.VISIBLE
                else -> View.GONE
            }
    }

    /**
     * All six change handlers ignore their argument and rebuild from the view model, which already
     * holds the new value.
     */
    private fun onContactsChanged(contacts: List<Contact>?) = adapter.refresh()

    /**
     * A change of show-as needs a rebuild because bind reads showAs for each label.
     */
    private fun onShowAsChanged(showAs: String?) = adapter.refresh()

    private fun onSortChanged(sortBy: String?) = adapter.refresh()

    private fun onPhoneFilterChanged(filterPhone: Boolean?) = adapter.refresh()

    private fun onEmailFilterChanged(filterEmail: Boolean?) = adapter.refresh()

    private fun onSearchQueryChanged(query: String?) = adapter.refresh()

    /**
     * The progress overlay shows only while an export runs. On COMPLETE with an intent present,
     * the intent becomes the RESULT_OK result and the activity finishes.
     */
    private fun onLoadStateChanged(state: LoadState?) {
        progressView.visibility =
            when (state) {
                LoadState.PROCESSING -> View.VISIBLE
                else -> View.GONE
            }

        if (state == LoadState.COMPLETE) {
            viewModel.exportIntent?.also { intent ->
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Runs on every focus change of the search field, and the content locker covers the list while
     * the field has focus. Unless a submit or suggestion tap cleared the flag just before, the
     * field is reset to the active query, or the search item collapses when no query is active, so
     * typed but unsubmitted text is discarded. Example: typing "ab" with no active search and then
     * losing focus collapses the search item.
     */
    private fun onSearchFocusChanged(
        isNotSubmitted: Ref.BooleanRef,
        searchItem: MenuItem,
        view: SearchView,
        it: View?,
        hasFocus: Boolean,
    ) {
        contentLocker.visibility =
            when (hasFocus) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        if (isNotSubmitted.element) {
            viewModel.searchQuery.value?.also {
                view.setQuery(it, false)
            } ?: run {
                searchItem.collapseActionView()
            }
        }
        // The flag is re-armed after each focus change, so clearing it covers only the focus
        // change that the submit or suggestion tap caused.
        isNotSubmitted.element = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contacts_picker)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())
        setSupportActionBar(toolbar)

        setupActionBar()

        val recycler = findViewById<RecyclerView>(R.id.list)
        ViewCompat.setOnApplyWindowInsetsListener(recycler, BaseActivity.ContentInsetsListener())
        // The column count comes from an integer resource, so it can differ between
        // configurations.
        recycler.layoutManager = GridLayoutManager(this, recycler.resources.getInteger(R.integer.contacts_grid_columns))
        recycler.adapter = adapter

        // The tracker keys items by lookup key and resolves them against the adapter's filtered
        // list. It is built before any holder exists, because holders receive it when they are
        // created.
        tracker =
            SelectionTracker
                .Builder<String>(
                    "contacts_selection",
                    recycler,
                    object : ItemKeyProvider<String>(0) {
                        // Returns -1 when the key is not in the visible list, for example after a
                        // filter hid that contact.
                        override fun getPosition(key: String): Int = adapter.getContacts().indexOfFirst { contact -> contact.lookupKey == key }

                        override fun getKey(position: Int): String = adapter.getContacts()[position].lookupKey
                    },
                    ContactsTouchListener(recycler),
                    StorageStrategy.createStringStorage(),
                ).withSelectionPredicate(SelectionPredicates.createSelectAnything())
                .build()

        // On a selection change, starts an action mode if none is open, titles it with the number
        // of selected keys, and finishes it once the selection is empty.
        tracker.addObserver(
            object : SelectionTracker.SelectionObserver<String>() {
                override fun onSelectionChanged() {
                    super.onSelectionChanged()
                    if (actionMode == null) {
                        actionMode = startSupportActionMode(actionModeCallback)
                    }
                    if (tracker.hasSelection()) {
                        actionMode?.title = getString(R.string.selected_count, tracker.selection.size())
                    } else {
                        actionMode?.finish()
                    }
                }
            },
        )

        findViewById<Button>(R.id.grant_permission).setOnClickListener { onPermissionButtonClick(it) }

        // Saved display options are pushed into the view model before the observers attach, with
        // defaults of first name, ascending first-name order and no filters. Observers attached
        // below receive values already set when the activity starts, and each one triggers a
        // refresh.
        viewModel.showAs.setValue(preferences.getString("contacts_picker_show_as", "first_name"))
        viewModel.sortOrder.setValue(preferences.getString("contacts_picker_sort_by", "first_name_asc"))
        viewModel.phoneFilter.setValue(preferences.getBoolean("contacts_picker_filter_phone", false))
        viewModel.emailFilter.setValue(preferences.getBoolean("contacts_picker_filter_email", false))

        // screenState has an initial value, so its observer runs on start and applies the
        // overlays.
        viewModel.screenState.observe(this) { updateScreenState(it) }
        viewModel.contacts.observe(this) { onContactsChanged(it) }

        viewModel.showAs.observe(this) { onShowAsChanged(it) }
        viewModel.sortOrder.observe(this) { onSortChanged(it) }
        viewModel.phoneFilter.observe(this) { onPhoneFilterChanged(it) }
        viewModel.emailFilter.observe(this) { onEmailFilterChanged(it) }
        viewModel.searchQuery.observe(this) { onSearchQueryChanged(it) }
        viewModel.loadState.observe(this) { onLoadStateChanged(it) }
    }

    /**
     * Runs on every return to the screen, including after the permission dialog or the settings
     * page closes.
     */
    override fun onResume() {
        super.onResume()

        // Loads only with the permission, while no load is running and nothing has been loaded
        // yet, so a recreated activity reuses the view model's contacts.
        if (hasContactsPermission() &&
            viewModel.screenState.value != ScreenState.CONTACTS_FETCH &&
            viewModel.contacts.value == null
        ) {
            viewModel.loadContacts()
        }

        // Requests only while no request is pending and the permission view is not already
        // showing, so a denial is not answered with a new dialog on every resume.
        if (!hasContactsPermission() &&
            viewModel.screenState.value != ScreenState.PERMISSION_REQUEST &&
            viewModel.screenState.value != ScreenState.PERMISSION_VIEW
        ) {
            requestContactsPermission()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.contacts_picker, menu)

        (menu.findItem(R.id.search))?.also { item: MenuItem ->
            val view = item.actionView as SearchView
            // Each menu inflation creates a fresh flag shared by this search view's suggestion,
            // query and focus listeners.
            val isNotSubmitted = Ref.BooleanRef()
            isNotSubmitted.element = true
            // Shows the refine control on suggestions, which copies a suggestion into the field.
            view.setQueryRefinementEnabled(true)

            val manager = ContextCompat.getSystemService(this, SearchManager::class.java)
            // Suggestions and submission use this activity's searchable configuration; without a
            // SearchManager the view receives null.
            view.setSearchableInfo(manager?.getSearchableInfo(componentName))
            view.setOnSuggestionListener(SuggestionClickListener(view, isNotSubmitted))
            view.setOnQueryTextListener(QueryTextListener(isNotSubmitted, view))
            view.setOnQueryTextFocusChangeListener { it, hasFocus ->
                onSearchFocusChanged(isNotSubmitted, item, view, it, hasFocus)
            }

            item.setOnActionExpandListener(
                object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        // Collapsing the search clears the query, which restores the unfiltered
                        // list.
                        viewModel.searchQuery.setValue(null)
                        return true
                    }
                },
            )
        }

        return true
    }

    /**
     * Checks the items that match the current values. A null or unknown show-as value checks the
     * last-name item, and a null or unknown sort value checks ascending first name. The action
     * mode also calls this, and the null-safe calls skip items its menu lacks.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val firstNameItem =
            menu.findItem(
                if (viewModel.showAs.value == "first_name") {
                    R.id.show_as_first_name
                } else {
                    R.id.show_as_last_name
                },
            )
        firstNameItem?.isChecked = true

        val sortItem =
            menu.findItem(
                when (viewModel.sortOrder.value) {
                    "first_name_desc" -> {
                        R.id.sort_first_name_desc
                    }
                    "last_name_desc" -> {
                        R.id.sort_last_name_desc
                    }
                    "last_name_asc" -> {
                        R.id.sort_last_name_asc
                    }
                    else -> {
                        R.id.sort_first_name_asc
                    }
                },
            )
        sortItem?.isChecked = true

        val phoneFilterItem = menu.findItem(R.id.filter_phone)
        phoneFilterItem?.isChecked = viewModel.phoneFilter.value == true

        val emailFilterItem = menu.findItem(R.id.filter_email)
        emailFilterItem?.isChecked = viewModel.emailFilter.value == true

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Show-as and sort items set the view model value, save it under the key onCreate reads and
     * check the item; the value change refreshes the list through the observers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val showAs =
            when (item.itemId) {
                R.id.show_as_first_name -> "first_name"
                R.id.show_as_last_name -> "last_name"
                else -> null
            }
        // The return inside also leaves the method as soon as a show-as item is handled; sort
        // items follow the same pattern below.
        showAs?.also {
            viewModel.showAs.setValue(it)
            preferences.edit().putString("contacts_picker_show_as", it).apply()
            item.isChecked = true
            return true
        }

        val sortOrder =
            when (item.itemId) {
                R.id.sort_last_name_desc -> "last_name_desc"
                R.id.sort_last_name_asc -> "last_name_asc"
                R.id.sort_first_name_desc -> "first_name_desc"
                R.id.sort_first_name_asc -> "first_name_asc"
                else -> null
            }
        sortOrder?.also {
            viewModel.sortOrder.setValue(it)
            preferences.edit().putString("contacts_picker_sort_by", it).apply()
            item.isChecked = true
            return true
        }

        // Filters flip the item's own checked state and store that result, keeping the menu, the
        // view model and the preference in step.
        if (item.itemId == R.id.filter_phone) {
            item.isChecked = !item.isChecked
            viewModel.phoneFilter.setValue(item.isChecked)
            preferences.edit().putBoolean("contacts_picker_filter_phone", item.isChecked).apply()

            return true
        }

        if (item.itemId == R.id.filter_email) {
            item.isChecked = !item.isChecked
            viewModel.emailFilter.setValue(item.isChecked)
            preferences.edit().putBoolean("contacts_picker_filter_email", item.isChecked).apply()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Search submissions arrive here. A missing query becomes an empty string, which keeps
        // every contact with a non-null primaryName, and the query is saved as a recent
        // suggestion.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY).orEmpty()
            viewModel.searchQuery.setValue(query)
            ContactsSearchSuggestionsProvider.saveQuery(application, query)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the selection is saved here; the remaining state lives in the view model.
        tracker.onSaveInstanceState(outState)
    }

    /**
     * The selection is restored only when no search is active, and the query is then cleared, so a
     * recreated screen shows the full list.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (viewModel.searchQuery.value == null) {
            tracker.onRestoreInstanceState(savedInstanceState)
        }
        viewModel.searchQuery.setValue(null)
    }
}
