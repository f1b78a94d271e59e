// Stand-in for the WebDAV client library the app was built with (com.sylalor.dav, not published
// anywhere): a failed WebDAV request. Only the members the app calls are here.
package com.sylalor.dav.exception;

import java.io.IOException;

public class DavException extends IOException {
    private final int statusCode;

    /** The server answered with an HTTP error status. */
    public DavException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    /** The request failed before an answer came (network, TLS, cancelled upload). */
    public DavException(Throwable cause) {
        super(cause);
        this.statusCode = -1;
    }

    /** HTTP status of the answer, or -1 when there was none. */
    public int getStatusCode() {
        return statusCode;
    }
}
