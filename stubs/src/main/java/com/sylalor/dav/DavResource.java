// Stand-in for the WebDAV client library the app was built with (com.sylalor.dav, not published
// anywhere): one <response> of a PROPFIND answer. Only the members the app calls are here.
package com.sylalor.dav;

import java.util.Date;

public class DavResource {
    final String href;
    final boolean directory;
    final long contentLength;
    final Date lastModified;
    final String readOnlyFlag;
    final String collectionFlag;
    final String displayFlag;

    DavResource(String href, boolean directory, long contentLength, Date lastModified,
                String readOnlyFlag, String collectionFlag, String displayFlag) {
        this.href = href;
        this.directory = directory;
        this.contentLength = contentLength;
        this.lastModified = lastModified;
        this.readOnlyFlag = readOnlyFlag;
        this.collectionFlag = collectionFlag;
        this.displayFlag = displayFlag;
    }

    /** The href as the server sent it (usually an absolute, percent-encoded path). */
    public String getHref() {
        return href;
    }

    public Date getLastModified() {
        return lastModified;
    }

    /** The IIS-style isreadonly property, or null when the server sent none. */
    public String getReadOnlyFlag() {
        return readOnlyFlag;
    }

    /** The IIS-style iscollection property, or null when the server sent none. */
    public String getCollectionFlag() {
        return collectionFlag;
    }

    /** The IIS-style ishidden property, or null when the server sent none. */
    public String getDisplayFlag() {
        return displayFlag;
    }

    /** Whether resourcetype holds a collection. */
    public boolean isDirectory() {
        return directory;
    }

    /** getcontentlength, or 0 when the server sent none. */
    public long getContentLength() {
        return contentLength;
    }
}
