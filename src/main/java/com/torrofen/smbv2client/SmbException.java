/*
 * Checked exception for SMB client errors, with an optional underlying cause.
 */
package com.torrofen.smbv2client;

public class SmbException extends Exception {
    public SmbException(String str) {
        super(str);
    }

    public SmbException(String str, Throwable th) {
        super(str, th);
    }
}
