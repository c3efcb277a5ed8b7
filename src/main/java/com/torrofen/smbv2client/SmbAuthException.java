/*
 * Signals an SMB authentication failure, keeping the message and cause.
 */
package com.torrofen.smbv2client;

public final class SmbAuthException extends SmbException {
    public SmbAuthException(String str, Throwable th) {
        super(str, th);
    }
}
