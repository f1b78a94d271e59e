// Stand-in for the WebDAV client library the app was built with (com.sylalor.dav, not published
// anywhere): creates sessions. Only the members the app calls are here.
package com.sylalor.dav;

public class DavSessionFactory {

    /**
     * A session that signs in with the given user (none when null or empty); with ignoreCert, any
     * TLS certificate and host name are accepted.
     */
    public static DavSession create(String user, String password, boolean ignoreCert) {
        return new DavSession(user, password, ignoreCert);
    }
}
