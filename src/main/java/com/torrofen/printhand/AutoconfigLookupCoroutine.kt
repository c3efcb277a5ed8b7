/*
 * Looks up incoming mail server settings for an email address by fetching the autoconfig XML for
 * the address's domain and reading its IMAP and POP3 entries. The returned block splits the
 * address and starts from defaults whose username is the full address. It then makes a blocking
 * GET through the view model's HTTP client and walks the XML with a pull parser, using the two
 * private helpers to read text and to skip unwanted elements. Errors during the request or the
 * parse are reported, and the settings built so far stand.
 */
package com.torrofen.printhand

import com.torrofen.CrashReporter
import com.torrofen.printhandutils.ServiceHosts
import okhttp3.Request

import android.util.Xml

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ConnectionSecurity
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ConnectivitySettings
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ProtocolType
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ServerSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParser

// Reads the text of the current element, or an empty string if it has none.
private fun XmlPullParser.readText(): String {
    val text: String
    if (next() == XmlPullParser.TEXT) {
        text = getText()
        // Leaves the parser on this element's closing tag, so the caller's next call to next()
        // moves on to the following sibling.
        nextTag()
    } else {
        text = ""
    }
    return text
}

// Skips the current element together with all of its children.
private fun XmlPullParser.skipElement() {
    // Starts at 1 because the parser must already sit on the element's START_TAG; for <a><b/></a>
    // the depth goes 1, 2, 1, 0, and the loop stops on </a>.
    var depth = 1
    while (depth != 0) {
        when (next()) {
            XmlPullParser.END_TAG -> depth--
            XmlPullParser.START_TAG -> depth++
        }
    }
}

/**
 * Nothing runs when this is called; the work runs only once the caller launches the returned
 * block, and the only dispatcher switch made here is the one to Main at the end.
 */
internal fun autoconfigLookupCoroutine(
    email: String,
    viewModel: EmailPickerViewModel
): suspend CoroutineScope.() -> Unit = {
        val (localPart, domain) = email.split("@")

        var settings = ConnectivitySettings(
            imap = ServerSettings(type = ProtocolType.IMAP, username = email),
            pop3 = ServerSettings(type = ProtocolType.POP3, username = email)
        )

        try {
            val request = Request.Builder()
                .url(ServiceHosts.url("https://autoconfig.thunderbird.net/v1.1/${domain}"))
                .get()

            val response = viewModel.httpClient.newCall(request.build()).execute()

            // use closes the response, and with it the body stream the parser reads, when parsing
            // ends or an exception escapes.
            response.use {
                if (response.isSuccessful) {
                    val body = response.body ?: throw Exception("Response body is null")

                    val xpp = Xml.newPullParser().apply {
                        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                        setInput(body.byteStream(), null)
                        // Moves to the root element's start tag, so the loop below visits only the
                        // root's direct children and stops at the root's end tag.
                        nextTag()
                    }

                    while (xpp.next() != XmlPullParser.END_TAG) {
                        if (xpp.eventType != XmlPullParser.START_TAG) {
                            continue
                        }

                        if (xpp.name == "emailProvider") {
                            while (xpp.next() != XmlPullParser.END_TAG) {
                                if (xpp.eventType != XmlPullParser.START_TAG) {
                                    continue
                                }

                                if (xpp.name == "incomingServer") {
                                    val type = xpp.getAttributeValue(null, "type")
                                    // Each incomingServer starts from an empty username, hostname
                                    // and port and from UNSECURED; child elements not named in the
                                    // when below are skipped whole.
                                    var connectionSecurity = ConnectionSecurity.UNSECURED
                                    var username = ""
                                    var hostname = ""
                                    var port = ""

                                    while (xpp.next() != XmlPullParser.END_TAG) {
                                        if (xpp.eventType == XmlPullParser.START_TAG) {
                                            when (xpp.name) {
                                                "username" -> { username = xpp.readText().replace("%EMAILLOCALPART%", localPart).replace("%EMAILADDRESS%", email) }
                                                "hostname" -> { hostname = xpp.readText().replace("%EMAILDOMAIN%", domain) }
                                                "port" -> { port = xpp.readText() }
                                                "socketType" -> { val socketType = xpp.readText(); connectionSecurity = if (socketType == "SSL") { ConnectionSecurity.SSL } else if (socketType == "STARTTLS") { ConnectionSecurity.STARTTLS } else { ConnectionSecurity.UNSECURED } }
                                                else -> xpp.skipElement()
                                            }
                                        }
                                    }

                                    // Keeps the most secure server found for each protocol.
                                    if (type.equals("imap")) {
                                        // Because the test is >=, a later entry of equal security
                                        // replaces an earlier one; each replacement carries an
                                        // empty password.
                                        if (connectionSecurity.id >= settings.imap.security.id) {
                                            settings = ConnectivitySettings(imap = ServerSettings(
                                                type = ProtocolType.IMAP,
                                                username = username,
                                                password = "",
                                                host = hostname,
                                                port = port,
                                                security = connectionSecurity), pop3 = settings.pop3)
                                        }
                                    } else if (type.equals("pop3")) {
                                        if (connectionSecurity.id >= settings.pop3.security.id) {
                                            settings = ConnectivitySettings(imap = settings.imap, pop3 = ServerSettings(
                                                type = ProtocolType.POP3,
                                                username = username,
                                                password = "",
                                                host = hostname,
                                                port = port,
                                                security = connectionSecurity))
                                        }
                                    }
                                } else {
                                    xpp.skipElement()
                                }
                            }
                        } else {
                            xpp.skipElement()
                        }
                    }
                } else {
                    // Raising this sends a non-success status to the catch below, where it is
                    // reported like a network or parse error.
                    throw Exception("Response http ${response.code} :: ${response.message}")
                }
            }
        } catch (e: Exception) {
            // Execution continues after reporting, so settings built before the failure can still
            // be published.
            CrashReporter.report(e)
        }

        withContext(Dispatchers.Main) {
            // A result that arrives after the picker has left EMAIL_PROCESSING is dropped, so it
            // cannot overwrite the newer state.
            if (viewModel.pickerState.value == EmailPickerViewModel.PickerState.EMAIL_PROCESSING) {
                viewModel.connectivitySettings.value = settings
                viewModel.pickerState.value = EmailPickerViewModel.PickerState.CONNECTIVITY_INPUT
            }
        }
    }
