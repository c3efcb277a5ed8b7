/*
 * Lets the user pick one entry from the current clipboard and hands its URI and MIME type back to
 * the caller. The view model reads the primary clip on an IO thread, writes any text or HTML into
 * cache files, and publishes a list of items plus a view state. The activity observes both: it
 * switches between the progress, empty and list views and refills the grid adapter. Loading starts
 * only while the observed state is INIT, so a recreated activity reuses the loaded list instead of
 * reading the clipboard again. Tapping a row returns RESULT_OK with data and type, which
 * PickerContract turns into a PickerResult.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipboardPickerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_clipboard_picker)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, ToolbarInsetsListener())
        setupToolbar(toolbar)
        setUpSystemBars()
        ViewCompat.setOnApplyWindowInsetsListener(listView, ListInsetsListener())
        // The column count comes from a resource integer, so different screen configurations can
        // set a different grid width.
        listView.layoutManager = GridLayoutManager(this, listView.resources.getInteger(R.integer.grid_columns))
        listView.adapter = object : RecyclerView.Adapter<ItemViewHolder>() {
            // The tint lists are built once per adapter and reused on every bind.
            private val tintCyan = ColorStateList.valueOf(Color.CYAN)
            private val tintViolet = ColorStateList.valueOf(Color.rgb(127, 0, 255))
            private val tintRed = ColorStateList.valueOf(Color.RED)
            private val tintBlue = ColorStateList.valueOf(Color.BLUE)
            private val tintGreen = ColorStateList.valueOf(Color.GREEN)
            private val tintOrange = ColorStateList.valueOf(Color.rgb(255, 127, 0))
            // This is black with alpha 153 of 255, about 60% opaque.
            private val tintGray = ColorStateList.valueOf(Color.argb(153, 0, 0, 0))

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(parent)

            override fun getItemCount() = adapterItems.size

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                val item = adapterItems[position]
                holder.titleText.text = item.text
                when {
                    // Image types get a Picasso thumbnail. Clearing the tint stops a tint left on
                    // a recycled holder from colouring the photo.
                    MimeTypes.isImage(item.mimeType) -> {
                        Picasso.get()
                            .load(item.uri)
                            .placeholder(AppCompatResources.getDrawable(this@ClipboardPickerActivity, R.drawable.ic_image)!!)
                            .error(AppCompatResources.getDrawable(this@ClipboardPickerActivity, R.drawable.ic_error)!!)
                            .resize(iconSize, iconSize)
                            .centerCrop()
                            .into(holder.iconImage)
                        ImageViewCompat.setImageTintList(holder.iconImage, null)
                        holder.badgeView.visibility = View.GONE
                    }
                    else -> {
                        // The first matching check wins, so a type that passes two checks gets the
                        // earlier icon. Only types that match none of the checks show the badge.
                        val (resId, tint, showBadge) = when {
                            MimeTypes.isPdf(item.mimeType) -> Triple(R.drawable.ic_pdf, tintCyan, false)
                            MimeTypes.isOffice(item.mimeType) -> Triple(R.drawable.ic_office, tintViolet, false)
                            MimeTypes.isDocument(item.mimeType) -> Triple(R.drawable.ic_docs, tintRed, false)
                            MimeTypes.isWeb(item.mimeType) -> Triple(R.drawable.ic_web, tintBlue, false)
                            MimeTypes.isApk(item.mimeType) -> Triple(R.drawable.ic_android, tintGreen, false)
                            MimeTypes.isArchive(item.mimeType) -> Triple(R.drawable.ic_archive, tintOrange, false)
                            else -> Triple(R.drawable.ic_other, tintGray, true)
                        }
                        // Cancelling any pending Picasso load on this recycled holder stops a late
                        // thumbnail from replacing the icon set below.
                        Picasso.get().cancelRequest(holder.iconImage)
                        holder.iconImage.setImageResource(resId)
                        ImageViewCompat.setImageTintList(holder.iconImage, tint)
                        holder.badgeView.visibility = if (showBadge) View.VISIBLE else View.GONE
                    }
                }
            }
        }
        viewModel.viewState.observe(this) { state ->
            progressView.visibility = if (state == ViewState.FETCHING) View.VISIBLE else View.GONE
            emptyView.visibility = if (state == ViewState.VIEW_EMPTY) View.VISIBLE else View.GONE
            listView.visibility = if (state == ViewState.VIEW_DATA) View.VISIBLE else View.GONE
            // loadClipboard moves the state off INIT as soon as it runs, so this call is not
            // repeated on later emissions.
            if (state == ViewState.INIT) viewModel.loadClipboard()
        }
        viewModel.clipboardItems.observe(this) { items ->
            adapterItems.clear()
            // The list is never null here, because it starts as emptyList and is only ever
            // assigned a non-null list.
            adapterItems.addAll(items!!)
            // The whole list is replaced on each emission, so the full grid is redrawn.
            listView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Each holder's click handler reads adapterItems at the holder's current position when the tap
     * happens.
     */
    private inner class ItemViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.i_clipboard_picker, parent, false)) {
        val iconImage: ImageView = itemView.findViewById(R.id.image)
        val titleText: TextView = itemView.findViewById(R.id.title)
        val badgeView: View = itemView.findViewById(R.id.badge)

        init {
            itemView.setOnClickListener {
                // NO_POSITION means the holder is not bound to an adapter item right now, so the
                // tap is ignored.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = adapterItems[bindingAdapterPosition]
                // For intent entries the data is Uri.EMPTY and the type is android/intent.
                setResult(Activity.RESULT_OK, Intent().setDataAndType(item.uri, item.mimeType))
                finish()
            }
            // swallows clicks on the badge
            badgeView.setOnClickListener { }
        }
    }

    /**
     * Converts 32dp to pixels for the square thumbnail, for example 64 px at density 2.0.
     */
    private val iconSize by lazy { (resources.displayMetrics.density * 32).toInt() }

    /**
     * The view model starts at INIT, moves to FETCHING while loading, and ends at VIEW_EMPTY or
     * VIEW_DATA.
     */
    enum class ViewState { INIT, FETCHING, VIEW_EMPTY, VIEW_DATA }

    /**
     * For text and HTML entries, text is a preview of at most 300 characters. For URI and intent
     * entries it is their string form.
     */
    class ClipboardItem(val uri: Uri, val mimeType: String, val text: CharSequence)

    private val progressView: View by lazy { findViewById(R.id.progress) }
    private val emptyView: View by lazy { findViewById(R.id.empty_view) }
    private val listView: RecyclerView by lazy { findViewById(R.id.list_view) }
    /**
     * ViewModelProvider keeps this view model across configuration changes, so its state and items
     * survive activity recreation.
     */
    private val viewModel: ClipboardViewModel by lazy { ViewModelProvider(this)[ClipboardViewModel::class.java] }
    /**
     * This list backs both the adapter and the click handler. It is cleared and refilled on each
     * clipboardItems emission.
     */
    private val adapterItems = ArrayList<ClipboardItem>()

    class ClipboardViewModel(val app: Application) : AndroidViewModel(app) {
        val viewState = MutableLiveData(ViewState.INIT)
        val clipboardItems = MutableLiveData<List<ClipboardItem>>(emptyList())

        fun loadClipboard() {
            viewModelScope.launch {
                viewState.value = ViewState.FETCHING
                val newItems = ArrayList<ClipboardItem>()
                // If the clipboard service is unavailable, newItems stays empty and the state ends
                // at VIEW_EMPTY.
                ContextCompat.getSystemService(app, ClipboardManager::class.java)?.let { clipboard ->
                    withContext(Dispatchers.IO) {
                        if (clipboard.hasPrimaryClip()) {
                            clipboard.primaryClip?.let { clipData ->
                                for (i in 0 until clipData.itemCount) {
                                    // One clip item can yield up to four entries: text, HTML, URI
                                    // and intent. For example, a clip with both text and HTML
                                    // produces a .txt file and a .htm file.
                                    clipData.getItemAt(i)?.let { item ->
                                        item.text?.takeIf { it.isNotBlank() }?.let {
                                            // The timestamp and item index name the file, and the .txt and .htm
                                            // extensions keep the two copies of one clip item
                                            // apart.
                                            val outputFile = File(app.externalCacheDir, "clipboard_${System.currentTimeMillis()}_$i.txt")
                                            // use closes the writer even if the write throws.
                                            OutputStreamWriter(FileOutputStream(outputFile), Charsets.UTF_8).use { writer ->
                                                writer.write(it.toString())
                                            }
                                            // The file keeps the full text, while the row shows
                                            // only the first 300 characters.
                                            newItems.add(ClipboardItem(Uri.fromFile(outputFile), "text/plain", it.take(300)))
                                        }
                                        item.htmlText?.takeIf { it.isNotBlank() }?.let {
                                            val outputFile = File(app.externalCacheDir, "clipboard_${System.currentTimeMillis()}_$i.htm")
                                            OutputStreamWriter(FileOutputStream(outputFile), Charsets.UTF_8).use { writer ->
                                                writer.write(it)
                                            }
                                            // The preview uses coerceToStyledText, so the row
                                            // shows the text content rather than the HTML source.
                                            newItems.add(ClipboardItem(Uri.fromFile(outputFile), "text/html", item.coerceToStyledText(app).take(300)))
                                        }
                                        item.uri?.takeIf { it != Uri.EMPTY }?.let { uri ->
                                            val mimeType = app.contentResolver.getType(uri) ?: "android/unknown"
                                            newItems.add(ClipboardItem(uri, mimeType, uri.toString()))
                                        }
                                        item.intent?.let { intent ->
                                            newItems.add(ClipboardItem(Uri.EMPTY, "android/intent", intent.toString()))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // These assignments run on the main thread after withContext returns, so setting
                // value directly is allowed.
                clipboardItems.value = newItems
                viewState.value = if (newItems.isNotEmpty()) ViewState.VIEW_DATA else ViewState.VIEW_EMPTY
            }
        }
    }

    class PickerContract : ActivityResultContract<Void?, PickerContract.PickerResult?>() {
        override fun createIntent(context: Context, input: Void?) = Intent(context, ClipboardPickerActivity::class.java)
        /**
         * resultCode is not checked. The result is null unless the intent carries both data and a
         * type, which covers a cancelled pick that returns no intent. An intent entry still yields
         * a PickerResult whose URI is Uri.EMPTY.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent?.data?.let { uri ->
                intent.type?.let { mimeType ->
                    PickerResult(uri, mimeType)
                }
            }

        class PickerResult(val uri: Uri, val mimeType: String)
    }
}
