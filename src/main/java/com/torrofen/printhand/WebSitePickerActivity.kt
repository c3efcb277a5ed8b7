/*
 * Lets the user type a site address or pick one typed before, browse it in a WebView, and return a
 * saved web archive of the shown page. WebViewModel owns the WebView and all page state, so both
 * survive activity recreation. The activity attaches that WebView to its container in onCreate and
 * detaches it in onDestroy. WebView callbacks are pushed into LiveData, which the activity
 * observes to switch between the suggestion list and the page, show progress, and answer SSL
 * errors and geolocation prompts. When an archive save completes with a result, the activity
 * returns it and finishes; PickWebSiteContract builds the launch intent and parses that result.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebSitePickerActivity : BaseActivity() {

    /**
     * ViewModelProvider returns the same instance across configuration changes, so the WebView and
     * any pending requests outlive a recreated activity.
     */
    private val webModel by lazy { ViewModelProvider(this).get(WebViewModel::class.java) }
    /**
     * These lazy lookups must not be touched before setContentView in onCreate, or findViewById
     * returns null.
     */
    private val queryTextInput by lazy { findViewById<TextInputLayout>(R.id.query_text_input) }
    private val listDivider by lazy { findViewById<View>(R.id.list_divider) }
    private val list by lazy { findViewById<RecyclerView>(R.id.list) }
    private val listEmpty by lazy { findViewById<View>(R.id.list_empty) }
    private val webViewContainer by lazy { findViewById<FrameLayout>(R.id.web_view_container) }
    private val toolbarAddress by lazy { findViewById<TextView>(R.id.toolbar_address) }
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }

    // Geolocation request waiting for the permission result
    private var geolocationCallback: GeolocationPermissions.Callback?
        get() = webModel.geolocationCallback
        set(value) { webModel.geolocationCallback = value }
    /**
     * Kept in the view model rather than the activity, so a permission result that arrives after
     * recreation can still answer the prompt that started it.
     */
    private var geolocationOrigin: String?
        get() = webModel.geolocationOrigin
        set(value) { webModel.geolocationOrigin = value }

    /**
     * Registered at construction, before the activity starts, as registerForActivityResult
     * requires. The stored callback gets the grant result with retain set to false, then the pair
     * is cleared so a stale callback is never answered twice.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        geolocationCallback?.invoke(geolocationOrigin, granted, false)
        geolocationCallback = null
        geolocationOrigin = null
    }

    private val progressResult by lazy {
        findViewById<View>(R.id.progress_result).apply {
            // Consumes clicks so the views beneath the overlay do not receive them
            setOnClickListener { }
        }
    }

    /**
     * Holds the single WebView and turns its client callbacks into LiveData. Each setter here runs
     * on the main thread, because WebView callbacks arrive on the UI thread.
     */
    class WebViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * IDLE while browsing, PROCESSING while an archive is being written, COMPLETE once the
         * save callback has run.
         */
        enum class LoadState {
            IDLE,
            PROCESSING,
            COMPLETE
        }

        /**
         * Acts as the no-page marker: loading it sends the user back to the suggestion list, and
         * the address bar shows nothing for it.
         */
        private val homeUrl = "about:blank"

        /**
         * Built with the application context, so it holds no reference to any activity; it lives
         * until onCleared destroys it.
         */
        private val webView = WebView(application).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            settings.apply {
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                setSupportZoom(false)
                javaScriptEnabled = true
            }

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Only finishing the home page (or a null url) ends the page view. History is
                    // cleared so back navigation never returns to the blank page. For example,
                    // with no back history, back loads about:blank, and this hides the page and
                    // shows the list.
                    if (url == null || url == homeUrl) {
                        clearHistory()
                        loadingLiveData.apply { value = false }
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // A null value blanks the toolbar address for the home page; any other url is
                    // shown as it starts loading.
                    urlLiveData.apply { value = if (url == homeUrl) null else url }
                }

                override fun onReceivedHttpAuthRequest(
                    view: WebView?,
                    handler: HttpAuthHandler?,
                    host: String?,
                    realm: String?,
                ) {
                    // Only credentials already stored are used; no prompt is shown. On API 26 and
                    // up they come from WebViewDatabase, and on older versions from the WebView
                    // itself.
                    if (handler?.useHttpAuthUsernamePassword() == true) {
                        val credentials = when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                                WebViewDatabase
                                    .getInstance(context)
                                    .getHttpAuthUsernamePassword(host, realm)
                            else ->
                                getHttpAuthUsernamePassword(host, realm)
                        }
                        // The stored pair must hold exactly username and password; anything else
                        // cancels the request.
                        if (credentials != null && credentials.size == 2)
                            handler.proceed(
                                credentials[0],
                                credentials[1]
                            )
                        else
                            handler.cancel()
                    } else
                        handler?.cancel()
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?,
                ) {
                    // The handler is not answered here. The page waits until the activity's dialog
                    // calls proceed or cancel.
                    sslLiveData.apply { value = handler }
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?,
                ) {
                    // Forwarded as an origin and callback pair; the activity resets this to null
                    // once it has handled the pair.
                    geolocationLiveData.apply { value = Pair(origin, callback) }
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    progressLiveData.apply { value = newProgress }
                }
            }
        }

        /**
         * Null when no SSL error is waiting for an answer.
         */
        val sslLiveData = MutableLiveData<SslErrorHandler?>()

        // Geolocation request waiting for the permission result, kept across activity recreation
        var geolocationCallback: GeolocationPermissions.Callback? = null
        var geolocationOrigin: String? = null
        val geolocationLiveData = MutableLiveData<Pair<String?, GeolocationPermissions.Callback?>?>()

        // True while the web page is shown instead of the suggestions list
        val loadingLiveData = MutableLiveData(false)
        /**
         * WebChromeClient progress, 0 to 100. The value 100 hides the progress bar and enables the
         * select menu item.
         */
        val progressLiveData = MutableLiveData(0)
        /**
         * Starts as an empty string rather than null, so the toolbar starts empty before any page
         * loads.
         */
        val urlLiveData = MutableLiveData<String?>("")
        val suggestionsLiveData = MutableLiveData<List<String>>()
        val stateLiveData = MutableLiveData<LoadState>(LoadState.IDLE)
        /**
         * Set only by a successful archive save; the activity returns it as its result.
         */
        var result: Intent? = null
            private set

        init {
            // Loads the saved suggestions once per view model. loadSuggestions switches to the IO
            // dispatcher itself, so the value is posted back on the main thread.
            viewModelScope.launch {
                suggestionsLiveData.value =
                    WebSiteQuerySuggestionsProvider.loadSuggestions(getApplication())
            }
        }

        /**
         * The WebView must have no parent here. addView throws if the previous activity's
         * container still holds it, which is why onDestroy detaches it.
         */
        fun attachWebView(container: ViewGroup) {
            container.addView(webView)
        }

        fun detachWebView(container: ViewGroup) {
            container.removeView(webView)
        }

        /**
         * Runs only when the owning activity is finished for good, so the WebView is destroyed
         * exactly once.
         */
        override fun onCleared() {
            webView.destroy()
            super.onCleared()
        }

        /**
         * Returns true when back was consumed. While an archive is saving or saved, it returns
         * false. On a shown page, it goes back in history or loads home, which flips to the list.
         * On the list with a page still loaded, it shows that page again.
         */
        fun handleBack(): Boolean = when {
            stateLiveData.value != LoadState.IDLE -> false
            loadingLiveData.value == true -> {
                if (webView.canGoBack())
                    webView.goBack()
                else
                    webView.loadUrl(homeUrl)
                true
            }
            webView.url != null && webView.url != homeUrl -> {
                loadingLiveData.apply { value = true }
                true
            }
            else -> false
        }

        fun saveArchive() {
            stateLiveData.apply { value = LoadState.PROCESSING }
            // A timestamped name keeps each save separate in the external cache directory.
            val saveFile =
                File(getApplication<Application>().externalCacheDir, "web_${System.currentTimeMillis()}.mht")
            // With autoname false the path is used as given. The callback receives the saved path,
            // or null on failure. In the null case, result is left as it was, yet the state still
            // becomes COMPLETE.
            webView.saveWebArchive(saveFile.absolutePath, false) {
                if (it != null)
                    result = Intent().setData(Uri.fromFile(saveFile)).putExtra(
                        "url",
                        webView.url
                    )
                stateLiveData.apply { value = LoadState.COMPLETE }
            }
        }

        fun navigateTo(url: String) {
            webView.loadUrl(if (url.contains(":")) url else "https://$url")
            loadingLiveData.apply { value = true }
            // The raw typed text is stored, not the expanded url, and the list is then reloaded so
            // it appears among the suggestions.
            WebSiteQuerySuggestionsProvider.saveSuggestion(getApplication(), url)
            viewModelScope.launch {
                suggestionsLiveData.value =
                    WebSiteQuerySuggestionsProvider.loadSuggestions(getApplication())
            }
        }
    }

    /**
     * Content provider that stores typed addresses through BaseContentProvider under the authority
     * named in resources.
     */
    class WebSiteQuerySuggestionsProvider : BaseContentProvider() {
        companion object {
            /**
             * Returns null only when no context is given.
             */
            fun getSearchAuthority(context: Context?) = context?.getString(R.string.web_site_suggestions_authority)

            /**
             * Reads the "query" column newest first by "date" on the IO dispatcher. A null cursor
             * yields an empty list.
             */
            suspend fun loadSuggestions(context: Context) = withContext(Dispatchers.IO) {
                arrayListOf<String>().apply {
                    context.contentResolver
                        .query(
                            Uri.parse("content://${getSearchAuthority(context)}/suggestions"),
                            arrayOf("query"),
                            null,
                            null,
                            "date DESC"
                        )?.use { cursor ->
                            val cursorIndex = cursor.getColumnIndex("query")
                            while (cursor.moveToNext()) add(cursor.getString(cursorIndex))
                        }
                }
            }

            fun saveSuggestion(context: Context, suggestion: String) {
                BaseContentProvider.saveQuery(context, getSearchAuthority(context)!!, suggestion)
            }
        }

        override fun onCreate(): Boolean {
            // Registers the resource authority, so the content URIs built in loadSuggestions
            // resolve to this provider.
            setupAuthority(getSearchAuthority(context)!!)
            return super.onCreate()
        }
    }

    /**
     * Takes no input. The result is null unless the returned intent carries both a data URI and a
     * "url" extra; resultCode is not checked.
     */
    class PickWebSiteContract : ActivityResultContract<Void?, PickWebSiteContract.PickResult?>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, WebSitePickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent?.data?.let { uri ->
                intent.getStringExtra("url")?.let { url ->
                    PickResult(uri, url)
                }
            }

        class PickResult(val uri: Uri, val url: String)
    }

    /**
     * Declared inner so that row clicks can reach the activity's query field and submitFromEditor.
     */
    private inner class SuggestionViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_web_site_suggestion, parent, false)) {

        private val titleView: TextView = itemView.findViewById(R.id.suggestion_text)

        /**
         * Replaced on every bind, because holders are recycled across positions.
         */
        private var pendingText: String? = null

        init {
            // Tapping a row fills the field and navigates at once; the insert button only fills
            // the field so the text can be edited.
            itemView.setOnClickListener {
                queryTextInput.editText?.setText(pendingText)
                submitFromEditor()
            }
            itemView.findViewById<View>(R.id.suggestion_insert).setOnClickListener {
                queryTextInput.editText?.setText(pendingText)
            }
        }

        fun bind(data: String) {
            pendingText = data
            titleView.text = pendingText
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_site_picker)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, BaseActivity.ToolbarInsetsListener())

        setSupportActionBar(toolbar)
        setupActionBar()

        queryTextInput.apply {
            setEndIconOnClickListener { submitFromEditor() }
            // Only the Go action submits; other actions return false and keep their default
            // handling.
            editText!!.setOnEditorActionListener { _, action, _ ->
                action == EditorInfo.IME_ACTION_GO && let {
                    submitFromEditor()
                    true
                }
            }
        }
        list.apply {
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ContentInsetsListener())
            layoutManager = LinearLayoutManager(this@WebSitePickerActivity)
            // Reads straight from the LiveData value; the suggestions observer calls
            // notifyDataSetChanged whenever that value changes.
            adapter = object : RecyclerView.Adapter<SuggestionViewHolder>() {
                override fun onBindViewHolder(
                    holder: SuggestionViewHolder,
                    position: Int,
                ) {
                    holder.bind(webModel.suggestionsLiveData.value?.get(position) ?: "")
                }

                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int,
                ) = SuggestionViewHolder(parent)

                override fun getItemCount() =
                    webModel.suggestionsLiveData.value?.size ?: 0
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(webViewContainer, BaseActivity.ContentInsetsListener())

        // Must follow setContentView, since the container comes from the inflated layout.
        webModel.attachWebView(webViewContainer)

        // Returns to the editor prefilled with the current address. The page stays loaded, so back
        // shows it again through handleBack.
        toolbarAddress.setOnClickListener {
            queryTextInput.editText?.setText(toolbarAddress.text)
            webModel.loadingLiveData.apply { value = false }
        }

        webModel.loadingLiveData.observe(this, Observer {
            webViewContainer.isVisible = it
            toolbarAddress.isVisible = it

            // The bar shows only while the page is visible and still loading.
            progressBar.isVisible = it && webModel.progressLiveData.value != 100
            queryTextInput.isVisible = !it
            listDivider.isVisible = !it
            // Before suggestions first load, the value is null, so neither the list nor the empty
            // view is shown.
            list.isVisible = !it && !webModel.suggestionsLiveData.value.isNullOrEmpty()
            listEmpty.isVisible = !it && webModel.suggestionsLiveData.value?.isEmpty() == true
        })
        webModel.suggestionsLiveData.observe(this, Observer {
            list.adapter?.notifyDataSetChanged()
            list.isVisible = webModel.loadingLiveData.value != true && it.isNotEmpty()
            listEmpty.isVisible = webModel.loadingLiveData.value != true && it.isEmpty()
        })
        webModel.progressLiveData.observe(this, Observer {
            progressBar.progress = it
            progressBar.isVisible = webModel.loadingLiveData.value == true && it != 100
        })
        webModel.urlLiveData.observe(this, Observer {
            toolbarAddress.text = it
        })
        webModel.stateLiveData.observe(this, Observer {
            // The overlay covers the screen only while the archive is being written.
            progressResult.isVisible = it == WebViewModel.LoadState.PROCESSING

            when (it ?: return@Observer) {
                WebViewModel.LoadState.IDLE, WebViewModel.LoadState.PROCESSING -> {}
                // A null result leaves the activity open.
                WebViewModel.LoadState.COMPLETE -> webModel.result?.let { result ->
                    setResult(RESULT_OK, result)
                    finish()
                }
            }
        })
        webModel.sslLiveData.observe(this, Observer {
            it?.let { sslError ->
                MaterialAlertDialogBuilder(this@WebSitePickerActivity)
                    .setTitle(R.string.ssl_error_title)
                    .setMessage(R.string.ssl_error_message)
                    .setPositiveButton(R.string.button_proceed) { _, _ ->
                        webModel.sslLiveData.apply { value = null }
                        sslError.proceed()
                    }
                    .setNegativeButton(R.string.button_cancel) { _, _ ->
                        webModel.sslLiveData.apply { value = null }
                        sslError.cancel()
                    }
                    .setCancelable(false)
                    .show()
            }
            // LiveData replays its last value to new observers, so it is cleared only once the
            // handler is answered; until then a recreated activity shows the dialog again.
        })
        // Without location permission, the prompt is stored and permission is requested; otherwise
        // it is granted at once, without being retained.
        webModel.geolocationLiveData.observe(this, Observer { geolocation ->
            geolocation?.let { (origin, callback) ->
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    geolocationCallback = callback
                    geolocationOrigin = origin
                    permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                } else
                    callback?.invoke(origin, true, false)
            }
            // Cleared after handling, so a recreated activity does not answer the same prompt
            // again.
            webModel.geolocationLiveData.apply { value = null }
        })

        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!webModel.handleBack())
                    // When the view model does not consume back, control passes to BaseActivity's
                    // back handling.
                    performBackPressed(this)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.web_site_picker, menu)
        // The select item shows only while a page is shown and fully loaded. Both observers
        // recompute it from the two values, so either change updates it.
        menu.findItem(R.id.select)?.let { menuSelect ->
            webModel.loadingLiveData.observe(this@WebSitePickerActivity, Observer {
                menuSelect.isVisible =
                    it == true && webModel.progressLiveData.value == 100
            })
            webModel.progressLiveData.observe(this@WebSitePickerActivity, Observer {
                menuSelect.isVisible =
                    webModel.loadingLiveData.value == true && it == 100
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Frees the WebView from this container, so the next activity's attachWebView can add it.
        webModel.detachWebView(webViewContainer)

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            // Only starts saving. The activity finishes later, from the stateLiveData observer.
            R.id.select -> webModel.saveArchive().let { true }
            else -> super.onOptionsItemSelected(item)
        }

    private fun submitFromEditor() {
        // Blank or whitespace-only text is ignored and nothing is loaded.
        queryTextInput.editText!!.text.toString().takeIf(String::isNotBlank)?.let { query ->
            queryTextInput.editText?.onEditorAction(EditorInfo.IME_ACTION_DONE)
            webModel.navigateTo(query)
        }
    }
}
