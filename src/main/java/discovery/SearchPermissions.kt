package discovery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** The runtime permissions a search for printers needs, and whether Android still shows their request. */
open class SearchPermissions(private val names: Array<String>) {

    private val askedKey = "permissions_asked_" + names.joinToString()

    fun hasPermissions(context: Context) =
        names.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** Before the first request, or while Android offers a reason after a refusal; not once it was refused for good. */
    fun canRequestPermissions(activity: Activity) =
        !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(askedKey, false) ||
            names.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    protected fun requestIntent(context: Context): Intent {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(askedKey, true).apply()
        return ActivityResultContracts.RequestMultiplePermissions().createIntent(context, names)
    }

    protected fun parseGrants(resultCode: Int, intent: Intent?) =
        ActivityResultContracts.RequestMultiplePermissions().parseResult(resultCode, intent)
}
