package com.torrofen.smbv2client

import java.io.Serializable

/**
 * Credentials for an SMB host. A null domain means none was given.
 */
data class SmbAuth(
    val domain: String?,
    val user: String,
    val password: String
) : Serializable {

    companion object {
        @JvmField
        val ANONYMOUS = SmbAuth(null, "", "")
    }

}
