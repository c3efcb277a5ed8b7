package com.torrofen.printservice.smbv2;

/**
 * Authentication-specific SmbException, always built with a message and a cause.
 */
public final class SmbAuthException extends SmbException {
    public SmbAuthException(String str, Throwable th) {
        super(str, th);
    }
}
