package analytics

import android.content.Context
import com.flurry.android.FlurryAgent
import com.torrofen.CrashReporter

/** The scan library's start and each scan, sent to Flurry; errors go to the crash reports. */
object ScanLog {
    fun logInit(context: Context, status: String, code: String) =
        FlurryAgent.logEvent("Scan: init", mapOf("status" to status, "code" to code))

    fun logScan(context: Context, result: String, status: String, mode: String, resolution: String, width: String, height: String) =
        FlurryAgent.logEvent("Scan: scan", mapOf("result" to result, "status" to status, "mode" to mode, "resolution" to resolution, "width" to width, "height" to height))

    fun logException(e: Throwable) = CrashReporter.report(e)
}
