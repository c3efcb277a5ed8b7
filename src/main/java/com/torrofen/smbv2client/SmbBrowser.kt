/*
 * Discovers SMB hosts and their print queues and sends print jobs to them. It uses jcifs for
 * network and workgroup browsing, and smbj with the DCE-RPC server service for listing shares and
 * printing. Every location is an SmbItem whose type string chooses the listing path: root and
 * workgroup items go through jcifs, and anything else goes through an authenticated smbj session.
 * The suspend helpers in the companion run on the IO dispatcher and return failures inside result
 * objects. Each listing opens its own connection and closes it when done, while a print keeps its
 * connection open until the returned stream is closed.
 */
package com.torrofen.smbv2client

import android.content.Context
import android.preference.PreferenceManager
import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.auth.NtlmAuthenticator
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.PrinterShare
import com.rapid7.client.dcerpc.mssrvs.ServerService
import com.rapid7.client.dcerpc.transport.SMBTransportFactories

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.ArrayList

import jcifs.UniAddress
import jcifs.netbios.NbtAddress
import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SmbBrowser {

    /** A printer a host shares. */
    data class Printer(val host: String, val name: String)

    /** hosts is null when the network could not be browsed. */
    class HostsResult(val hosts: Set<String>?, val errors: List<Throwable>)

    /** printers is null when the host could not be listed; accessDenied when it refused the credentials. */
    class PrintersResult(val printers: Set<Printer>?, val error: Throwable?, val accessDenied: Boolean)

    /** The credentials the user gave for the hosts, kept where SmbDiscovery keeps them. */
    class CredentialsStore(context: Context) {
        private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        /**
         * The keys are fixed, so each call overwrites whatever credentials the previous call
         * stored.
         */
        fun save(host: String, user: String, password: String, domain: String) = prefs.edit()
            .putString("smb_login", user).putString("smb_password", password).putString("smb_domain", domain).apply()

        /**
         * An empty or missing login falls back to anonymous; a missing password becomes an empty
         * string, and a missing domain stays null.
         */
        fun auth(host: String): SmbAuth = prefs.getString("smb_login", null)?.takeIf { it.isNotEmpty() }
            ?.let { SmbAuth(prefs.getString("smb_domain", null), it, prefs.getString("smb_password", null).orEmpty()) }
            ?: SmbAuth.ANONYMOUS
    }

    companion object {
        /** The servers of the network, and of each of its workgroups. */
        suspend fun findHosts(): HostsResult = withContext(Dispatchers.IO) {
            val browser = SmbBrowser()
            val errors = ArrayList<Throwable>()
            try {
                // A LinkedHashSet drops a server that appears under more than one workgroup while
                // keeping the order of discovery.
                val hosts = LinkedHashSet<String>()
                for (item in browser.listItems(browser.getRoot())) {
                    // A workgroup whose listing throws SmbException is recorded and skipped, so
                    // the hosts already found are kept.
                    try {
                        // Browsing the root yields workgroups and servers; each workgroup is
                        // listed once more to reach its servers, while a top-level server item is
                        // used as it is.
                        val servers = if (item.type == "workgroup") browser.listItems(item) else listOf(item)
                        servers.filter { it.type == "server" }.mapNotNullTo(hosts) { it.getName() }
                    } catch (e: SmbException) {
                        errors += e
                    }
                }
                HostsResult(hosts, errors)
            } catch (e: Exception) {
                // Reached when the root listing fails or when any exception other than
                // SmbException escapes; it reports null hosts together with every error gathered
                // so far.
                HostsResult(null, errors + e)
            }
        }

        /** The printers the host shares, listed with the credentials kept for it. */
        suspend fun findPrinters(host: String, credentials: CredentialsStore): PrintersResult = withContext(Dispatchers.IO) {
            val browser = SmbBrowser()
            try {
                val shares = browser.listItems(browser.getHost(host, credentials.auth(host)))
                // Share names become Printer values for this host; because the host is a server
                // item, listItems goes through listShares, which keeps only print queues.
                PrintersResult(shares.mapNotNull { it.getName() }.map { Printer(host, it) }.toSet(), null, false)
            } catch (e: SmbException) {
                // accessDenied is true only for the SmbAuthException that connect raises on
                // STATUS_LOGON_FAILURE.
                PrintersResult(null, e, e is SmbAuthException)
            }
        }
    }

    fun getRoot(): SmbItem {
        return SmbItem("root", null, "smb://", SmbAuth.ANONYMOUS)
    }

    fun getHost(host: String, auth: SmbAuth): SmbItem {
        return SmbItem("server", null, "smb://$host/", auth)
    }

    fun getShare(host: String, share: String, auth: SmbAuth): SmbItem {
        val parent = getHost(host, auth)
        return SmbItem("printer", parent, parent.uri + URLEncoder.encode(share, "UTF-8") + "/", auth)
    }

    @Throws(SmbException::class)
    fun listItems(parent: SmbItem): List<SmbItem> {
        return if (parent.type == "root" || parent.type == "workgroup") {
            listJcifs(parent)
        } else {
            listShares(parent)
        }
    }

    private fun listJcifs(parent: SmbItem): List<SmbItem> {
        try {
            // Anonymous items use the jcifs anonymous credentials; other items build NTLM
            // credentials from the item's domain, user and password.
            val file = if (parent.auth == SmbAuth.ANONYMOUS) {
                SmbFile(parent.uri, NtlmPasswordAuthentication.ANONYMOUS)
            } else {
                SmbFile(parent.uri, NtlmPasswordAuthentication(parent.auth.domain, parent.auth.user, parent.auth.password))
            }
            val result = ArrayList<SmbItem>()
            for (child in file.listFiles()) {
                val type = typeOf(child.type)
                // Any jcifs type that typeOf does not map to workgroup, server or printer is left
                // out.
                if (type == "unknown") {
                    continue
                }
                try {
                    val uri = child.canonicalPath
                    // A canonical path that is not a valid URI is logged and that child is
                    // skipped, since getName later parses the uri.
                    URI(uri) // validate uri
                    result += SmbItem(type, parent, uri, parent.auth)
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            }
            return result
        } catch (e: jcifs.smb.SmbException) {
            // jcifs failures are rewrapped in this package's SmbException, so callers of listItems
            // catch a single type.
            throw SmbException(e.message, e)
        }
    }

    private fun listShares(parent: SmbItem): List<SmbItem> {
        val session = connect(parent)

        val result = ArrayList<SmbItem>()

        try {
            val transport = SMBTransportFactories.SRVSVC.getTransport(session)
            val service = ServerService(transport)
            for (shareInfo in service.getShares1()) {
                // share type 1 is a print queue
                if (shareInfo.type != 1) {
                    continue
                }
                result += SmbItem(
                    "printer",
                    parent,
                    parent.uri + URLEncoder.encode(shareInfo.netName, "UTF-8") + "/",
                    parent.auth
                )
            }
        } catch (e: Exception) {
            // Any failure surfaces as SmbException.
            throw SmbException(e.message, e)
        } finally {
            // The connection opened for this listing is closed on success and on failure alike.
            session.connection.close()
        }

        return result
    }

    @Throws(SmbException::class)
    fun openOutputStream(printer: SmbItem): OutputStream {
        // The parent supplies the host to connect to and the credentials, so the printer item must
        // have been built by getShare or by a listing.
        val parent = printer.parent ?: throw IllegalArgumentException("printer's parent must be not null")
        val session = connect(parent)
        val printerShare = try {
            // Uses the decoded share name; if the share is not a PrinterShare, the cast throws and
            // the connection is closed before the exception is rethrown.
            val share = session.connectShare(printer.getName())
            share as PrinterShare
        } catch (e: Exception) {
            session.connection.close()
            throw e
        }
        // The share prints one whole stream: the job is sent when the stream is closed.
        return object : ByteArrayOutputStream() {
            override fun close() {
                try {
                    // buf and count are the stream's own buffer and byte count, so exactly the
                    // bytes written are sent; the finally block closes the connection even if
                    // printing throws.
                    printerShare.print(ByteArrayInputStream(buf, 0, count))
                } finally {
                    session.connection.close()
                }
            }
        }
    }

    private fun connect(parent: SmbItem): Session {
        // A fresh client with BouncyCastle security and NTLM authentication is built for each
        // connection.
        val config = SmbConfig.builder()
            .withSecurityProvider(BCSecurityProvider())
            .withAuthenticators(NtlmAuthenticator.Factory())
            .build()
        val client = SMBClient(config)

        val possibleHostsList = ArrayList<String>()
        try {
            // The name's resolved address always comes first; if the name cannot be resolved,
            // connect fails here before any NetBIOS lookup.
            val uniAddress = UniAddress.getByName(parent.getName())
            possibleHostsList += uniAddress.hostAddress
        } catch (e: UnknownHostException) {
            throw SmbException(e.message, e)
        }
        try {
            // The NetBIOS lookup adds more addresses for the same name, skipping any equal to the
            // first; a failed lookup is only logged, so the first address is still tried.
            val nbtAddresses = NbtAddress.getAllByName(parent.getName(), 0x20, null, null)
            val nbtHostsList = nbtAddresses.map { it: NbtAddress -> it.hostAddress }
            for (host in nbtHostsList) {
                if (host != possibleHostsList[0]) {
                    possibleHostsList += host
                }
            }
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }

        var connection: Connection? = null
        // Addresses are tried in order, and the first that accepts a connection is used; an
        // IOException is logged and the next address is tried.
        for (host in possibleHostsList) {
            try {
                connection = client.connect(host)
                break
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        if (connection == null) {
            // The message lists every address that was tried.
            throw SmbException("Connection failed (${possibleHostsList.joinToString()})")
        }

        val user = parent.auth.user
        val password = parent.auth.password.toCharArray()
        val domain = parent.auth.domain
        val authContext = AuthenticationContext(user, password, domain)
        try {
            return connection.authenticate(authContext)
        } catch (e: SMBApiException) {
            // Only a logon failure becomes SmbAuthException, which findPrinters reports as
            // accessDenied; every other API error becomes a plain SmbException.
            if (e.status == NtStatus.STATUS_LOGON_FAILURE) {
                throw SmbAuthException(e.message, e)
            }
            throw SmbException(e.message, e)
        }
    }

    private fun typeOf(type: Int): String = when (type) {
        jcifs.smb.SmbFile.TYPE_WORKGROUP -> "workgroup"
        jcifs.smb.SmbFile.TYPE_SERVER -> "server"
        jcifs.smb.SmbFile.TYPE_PRINTER -> "printer"
        else -> "unknown"
    }

}
