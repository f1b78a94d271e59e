/*
 * Holds the connection settings for one SMB target, which Smb2Client reads as host, port and
 * credentials. The constructor used sets protocol: smbj credentials alone give SMB2, both
 * credential kinds give SMB1AND2, and the jcifs authentication alone gives SMB1.
 */
package com.manager.smart.smb;

public class SmbConfig {

    public SmbFileSystem.SmbVersion protocol;
    public String host;
    public int port;
    public com.hierynomus.smbj.auth.AuthenticationContext credentials;
    public String displayName;
    
    // legacy compatible
    public jcifs.smb.NtlmPasswordAuthentication legacyTarget;

    public SmbConfig(com.hierynomus.smbj.auth.AuthenticationContext credentials, String host, int port) {
        this.credentials = credentials;
        this.host = host;
        this.port = port;
        protocol = SmbFileSystem.SmbVersion.SMB2;
    }

    // legacy compatible
    public SmbConfig(com.hierynomus.smbj.auth.AuthenticationContext credentials, String host, int port, jcifs.smb.NtlmPasswordAuthentication target) {
        this.credentials = credentials;
        this.host = host;
        this.port = port;
        protocol = SmbFileSystem.SmbVersion.SMB1AND2;
        this.legacyTarget = target;
    }

    /**
     * host stays null and port 0 here; only legacyTarget and protocol are set.
     */
    public SmbConfig(jcifs.smb.NtlmPasswordAuthentication legacyTarget) {
        this.legacyTarget = legacyTarget;
        protocol = SmbFileSystem.SmbVersion.SMB1;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
