/*
 * Sends three scan-screen events to Flurry through FlurryAgent.logEvent, each under a fixed event
 * name with its arguments as string parameters.
 */
package analytics

import android.content.Context
import com.flurry.android.FlurryAgent

/** The scan screen's events, sent to Flurry as the rest of the app's are. */
object Analytics {
    fun logDeviceList(context: Context, status: String, code: String, count: String) =
        FlurryAgent.logEvent("Scan: device list", mapOf("status" to status, "code" to code, "count" to count))

    /**
     * A null model or vendor is sent as an empty string, because every parameter value must be a
     * String.
     */
    fun logDeviceOpen(context: Context, status: String, code: String, host: String, model: String?, vendor: String?) =
        FlurryAgent.logEvent("Scan: device open", mapOf("status" to status, "code" to code, "host" to host, "model" to (model ?: ""), "vendor" to (vendor ?: "")))

    /**
     * pages is sent as its decimal text for the same reason.
     */
    fun logScanSave(context: Context, format: String, pages: Int) =
        FlurryAgent.logEvent("Scan: save", mapOf("format" to format, "pages" to pages.toString()))
}
