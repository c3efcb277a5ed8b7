/*
 * Holds one browsed SMB location as a serializable node with its type, parent link, uri and
 * credentials. getName reads the host, or the decoded share name, from the uri. Equality and
 * hashing use only the uri.
 */
package com.torrofen.smbv2client

import java.io.Serializable
import java.net.URI
import java.net.URLDecoder

class SmbItem(
    val type: String,
    val parent: SmbItem?,
    val uri: String,
    var auth: SmbAuth
) : Serializable {

    companion object

    fun getName(): String? {
        return when (type) {
            "root" -> null
            "workgroup" -> URI(uri).host
            "server" -> URI(uri).host
            "printer" -> URLDecoder.decode(URI(uri).path.trim('/'), "UTF-8")
            else -> null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        return uri == (other as SmbItem).uri
    }

    override fun hashCode(): Int {
        return uri.hashCode()
    }

}
