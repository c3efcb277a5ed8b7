package com.torrofen.printhand

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * The AppCompat base of the Kotlin screens: the up button on the toolbar they set as action bar,
 * which goes back as the back key does, the step a back callback takes when the screen has nothing
 * left to go back to, and the listeners that pad views clear of the system bars.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Pads the view by the given window insets, on the toolbar's side (top) or the list's (bottom).
     */
    open class InsetsListener(private val types: Int, private val top: Boolean) : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bars = insets.getInsets(types)
            view.setPadding(bars.left, if (top) bars.top else view.paddingTop, bars.right, if (top) view.paddingBottom else bars.bottom)
            return insets
        }
    }

    class ToolbarInsetsListener : InsetsListener(WindowInsetsCompat.Type.systemBars(), true)

    class ListInsetsListener : InsetsListener(WindowInsetsCompat.Type.systemBars(), false)

    /** Also keeps the content clear of the keyboard. */
    class ContentInsetsListener : InsetsListener(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(), false)

    /** Keeps the content clear of a display cutout. */
    class PaddingInsetsListener : InsetsListener(WindowInsetsCompat.Type.displayCutout(), false)

    /** Shows the up button on the action bar set from the screen's toolbar. */
    fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        setupActionBar()
    }

    fun configureActionBar() = setupActionBar()
    fun enableHomeAsUp() = setupActionBar()
    fun enableUpNavigation() = setupActionBar()
    fun initActionBar() = setupActionBar()
    fun setupHomeButton() = setupActionBar()
    fun setUpSystemBars() = setupActionBar()
    fun setupWindowInsets() = setupActionBar()
    fun setupBackHandling() = setupActionBar()
    fun setupBackPressed() = setupActionBar()
    fun setupViews() = setupActionBar()

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * For a back callback that did not use the press: the press goes on to the callbacks before it
     * and, past them all, finishes the screen.
     */
    fun performBackPressed(callback: OnBackPressedCallback) {
        callback.isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        callback.isEnabled = true
    }

    fun defaultBackPressed(callback: OnBackPressedCallback) = performBackPressed(callback)
    fun finishAfterBack(callback: OnBackPressedCallback) = performBackPressed(callback)
    fun onBackNotHandled(callback: OnBackPressedCallback) = performBackPressed(callback)
    fun onUnhandledBack(callback: OnBackPressedCallback) = performBackPressed(callback)
    fun passBackPress(callback: OnBackPressedCallback) = performBackPressed(callback)
    fun performDefaultBack(callback: OnBackPressedCallback) = performBackPressed(callback)
    fun removeBackCallback(callback: OnBackPressedCallback) = performBackPressed(callback)
    fun remove(callback: OnBackPressedCallback) = performBackPressed(callback)

    companion object {
        /** Mails the problem to support, as the legacy screens' feedback item does. */
        fun reportProblem(activity: Activity, message: String) {
            val mail = Intent(Intent.ACTION_SEND).setType("plain/text")
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(activity.getString(R.string.email)))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.label_email_feedback_header, activity.getString(R.string.app_name)))
                .putExtra(Intent.EXTRA_TEXT, message)
            activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.send_feedback)))
        }
    }
}
