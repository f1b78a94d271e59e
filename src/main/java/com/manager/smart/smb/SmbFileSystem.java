/*
 * Provides file access over SMB. A login task resolves the host, checks whether SMB2 (through
 * smbj) and SMB1 (through jcifs) answer, tries credentials, and passes the resulting SmbConfig to
 * setSession, which marks the source connected. After that, every file operation looks at the
 * session protocol and sends the call to either the SMB1 or the SMB2 client. attach must run
 * before a session is installed, because it creates those clients. Server profiles are stored in
 * SharedPreferences under keys suffixed with the server index, and passwords pass through a shared
 * cipher.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileRecord;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.DeviceListener;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.smb.ActivityCallbacks.LoginCallback;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.NetUtils;
import com.manager.smart.util.PriorityAsyncTask;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import junit.framework.Assert;

public class SmbFileSystem extends FileSource {

	/**
	 * SMB1AND2 is chosen when both dialects answered the login probe, so the session carries
	 * credentials for each.
	 */
	public static enum SmbVersion {
		SMB1, SMB1AND2, SMB2
	}

	/**
	 * Stays null unless attach ran while the SMB2 feature flag was on.
	 */
	Smb2Client smb2Client;
	Smb1Client smb1Client;

	private static final Logger logger = Logger
			.getLogger("FileManager.SmbFileHelper");
	/**
	 * Shared by every server store; saveServer encrypts each password with it and loadInfo
	 * decrypts it again.
	 */
	static PasswordCipher passwordCipher = new PasswordCipher(
			"File Manager SFTPHelper Cipher");
	/**
	 * Created lazily by getServerStore and then reused.
	 */
	static SmbServerStore serverStore;
	/**
	 * Null until a login succeeds; the protocol checks below read its protocol field.
	 */
	SmbConfig session;
	/**
	 * Holds the queryFileInfo result for currentPath only; setCurrentPath clears it because it
	 * belongs to the previous path.
	 */
	SmbEntry cachedInfo;

	private boolean connected;

	private String currentPath;

	@Override
	public FileItem getFile(final String path) throws StorageException {
		return queryFileInfo(path);
	}

	/**
	 * Binds the store to the application context so it does not keep an Activity alive.
	 */
	public static SmbServerStore getServerStore(final Context context) {
		if (serverStore == null) {
			serverStore = new SmbServerStore(context.getApplicationContext());
		}
		return serverStore;
	}

	/**
	 * Compares the first path segment as the server name, e.g. "/nas/share/a" and "/nas/b" both
	 * give "nas" and return true; either path being the bare root "/" returns false.
	 */
	public static boolean isSameServer(final FileItem f1, final FileItem f2) {
		if (f1.getLocation() == StorageLocation2.SMB
				&& f2.getLocation() == StorageLocation2.SMB) {
			final String path1 = f1.getPath();
			final String path2 = f2.getPath();
			if ("/".equals(path1) || "/".equals(path2)) {
				return false;
			}
			final String host1 = getServerName(path1);
			final String host2 = getServerName(path2);
			return host1.equals(host2);
		}
		return false;
	}

	/**
	 * Expects a leading "/"; "/nas" has no slash after index 1 and yields "nas", while "/nas/x"
	 * yields the text between the two slashes.
	 */
	private static String getServerName(final String path) {
		final int p = path.indexOf("/", 1);
		if (p == -1) {
			return path.substring(1);
		} else {
			return path.substring(1, p);
		}
	}

	@Override
	public void attach(final Context context, final StoragePath connectionPath) {
		super.attach(context, connectionPath);
		smb1Client = new Smb1Client(this);
		if (FeatureFlags.isSmb2Enabled()) {
			smb2Client = new Smb2Client(this);
		}

	}

	/**
	 * Connection is flagged before the session is stored; an SMB2-only session leaves the SMB1
	 * client uninitialized.
	 */
	void setSession(final SmbConfig _session) {
		this.setConnected(true);
		this.session = _session;

		if (session.protocol == SmbVersion.SMB1
				|| session.protocol == SmbVersion.SMB1AND2) {
			this.smb1Client.initialize(session.legacyTarget,
					session.displayName);
		}
	}

	SmbConfig getSession() {
		return this.session;
	}

	String getServerAddress() {
		return session.displayName;
	}

	/**
	 * True for SMB1AND2 as well, so the methods that test this first send mixed sessions to the
	 * SMB1 client.
	 */
	private boolean isSmb1() {
		return session.protocol == SmbVersion.SMB1
				|| session.protocol == SmbVersion.SMB1AND2;
	}

	/**
	 * Also true for SMB1AND2; only openInputStream uses this to prefer SMB2.
	 */
	private boolean isSmb2() {
		return session.protocol == SmbVersion.SMB2
				|| session.protocol == SmbVersion.SMB1AND2;
	}

	String resolvePath(final String path) {
		return concatPath(getServerAddress(), path);
	}

	static String concatPath(final String serverPath, final String filePath) {
		return serverPath + filePath;
	}

	@Override
	public boolean isReady() {
		return isConnected();
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public void release() {
	}

	@Override
	public String getTitle() {
		return this.currentPath;
	}

	/**
	 * A null or empty path falls back to the root path.
	 */
	public void setCurrentPath(final String path) {
		cachedInfo = null;
		if (TextUtils.isEmpty(path)) {
			this.currentPath = getRootPath();
		} else {
			this.currentPath = path;
		}
	}

	void setConnected(final boolean connected) {
		this.connected = connected;

	}

	/**
	 * The login runs serially in the background and reports through the callback; an exception
	 * while starting the task is only printed.
	 */
	@Override
	public void requestAccess(final Activity activity,
			final android.support.v4.app.Fragment supportFragmentManager,
			final LoginCallback callback) {
		try {
			new SmbLoginTask(getContext(), this, callback, getIndex())
					.executeSerial();
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only items categorised as images get a URI; all others return null.
	 */
	@Override
	public String getImageUri(final FileItem f) {
		if (f.getCategory() != FileCategory2.IMAGE) {
			return null;
		}
		return FileUtils.buildFileUri(f);
	}

	/**
	 * Returns null instead of throwing when no session is connected.
	 */
	@Override
	public InputStream openStream(final String id, final String path) {
		if (!this.isConnected()) {
			return null;
		}
		return openStream(path);
	}

	@Override
	public int getOrientation(final String id, final String path) {
		// not supported
		return -1;
	}

	/**
	 * A cached entry is reused only for the current path; every other path is queried from the
	 * server each time. A null path triggers a report tagged with the session protocol.
	 */
	public SmbEntry queryFileInfo(final String path) throws StorageException {

		if (path == null) {
			Reporter.newReport()
					.category("SMBGFI!!!:")
					.withContext()
					.extra((Object) ("smbtype:" + this.session.protocol.name()))
					.send();
		}

		SmbEntry info;

		// A cache hit skips the connection check, so the current path's info can still be returned
		// after disconnection.
		if (path.equals(currentPath) && cachedInfo != null) {
			info = cachedInfo;
		} else {
			if (!this.isConnected()) {
				Reporter.newReport().asError()
						.message("NOT CONNECT CALL GET FILE INFO").withContext().send();
				throw new StorageException("Not connected to server");
			}
			if (isSmb1()) {
				info = smb1Client.getFileInfo(path);
			} else {
				info = smb2Client.getFileInfo(path);
			}
			if (path.equals(currentPath)) {
				cachedInfo = info;
			}
		}
		return info;
	}

	@Override
	public List<FileItem> listChildren(final FileItem dir)
			throws StorageException {
		// A non-directory fails the assertion with an AssertionFailedError before any server call.
		Assert.assertTrue(dir.isDirectory());
		return isSmb1() ? smb1Client.listChildren(dir) : smb2Client
				.listFiles(dir);
	}

	@Override
	public boolean createDirectory(final String folderPath) {
		return isSmb1() ? smb1Client.createFolder(folderPath) : smb2Client
				.createFolder(folderPath);
	}

	@Override
	public boolean createFile(final String path) {
		return isSmb1() ? smb1Client.createFile(path) : smb2Client.createFile(path);
	}

	/**
	 * Moves are done by the client in one call, so progress is reported once as complete, e.g.
	 * onProgress(1024, 1024) for a 1024-byte source; the cancelable is not consulted.
	 */
	@Override
	public void move(final FileItem source, final FileItem targetFolder,
			final Cancelable cancelable, final ProgressListener listener)
			throws StorageException {
		Assert.assertFalse(targetFolder.isRoot());
		final long writeSize = source.getSize();
		if (isSmb1()) {
			smb1Client.moveFile(source, targetFolder);
		} else {
			smb2Client.moveFile(source, targetFolder);
		}
		if (listener != null) {
			listener.onProgress(writeSize, writeSize);
		}

	}

	@Override
	public boolean isWritable(final FileItem f) {
		return true;
	}

	/**
	 * Copying reuses writeFile with the source's stream and size, so progress and cancellation
	 * follow the write path.
	 */
	@Override
	public void copyFile(final FileItem src, final FileItem target,
			final Cancelable cancelable, final ProgressListener listener)
			throws StorageException, CancelledException {
		writeFile(target, getStreamSource(src), src.getName(),
				src.getSize(), src.getLastModified(), false, cancelable,
				listener);
	}

	@Override
	public void deleteFile(final FileItem f) throws StorageException {
		if (isSmb1()) {
			smb1Client.deleteFile(f);
		} else {
			smb2Client.deleteFile(f);
		}

	}

	@Override
	public boolean supportsDirectoryDelete() {
		return false;
	}

	/**
	 * Always fails, matching supportsDirectoryDelete returning false.
	 */
	@Override
	public void deleteRecursively(final FileItem f) throws StorageException {
		Assert.fail("not support delete file recursively");
	}

	/**
	 * SMB1-only sessions go straight to jcifs. SMB2 and mixed sessions try SMB2 first, and on a
	 * StorageException a mixed session retries with SMB1 while an SMB2-only session rethrows.
	 */
	@Override
	public InputStream openInputStream(final FileItem f, final long position)
			throws StorageException {
		InputStream is;
		if (!isSmb2()) {
			is = smb1Client.openInputStream(f, position);
		} else {
			try {
				is = smb2Client.openInputStream(f, position);
			} catch (final StorageException storageException) {
				if (isSmb1()) {
					is = smb1Client.openInputStream(f, position);
				} else {
					throw storageException;
				}
			}
		}

		return is;
	}

	/**
	 * The remote output is opened before the input source, so a failure to reach the server
	 * happens before any local stream is opened.
	 */
	@Override
	public void writeFile(final FileItem f, final StreamSource streamSource,
			final String mimeType, final long length,
			final Long last_modified, final boolean showsHiddenFiles,
			final Cancelable cancelable, final ProgressListener listener)
			throws StorageException, CancelledException {
		Assert.assertFalse(f.isRoot());
		OutputStream output = null;
		InputStream inputSource = null;
		try {
			if (isSmb1()) {
				output = smb1Client.openOutputStream(f);
			} else {
				output = smb2Client.openOutputStream(f);
			}
			inputSource = streamSource.open();
			IoUtils.copyWithProgress(inputSource, output, length, cancelable,
					listener);
			final OutputStream remoteOutput = output;
			output = null;
			remoteOutput.close();
		} catch (final IOException e) {
			// IOExceptions from opening, copying or the explicit close are converted to a
			// StorageException labelled "smb write file".
			throw ExceptionMapper.wrapException("smb write file", e);
		} finally {
			// After a completed copy the output is already closed above, so a failure there fails
			// the write; here the output is closed before the input and an IOException is only
			// printed.
			try {
				if (output != null) {
					output.close();
				}
				if (inputSource != null) {
					inputSource.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Synchronised on this source, so concurrent listings of the same server run one after
	 * another.
	 */
	@Override
	synchronized void listInto(final FileItem dir, final String path,
			final boolean showHidden, final ItemsListener listener,
			final Cancelable cancelable) throws StorageException {
		listRecursive(dir, path, showHidden, listener, cancelable);
	}

	private static class SmbLoginTask extends PriorityAsyncTask<String, Void, Boolean> {

		String host;
		int port;
		String username;
		String password;
		String initialPath;
		String domain;
		LoginCallback callback;
		SmbFileSystem fileSystem;

		/**
		 * Loads the saved profile by index and keeps the file system, so a successful login
		 * installs its session.
		 */
		public SmbLoginTask(final Context context, final SmbFileSystem fileSystem,
				final LoginCallback callback, final int index) {
			super(Priority.HIGHER);
			this.fileSystem = fileSystem;
			this.callback = callback;
			populate(getServerStore(context).loadInfo(index));
		}

		/**
		 * Used to verify an unsaved record; fileSystem stays null, so success is only reported
		 * through the callback.
		 */
		public SmbLoginTask(final FileRecord s, final LoginCallback callback) {
			super(Priority.HIGHER);
			populate(s);
			this.callback = callback;
		}

		/**
		 * The record's generic fields carry the profile: name is the domain, path the host, size
		 * the port, mimeType the username, owner the password and parent the initial path.
		 */
		void populate(final FileRecord s) {
			this.domain = s.getName();
			this.host = s.getPath();
			this.port = s.getSize();
			this.username = s.getMimeType();
			this.password = s.getOwner();
			this.initialPath = s.getParent();
		}

		@Override
		protected Boolean doInBackground(final String... v) {
			// Set before any jcifs logon so that plain-text passwords are not sent.
			jcifs.Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
			// Anonymous only when the username is exactly "anonymous" and the password is empty.
			final boolean anonymous = "anonymous".equals(username)
					&& TextUtils.isEmpty(this.password);
			final jcifs.UniAddress address;
			final String hostAddress;
			try {
				try {
					// The NetBIOS lookup result is discarded and its failure ignored; only a
					// failure of the UniAddress lookup below ends the login with false.
					jcifs.netbios.NbtAddress.getByName(this.host);
				} catch (final UnknownHostException e) {
					// not a NetBIOS name; resolved through UniAddress below
				}
				address = jcifs.UniAddress.getByName(this.host, true);
				hostAddress = address.getHostAddress();
			} catch (final UnknownHostException e) {
				e.printStackTrace();
				return false;
			}
			// use the resolved address only when it is a usable one
			String serverHost;
			if (TextUtils.isEmpty(hostAddress)) {
				serverHost = this.host;
			} else if (!NetUtils.isValidAddress(hostAddress)) {
				serverHost = this.host;
			} else {
				serverHost = hostAddress;
			}
			SmbVersion protocol;
			com.hierynomus.smbj.connection.Connection connection;
			com.hierynomus.smbj.SMBClient client;
			// SMB2 is probed only when the flag is on and an address was resolved; the connection
			// serves as a probe and is closed after logon.
			if (FeatureFlags.isSmb2Enabled() && !TextUtils.isEmpty(hostAddress)) {
				client = null;
				connection = null;
				try {
					client = Smb2Client.createClient();
					connection = Smb2Client.connectShare(client, hostAddress, port);
					// SMB1 also answering on the same address and port upgrades the result to
					// SMB1AND2.
					if (Smb1Client.isSmb1Supported(address, port)) {
						logger.fine("SMB1AND2 detected");
						protocol = SmbVersion.SMB1AND2;
					} else {
						logger.fine("SMB2 detected");
						protocol = SmbVersion.SMB2;
					}
				} catch (final com.hierynomus.smbj.common.SMBRuntimeException | IOException | IllegalArgumentException e) {
					e.printStackTrace();
					protocol = SmbVersion.SMB1;
					logger.fine("Fallback to SMB1");
				}
			} else {
				protocol = SmbVersion.SMB1;
				logger.fine("SMB1 used");
				client = null;
				connection = null;
			}
			SmbConfig config;
			// Guest accounts are tried in the order "GUEST", "guest", then fully empty
			// credentials, which tryLogon turns into anonymous authentication.
			if (anonymous) {
				// try the usual guest accounts, then no credentials at all
				config = tryLogon(protocol, client, address, port, "?", "GUEST", "");
				if (config == null) {
					config = tryLogon(protocol, client, address, port, "?", "guest", "");
					if (config == null) {
						config = tryLogon(protocol, client, address, port, "", "", "");
					}
				}
			} else {
				// Empty username or password become null rather than empty strings for the logon.
				String user = null;
				String pass = null;
				if (username.length() > 0) {
					user = username;
				}
				if (this.password.length() > 0) {
					pass = this.password;
				}
				String logonDomain;
				boolean domainFromHost;
				if (domain.length() > 0) {
					logonDomain = domain;
					domainFromHost = false;
				} else {
					domainFromHost = true;
					logonDomain = serverHost;
				}
				config = tryLogon(protocol, client, address, port, logonDomain, user, pass);
				if (config == null && domainFromHost) {
					config = tryLogon(protocol, client, address, port, null, user, pass);
				}
			}
			// The probe connection is closed whether or not a logon succeeded; close errors are
			// only printed.
			if (connection != null) {
				try {
					connection.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			if (config != null) {
				// For SMB1-only sessions, the share root is checked through the chosen host; if
				// the check throws or reports false, the configured host name is used instead.
				if (config.protocol == SmbVersion.SMB1) {
					Boolean reachable = null;
					try {
						reachable = (port > 0 ? new jcifs.smb.SmbFile("smb://" + serverHost + ":" + port + "/", config.legacyTarget)
								: new jcifs.smb.SmbFile("smb://" + serverHost + "/", config.legacyTarget)).exists();
					} catch (final Exception e) {
						serverHost = null;
					}
					if (reachable == null || !reachable) {
						serverHost = this.host;
					}
				}
				if (port > 0) {
					config.setDisplayName(String.format("smb://%s:%s", serverHost, Integer.valueOf(port)));
				} else {
					config.setDisplayName(String.format("smb://%s", serverHost));
				}
				// Null for verify-only logins, where success is only reported.
				if (fileSystem != null) {
					fileSystem.setSession(config);
					fileSystem.setCurrentPath(initialPath);
				}
				return true;
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			if (callback != null) {
				callback.onStart();
			}
		}

		/**
		 * The initial path is normalised before it is handed to the callback; an empty path is
		 * passed through unchanged.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			if (callback != null) {
				if (!TextUtils.isEmpty(initialPath)) {
					initialPath = PathUtils.normalizePath(initialPath);
				}
				callback.onResult(result, initialPath);
			}

		}

		/**
		 * Returns a config on success or null on failure. An SMB2-only success returns at once
		 * with the SMB1 credentials attached. A mixed session must also pass the SMB1 logon: it
		 * then gets a combined config if SMB2 succeeded, or an SMB1-only config otherwise.
		 */
		private SmbConfig tryLogon(final SmbVersion protocol,
				final com.hierynomus.smbj.SMBClient client, final jcifs.UniAddress address,
				final int port, final String domain, final String username,
				final String password) {
			boolean smb2LoggedOn = false;
			final jcifs.smb.NtlmPasswordAuthentication auth;
			if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(username)
					&& TextUtils.isEmpty(password)) {
				auth = jcifs.smb.NtlmPasswordAuthentication.ANONYMOUS;
			} else {
				auth = new jcifs.smb.NtlmPasswordAuthentication(domain, username, password);
			}
			com.hierynomus.smbj.auth.AuthenticationContext smb2Auth = null;
			if (protocol == SmbVersion.SMB1AND2 || protocol == SmbVersion.SMB2) {
				smb2Auth = Smb2Client.createCredentials(domain, username, password);
				try {
					Smb2Client.openSession(client, address.getHostAddress(), port, smb2Auth);
					smb2LoggedOn = true;
					if (protocol == SmbVersion.SMB2) {
						final SmbConfig config = new SmbConfig(smb2Auth, address.getHostAddress(), port);
						config.legacyTarget = auth;
						return config;
					}
				} catch (final com.hierynomus.smbj.common.SMBRuntimeException | IOException e) {
					// SMB2 logon failed, continue with SMB1 below
				}
			}
			try {
				if (port > 0) {
					jcifs.smb.SmbSession.logon(address, port, auth);
				} else {
					jcifs.smb.SmbSession.logon(address, auth);
				}
				// Fails with null if SMB1 rejects the logon, even when SMB2 already logged on for
				// a mixed session.
				return smb2LoggedOn ? new SmbConfig(smb2Auth, address.getHostAddress(), port, auth) : new SmbConfig(auth);
			} catch (final jcifs.smb.SmbAuthException e) {
				e.printStackTrace();
				return null;
			} catch (final jcifs.smb.SmbException e) {
				e.printStackTrace();
				return null;
			} catch (final RuntimeException e) {
				// Unexpected runtime errors from jcifs are reported, and the attempt then counts
				// as a failed logon.
				Reporter.newReport().category("SMB1 LOGON!!").exception(e).send();
				return null;
			}
		}
	}

	/**
	 * Keys in "SMBPrefs" carry the server index as a suffix; "count" is one past the highest index
	 * ever saved and is not lowered by deletes.
	 */
	public static class SmbServerStore extends AbstractProfileStore {

		Context context;

		public SmbServerStore(final Context context) {
			this.context = context;
		}

		/**
		 * Deleted slots are skipped by their missing host key, e.g. count 3 with index 1 deleted
		 * returns entries 0 and 2.
		 */
		public List<StorageEntry> getEntries() {
			final List<StorageEntry> list = new ArrayList<StorageEntry>();
			final SharedPreferences prefs = context.getSharedPreferences(
					"SMBPrefs", 0);
			final int count = prefs.getInt("count", 0);
			for (int i = 0; i < count; ++i) {
				if (prefs.getString("host_" + i, null) != null) {
					list.add(get(i));
				}
			}
			return list;
		}

		@Override
		public StorageEntry get(final int serverId) {
			final SharedPreferences prefs = context.getSharedPreferences(
					"SMBPrefs", 0);
			final String name = prefs.getString("name_" + serverId, null);
			final String username = prefs.getString("username_" + serverId,
					"anonymous");
			final String initialPath = prefs.getString("initialPath_"
					+ serverId, null);
			final long created = prefs.getLong("created_" + serverId, 0L);
			return new StorageEntry(StorageLocation2.SMB, serverId, name,
					username, initialPath, created);
		}

		@Override
		public void delete(final int serverId) {
			final SharedPreferences prefs = context.getSharedPreferences(
					"SMBPrefs", 0);
			prefs.edit().remove("name_" + serverId)
					.remove("domain_" + serverId).remove("host_" + serverId)
					.remove("port_" + serverId).remove("username_" + serverId)
					.remove("password_" + serverId)
					.remove("initialPath_" + serverId)
					.remove("created_" + serverId).commit();
		}

		@Override
		public FileRecord loadInfo(final int serverId) {
			final FileRecord s = new FileRecord();
			final SharedPreferences prefs = context.getSharedPreferences(
					"SMBPrefs", 0);
			s.setName(prefs.getString("domain_" + serverId, ""));
			s.setPath(prefs.getString("host_" + serverId, ""));
			s.setSize(prefs.getInt("port_" + serverId, 0));
			s.setMimeType(prefs.getString("username_" + serverId, "anonymous"));
			s.setOwner(passwordCipher.decrypt(prefs.getString("password_"
					+ serverId, "")));
			s.setParent(prefs.getString("initialPath_" + serverId, null));
			s.setHash(prefs.getString("name_" + serverId, ""));
			return s;
		}

		/**
		 * An index at or past "count" counts as a new slot: it gets a creation time and raises
		 * count to serverId + 1, e.g. count 2 with id 2 gives count 3. Re-saving id 0 keeps its
		 * creation time. A port of 0 or less removes the key, so loading it gives 0 again.
		 */
		void saveServer(final int serverId, final FileRecord s) {
			final SharedPreferences prefs = context.getSharedPreferences(
					"SMBPrefs", 0);
			final boolean first = serverId >= prefs.getInt("count", 0);

			final SharedPreferences.Editor edit = prefs.edit();
			edit.putString("domain_" + serverId, s.getName())
					.putString("host_" + serverId, s.getPath())
					.putString("username_" + serverId, s.getMimeType())
					.putString("password_" + serverId,
							passwordCipher.encrypt(s.getOwner()))
					.putString("initialPath_" + serverId, s.getParent())
					.putString("name_" + serverId, s.getHash());
			if (s.getSize() > 0) {
				edit.putInt("port_" + serverId, s.getSize());
			} else {
				edit.remove("port_" + serverId);
			}
			if (first) {
				edit.putLong("created_" + serverId, System.currentTimeMillis());
			}
			if (first) {
				edit.putInt("count", serverId + 1);
			}
			edit.commit();
		}

		int getServerCount() {
			final SharedPreferences prefs = context.getSharedPreferences(
					"SMBPrefs", 0);
			return prefs.getInt("count", 0);
		}

		/**
		 * The id -100 asks for a new slot at the current count. With verify, the record is saved
		 * only after a successful login, and the open viewer for that index is marked disconnected
		 * so it reconnects with the new settings. A failed login reports the host, port and
		 * username through onDeviceEvent.
		 */
		@Override
		public void saveInfo(int serverId, final FileRecord s,
				final DeviceListener listener, final boolean verify) {
			if (serverId == -100) {
				serverId = getServerCount();
			}
			if (verify) {
				final int serverId2 = serverId;

				SmbLoginTask loginTask = new SmbLoginTask(s,
						new LoginCallback() {

							@Override
							public void onStart() {
								listener.onDeviceSelected(StorageLocation2.SMB);

							}

							@Override
							public void onResult(final boolean result, final Object path) {
								if (result) {
									saveServer(serverId2, s);
									final FileSystem viewer = ViewerCache
											.getViewerForLocation(
													StorageLocation2.SMB,
													serverId2);
									if (viewer.isConnected()) {
										final SmbFileSystem smbViewer = (SmbFileSystem) viewer
												.getFileSource();
										smbViewer.setConnected(false);
									}
									listener.onDeviceStatusChanged(StorageLocation2.SMB, serverId2);
								} else {
									listener.onDeviceEvent(
											StorageLocation2.SMB, s.getPath(),
											s.getSize(), s.getMimeType());
								}

							}
						});
				loginTask.executeSerial();
			} else {
				saveServer(serverId, s);
				listener.onDeviceStatusChanged(StorageLocation2.SMB, serverId);
			}

		}

	}

}
