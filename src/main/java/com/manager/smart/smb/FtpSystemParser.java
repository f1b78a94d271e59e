/*
 * Picks an Apache Commons Net listing parser from the server's system key: two named servers get
 * UNIX, other WIN32 keys get WINDOWS, and the rest go to the default factory, with a report and a
 * UNIX fallback for keys it rejects.
 */
package com.manager.smart.smb;

import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;
import org.apache.commons.net.ftp.parser.ParserInitializationException;

import com.sylalor.commons.reporter.Reporter;

public class FtpSystemParser extends DefaultFTPFileEntryParserFactory {

	@Override
	public FTPFileEntryParser createFileEntryParser(String key) throws ParserInitializationException {
		if (key != null) {
			// The ftpdmin test must run before the plain WIN32 test, which would otherwise hand it
			// the WINDOWS parser; a null key skips all three tests.
			if(key.contains("Freestyle FTPd")) {
				return super.createFileEntryParser("UNIX");
			}
			
			if (key.contains("WIN32 ftpdmin")) {
				return super.createFileEntryParser("UNIX");
			}
			if (key.contains("WIN32")) {
				return super.createFileEntryParser("WINDOWS");
			}
		}
		
		try {
			return super.createFileEntryParser(key);
		} catch (ParserInitializationException e) {
			Reporter.newReport().title("FTP PARSER UNKNOWN SYST").exception(e).extra((Object) ("key : " + key)).send();
			return super.createFileEntryParser("UNIX");
		}
	}
}
