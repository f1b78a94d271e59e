/*
 * Turns low-level exceptions into StorageException subtypes so callers can react by category.
 * fromException first looks for errno names in the message (ENOSPC, EACCES, EINVAL, EFBIG, EROFS)
 * and for a zip encryption failure. It hands everything else to wrapException. wrapException finds
 * network failures on the exception itself, anywhere down its cause chain, or in two SMB timeout
 * cases, and otherwise falls back to a plain StorageException. Each result keeps the given message
 * and the original exception as its cause.
 */
package com.manager.smart.error;

import jcifs.smb.SmbException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class ExceptionMapper {

    public static StorageException fromException(String message, Exception ex) {
        String em = ex.getMessage();
        // The substring tests run in this order, so a message naming several codes maps to the
        // first match. For example, a message containing both EACCES and EROFS becomes a
        // PermissionException.
        if (em != null) {
            if (em.contains("ENOSPC")) {
                return new NoSpaceException(message, ex);
            }
            if (em.contains("EACCES")) {
                return new PermissionException(message, ex);
            }
            if (em.contains("EINVAL")) {
                return new InvalidArgumentException(message, ex);
            }
            if (em.contains("EFBIG")) {
                return new FileTooLargeException(message, ex);
            }
            if (em.contains("EROFS")) {
                return new ReadOnlyException(message, ex);
            }
            // A zip encryption failure is recognised only when both the exception type and the
            // message text agree.
            if (ex instanceof org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException && em.contains("unsupported feature encryption used")) {
                return new UnsupportedEncryptionException(message, ex);
            }
        }

        return wrapException(message, ex);
    }

    private static boolean isNetworkException(Throwable ex) {
        if (ex instanceof SocketException ||
                ex instanceof SocketTimeoutException ||
                ex instanceof UnknownHostException ||
                ex instanceof SSLException) {
            return true;
        }
        return false;
    }

    public static StorageException wrapException(String message, Exception ioe) {
        if (isNetworkException(ioe)) {
            return new NetworkException(message, ioe);
        }
        if (ioe instanceof com.dropbox.core.NetworkIOException) {
            return new NetworkException(message, ioe);
        }
        // Walks the cause chain. The self-cause check stops a throwable that names itself as its
        // own cause from looping forever.
        Throwable ex = ioe.getCause();
        while (ex != null) {
            if (isNetworkException(ex)) {
                return new NetworkException(message, ioe);
            }
            if (ex == ex.getCause()) {
                break;
            }
            ex = ex.getCause();
        }
        if (ioe instanceof com.hierynomus.protocol.transport.TransportException) {
            if ((ioe.getMessage() != null && ioe.getMessage().contains("Timeout expired"))) {
                return new NetworkException(message, ioe);
            }
        } else if (ioe instanceof SmbException) {
            // timedout waiting for response
            SmbException jse = (SmbException) ioe;
            if (jse.getRootCause() instanceof jcifs.util.transport.TransportException) {
                ex = jse.getRootCause();
                if (ex.getMessage() != null && ex.getMessage().contains("timedout waiting for response")) {
                    return new NetworkException(message, ioe);
                }
            }
        }

        return new StorageException(message, ioe);
    }
}
