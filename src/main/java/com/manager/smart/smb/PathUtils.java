/*
 * Static helpers for slash-separated path strings, built around one "normalized" form that
 * isNormalizedPath defines: it starts with the separator and has no trailing separator, except the
 * root "/" itself. Most helpers check that form with junit Assert, which throws
 * AssertionFailedError in every build. Some of them, on non-dev builds, send a Reporter report
 * instead and fall back to a best-effort result. Other helpers map an absolute path to a path
 * relative to a StoragePath root, and turn arbitrary names into file names with filtered
 * characters and a byte limit. No mutable state is shared.
 */
package com.manager.smart.smb;

import android.text.TextUtils;

import com.manager.smart.user.UserSettings;
import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageVolumes;
import com.manager.smart.cache.LocalManager;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

public class PathUtils {

    /**
     * File.separator, which is "/" on Android, so it matches the literal "/" and '/' that several
     * methods below use directly.
     */
    public final static String SEPARATOR = File.separator;

    /**
     * with added starting separator and no ending separator
     * null path is not allowed
     * 
     * @param path
     * @return
     */
    public static String normalizePath(String path)
    {
        // junit assertions run in every build, so a null path throws here instead of failing later
        // on startsWith.
        Assert.assertNotNull(path);

        String normalized = path;
        // Trace: "a/b/" becomes "/a/b/" and then "/a/b"; "" becomes "/"; "/" stays "/" because of
        // the length guard. Only one trailing separator is removed, so "a//" ends as "/a/".
        if (!normalized.startsWith(SEPARATOR))
            normalized = SEPARATOR + path;
        if (normalized.endsWith(SEPARATOR))
            if (normalized.length() > 1) // len 1 == separator
                normalized = normalized.substring(0, normalized.length() - 1);

        // A non-normalized result is only reported. It is still returned, and no exception is
        // thrown.
        if (!PathUtils.isNormalizedPath(normalized)) {
            Reporter.newReport()
                    .highPriority().message("NFPISNOT!!:").withStackTrace().attach((Object) path).send();
        }
        return normalized;
    }

    /**
     * Removes all ending separators and adds a starting separator
     */
    public static String normalizePathTrailing(String path)
    {
        Assert.assertNotNull(path);

        String uri = path;

        // Strips every trailing separator but stops at length 1, so "///" becomes "/" and "a//"
        // becomes "a". The leading separator is added only after stripping, so "a//" ends as "/a".
        if (uri.endsWith(SEPARATOR))
            while (uri.length() > 1) // len 1 == separator
            {
                uri = uri.substring(0, uri.length() - 1);
                if (!uri.endsWith(SEPARATOR))
                    break;
            }

        if (!uri.startsWith(SEPARATOR))
            uri = SEPARATOR + uri;

        if (!PathUtils.isNormalizedPath(uri)) {
            Reporter.newReport()
                    .highPriority().message("NFPISNOT 2 !!:").withStackTrace().attach((Object) path).send();
        }

        return uri;
    }

    /**
     * Get Parent File Path for the specified file path
     * 
     * @param path
     * @return
     */
    public static String getParentPath(String path)
    {
        // Dev builds throw on a non-normalized path. Other builds report and recover: empty or
        // null input is returned as is, and other malformed input gets the same parent cut after
        // one trailing separator is dropped.
        if (UserSettings.isDevBuild()) {
            Assert.assertTrue(isNormalizedPath(path));
        }
        else {
            if (TextUtils.isEmpty(path)) {
                Reporter.newReport().message("GPP1:").attach((Object) path).send();
                return path;
            }
            else {
                if (!isNormalizedPath(path)) {
                    Reporter.newReport().message("GPP2:").withStackTrace().attach((Object) path).send();
                    if (path.endsWith(SEPARATOR)) {
                        path = path.substring(0, path.length() - 1); // remove ending separator
                    }
                    // path is not normalized
                    String parent = path.substring(0, Math.max(path.lastIndexOf(SEPARATOR), 0));
                    if (parent.isEmpty()) {
                        parent = SEPARATOR;
                    }
                    return parent;
                }
            }
        }

        if (path.endsWith(SEPARATOR)) {
            path = path.substring(0, path.length() - 1); // remove ending separator
        }

        // Trace: "/a/b" gives "/a"; "/a" cuts at index 0, giving "", which becomes "/". "/" first
        // becomes "", and then also gives "/", so the parent of root is root.
        String parent = path.substring(0, Math.max(path.lastIndexOf(SEPARATOR), 0));
        if (parent.isEmpty()) {
            parent = SEPARATOR;
        }
        return parent;
    }

    /**
     * get filename in path
     * 
     * "/path/path1/path2" -> "path2" "/path/path1/path2/" -> "path2"
     * 
     * @param path
     * @return
     */
    public static String getFileName(String path)
    {

        // Same dev-build and release-build split as getParentPath. Malformed input like "a/b/"
        // still yields "b".
        if (UserSettings.isDevBuild()) {
            Assert.assertTrue(isNormalizedPath(path));
        }
        else {
            if (TextUtils.isEmpty(path)) {
                Reporter.newReport()
                        .highPriority().message("ENF1:").withStackTrace().attach((Object) ("PATH:" + path)).send();
                return path;
            }
            else {
                if (!isNormalizedPath(path)) {
                    Reporter.newReport()
                            .highPriority().message("ENF2:").withStackTrace().attach((Object) ("PATH:" + path)).send();
                    if (path.endsWith(SEPARATOR)) {
                        path = path.substring(0, path.length() - 1); // remove ending separator
                    }
                    return path.substring(path.lastIndexOf(SEPARATOR) + 1);
                }
            }
        }

        if (path.endsWith(SEPARATOR)) {
            path = path.substring(0, path.length() - 1); // remove ending separator
        }

        // With no separator, lastIndexOf is -1, so the whole string is kept. For "/" the trailing
        // strip leaves "", so the result is "".
        return path.substring(path.lastIndexOf(SEPARATOR) + 1);

    }

    /**
     * turn path to basename
     * 
     * "/cdef/abcd" -> "abcd" "/" -> "" "/path/path1/cdef" -> "cdef" "/path/path1/cdef/" ->
     * "cdef"
     * 
     * @param path
     * @return
     */
    public static String getBaseName(String path)
    {

        // FIXME this will return "" if "/"
        if (path.endsWith(SEPARATOR)) {
            // No validation or report here. Only one trailing separator is removed, so "/a//"
            // becomes "/a/" and then "". A null path throws NullPointerException.
            path = path.substring(0, path.length() - 1); // remove ending separator
        }
        path = path.substring(path.lastIndexOf(SEPARATOR) + 1);

        return path;

    }

    /**
     * @param path
     * @param child
     * @return path + "/"" + child
     */
    public static String joinPath(String path, String child)
    {
        // The child must be relative. The report is sent before the assertion on the next lines
        // throws, so the bad input is recorded first.
        Assert.assertTrue(isNormalizedPath(path));
        if (child.startsWith("/")) {
            Reporter.newReport()
                    .message("MPTH1:").withStackTrace().attach((Object) (path + ":" + child)).send();
        }
        Assert.assertFalse(child.startsWith("/")); // child should not start with "/"
        String joined;
        // Root is special-cased so the result is "/b" rather than "//b". "/a" with "b/c" gives
        // "/a/b/c".
        if (SEPARATOR.equals(path)) {
            joined = SEPARATOR + child;
        }
        else {
            joined = path + SEPARATOR + child;
        }

        // An empty child, or one ending in a separator, yields a trailing separator under a
        // non-root path. That case is reported, and then the assertion throws.
        if (!isNormalizedPath(joined)) {
            Reporter.newReport()
                    .message("!!!!MPTH2").withStackTrace().attach((Object) (path + ":" + child)).send();
        }

        Assert.assertTrue(isNormalizedPath(joined));

        return joined;
    }

    /**
     * concat path1 and path2
     * "/" + "/" -> "/"
     * "/path1/path2" + "/path3/path4" -> "/path1/path2/path3/path4"
     * "/" + "/path1" -> "/path1"
     * 
     * @param path1
     * @param path2
     * @return
     */
    public static String concatPaths(String path1, String path2)
    {
        Assert.assertTrue(isNormalizedPath(path1));
        Assert.assertTrue(isNormalizedPath(path2));

        // This works because both paths are normalized: path2 supplies its own leading separator
        // and path1 has no trailing one. A root argument on either side leaves the other path
        // unchanged.
        if (SEPARATOR.equals(path1))
            path1 = path2;
        else if (!SEPARATOR.equals(path2))
            path1 += path2;

        return path1;
    }

    /**
     * 확장자 알아내기.
     */
    public static String getExtension(String path)
    {
        int i, u;
        String result = "";

        if (path == null) {
            Reporter.newReport().message("EXTREXT!!!: ").withStackTrace().send();
            return result;
        }

        // The dot must come after the last '/'. So "/a.b/c" gives "", "/x/f.tar.gz" gives "gz",
        // ".bashrc" gives "bashrc", and "a." gives "".
        i = path.lastIndexOf('.');
        u = path.lastIndexOf('/');
        if (i >= 0 && i > u) {
            result = path.substring(i + 1);
        }

        return result;
    }

    public static String getFileExtensionChecked(String path)
    {
        // Expects a bare name with no separator. Dev builds throw; other builds report and still
        // return the lowercased extension.
        if (UserSettings.isDevBuild()) {
            Assert.assertTrue(isFileNameOnly(path));
        }
        else {
            if (!isFileNameOnly(path)) {
                Reporter.newReport().message("ENEX:").attach((Object) path).send();
            }
        }
        return getExtension(path).toLowerCase();
    }

    /**
     * 확장자 알아내기.
     */
    public static String getFileExtensionLower(String filename)
    {
        return getExtension(filename).toLowerCase();
    }

    /**
     * 파일 이름의 확장자를 제거함
     * 
     * @param filename
     * @return ext 제거된 파일이름.
     */
    public static String stripExtension(String filename)
    {
        final int e;
        Assert.assertTrue(isFileNameOnly(filename));

        // Cuts at the last dot: "a.tar.gz" gives "a.tar", and ".hidden" gives "".
        e = filename.lastIndexOf('.');
        if (e >= 0)
            filename = filename.substring(0, e);

        return filename;
    }

    /**
     * Strip last path Extension
     * 
     * @param filename
     * @return
     */
    public static String stripPathExtension(String filename)
    {
        Assert.assertTrue(isNormalizedPath(filename));

        final int sl = filename.lastIndexOf('/');
        final int e = filename.lastIndexOf('.');

        // Only a dot inside the last segment counts: "/a/c.txt" gives "/a/c", while "/a.b/c" is
        // returned unchanged.
        if (e >= 0 && e > sl)
            filename = filename.substring(0, e);

        return filename;
    }

    /**
     * 같은 파일인가?
     * 
     * @param p1
     * @param p2
     * @return
     */
    public static boolean isSamePath(String p1, String p2)
    {

        // Only p1 is reported before the assertions throw. The comparison is exact and
        // case-sensitive, with no resolving of "." or "..".
        if (!isNormalizedPath(p1)) {
            Reporter.newReport().message("ISFP:").withStackTrace().attach((Object) p1).send();
        }

        Assert.assertTrue(isNormalizedPath(p1));
        Assert.assertTrue(isNormalizedPath(p2));
        return p1.equals(p2);
    }

    public static boolean isSubdirectoryCaseOption(String path, String sub, boolean caseOption)
    {
        // With caseOption true, both strings are lowercased first, so the test ignores case.
        if (caseOption) {
            path = path.toLowerCase();
            sub = sub.toLowerCase();
            return isSubdirectory(path, sub);
        }
        else {
            return isSubdirectory(path, sub);
        }
    }

    /**
     * Test whether sub is a sub directory of path
     * 
     * @param path
     * @param sub
     * @return
     */
    public static boolean isSubdirectory(String path, String sub)
    {
        // A bad path throws AssertionFailedError, while a bad sub throws IllegalArgumentException.
        Assert.assertTrue(isNormalizedPath(path));

        if (!isNormalizedPath(sub)) {
            throw new IllegalArgumentException("isSubdirectory sub path is not normalized : " + sub);
        }

        // The prefix match alone would accept "/ab/c" under "/a". Requiring the remainder to start
        // with a separator rejects it ("b/c") and accepts "/a/b" ("/b"). An equal path leaves "",
        // so a path is not its own subdirectory. Root accepts every normalized sub, including "/".
        if (sub.startsWith(path)) // sub directory of path
        {
            if (path.equals(SEPARATOR)) // root just compare
                return true;
            // safe check directory separator
            sub = sub.substring(path.length(), sub.length());
            if (sub.startsWith(SEPARATOR))
                return true;
        }
        return false;
    }

    public static String joinRootPath(final StoragePath storage, final String path)
    {
        Assert.assertTrue(isNormalizedPath(path));

        // A null root yields null. For path "/" the root is returned unchanged. Otherwise the path
        // is appended: "/s" with "/DCIM" gives "/s/DCIM".
        String root = storage.getRootPath();
        if (root == null) {
            root = null;
        }
        else if ("/".equals(path)) { // path is root
            // do nothing!
        }
        else {
            root += path;
        }
        return root;
    }

    public static String getPathForFile(FileItem file)
    {
        String relativePath;
        // Chooses the storage the path is made relative to: the analysis location (always treated
        // as a folder), the local location found from the absolute path, or the file's own storage
        // path.
        if (StorageLocation2.isStorageAnalysis(file.getLocation()))
        {
            relativePath = PathUtils.toRelativePath(StorageAnalysis.getInstanceForFile(file
                    ).getLocation(), file.getPath(), true);
        }
        else if (FileUtils.isLocalFile(file)) // Local File
        {
            relativePath = PathUtils.toRelativePath(LocalManager.getInstance().findLocationForPath(
                    file.getAbsolutePath()), file.getPath(), file.isDirectory());
        }
        else {
            relativePath = PathUtils.toRelativePath(file.getStoragePath(), file.getPath(), file.isDirectory());
        }
        return relativePath;
    }

    /**
     * Converts an absolute path to a path relative to the root of the storage
     */
    public static String toRelativePath(final StoragePath storage, String absPath, boolean isFolder)
    {
        // TextUtils.isEmpty treats null as empty, so null or malformed input is reported and
        // returned unchanged.
        if (!isNormalizedPath(absPath))
        {
            Reporter.newReport().message("Broken Path : relativePath").attach((Object) absPath).send();
        }
        else if (absPath == null) {
            absPath = null;
        }
        else {
            final String root = storage.getRootPath();
            if (root == null)
                absPath = null;
            else
            {
                if (StorageLocation2.isLibrary(storage.getType())) // In Library case
                    // give file name only
                    if (absPath.equals(root))
                        absPath = "/";
                    else if (absPath.equals(StoragePath.mainStorage.getRootPath()) ||
                            absPath.equals(StoragePath.sdCard.getRootPath()))
                    {
                        absPath = "/";
                    }
                    else if (isFolder)
                    {
                        absPath = "/" + getFileName(absPath);
                    }
                    else
                    {
                        absPath = "/" + getFileName(getParentPath(absPath)) + "/" + getFileName(absPath);
                    }
                else {
                    // A root with a trailing "/" keeps that slash in the result: root "/s/" and
                    // "/s/a" gives substring(2), which is "/a". A path outside the root is
                    // returned as is.
                    if (absPath.equals(root))
                        absPath = "/";
                    else if (absPath.startsWith(root))
                        if (root.endsWith("/"))
                            absPath = absPath.substring(root.length() - 1);
                        else
                            absPath = absPath.substring(root.length());
                }
            }

        }
        return absPath;
    }

    public static String[] splitPath(String path)
    {
        // Root gives an empty array. "/a/b" drops the leading separator and splits into ["a",
        // "b"].
        Assert.assertTrue(isNormalizedPath(path));
        if (path.equals(SEPARATOR)) {
            return new String[] {};
        }
        else {
            return path.substring(1).split(SEPARATOR);
        }
    }

    public static String removeLeadingSeparator(String key)
    {

        if (!isNormalizedPath(key)) {
            throw new IllegalArgumentException(
                    "extractPathWithoutStartingSeparator path is not normalized");
        }
        // A normalized key always starts with the separator, so "/a" gives "a" and "/" gives "".
        if (key.startsWith(SEPARATOR)) {
            key = key.substring(1);
        }

        return key;
    }

    public static String extractSubPathExact(String path, String sub)
    {
        return extractSubPath(path, sub, false);
    }

    /**
     * Returns the part of sub below path, keeping its leading separator: "/a" and "/a/b/c" give
     * "/b/c". A root path returns sub unchanged.
     */
    public static String extractSubPath(String path, String sub, boolean caseOption)
    {
        Assert.assertTrue(isNormalizedPath(path));
        if (!isNormalizedPath(sub)) {
            throw new IllegalArgumentException("extractSubPath path is not normalized");
        }

        if (!isSubdirectoryCaseOption(path, sub, caseOption)) {
            // If the match fails, a lowercased path is tried against the unchanged sub. On a
            // match, it continues with the lowercased path after a report; otherwise Assert.fail
            // throws.
            if (isSubdirectory(path.toLowerCase(), sub)) { // DEBUG Lower case is subdirectory
                path = path.toLowerCase();
                Reporter.newReport()
                        .message("ESP1:").withStackTrace().attach((Object) (path + ":" + sub)).send();
            }
            else {
                Reporter.newReport()
                        .message("!!ESP2:").withStackTrace().attach((Object) (path + ":" + sub)).send();
                Assert.fail("NOT SUB DIRECTORY");
            }
        }

        if (!path.equals(SEPARATOR)) {
            sub = sub.substring(path.length(), sub.length());
            // The isSubdirectory check above ensures the remainder starts with a separator.
            // Because sub is normalized, the remainder has no trailing one.
            Assert.assertTrue(isNormalizedPath(sub)); // should return a normalized sub path
        }

        return sub;
    }

    public static boolean isNormalizedPath(String path)
    {

        // Null and "" are rejected. A trailing separator is allowed only for "/" itself. Inner
        // segments are not examined, so "/a//b" counts as normalized.
        if (TextUtils.isEmpty(path) || !path.startsWith(SEPARATOR)
                || (path.endsWith(SEPARATOR) && path.length() > 1))
            return false;
        return true;
    }

    public static boolean isRootFile(final FileItem file)
    {
        // A null file is reported and answers false rather than throwing.
        if (file == null) {
            Reporter.newReport().message("ISROOT:").withStackTrace().send();
            return false;
        }
        return isVolumeRoot(file.getStoragePath(), file.getAbsolutePath());
    }

    public static boolean isVolumeRoot(StoragePath root, String name)
    {
        boolean rootFile = false;
        final String rootPath = root.getRootPath();
        // A missing root is reported with the secondary storage status and answers false.
        // Otherwise this is exact string equality, so root "/s/" does not match "/s".
        if (TextUtils.isEmpty(rootPath)) {
            rootFile = false;

            Reporter.newReport()
                    .highPriority().message("ISROOT2").withStackTrace().detail("getRootPath == null")
                    .attach((Object) (root.toString() + "," + rootPath + "," + StorageVolumes.getSecondaryStorageStatus()))
                    .send();

        }
        else if (rootPath.equals(name)) {
            rootFile = true;
        }
        return rootFile;
    }

    // Only FileName
    public static boolean isFileNameOnly(String path)
    {
        // "" counts as a bare name; null throws NullPointerException.
        return path.indexOf(SEPARATOR) < 0;
    }

    public static boolean hasIllegalChars(String fileName)
    {
        // Checks only the nine listed punctuation characters. Control characters, which
        // isValidFileNameChar also rejects, are not checked here. "a:b" gives true.
        Pattern illegalChars = Pattern.compile("([\\\\/:*?\"<>|])");
        Matcher m = illegalChars.matcher(fileName);
        return m.find();
    }

    /**
     * If 'path' does not end with a forward slash, add one to it
     * Example:
     * /sdcard/DCIM => /sdcard/DCIM/
     */
    public static String ensureTrailingSeparator(String path)
    {
        if (!path.endsWith(SEPARATOR))
        {
            path = path + SEPARATOR;
        }
        return path;
    }

    public static String appendPath(String path, String filepath)
    {
        // Drops one leading "/" from filepath and adds a separator only when path lacks one: "/a/"
        // with "/b" and "/a" with "b" both give "/a/b". Neither argument is validated.
        filepath = filepath.startsWith("/") ? filepath.substring(1) : filepath;
        return path.endsWith(SEPARATOR) ? path + filepath : path + SEPARATOR + filepath;
    }
    
    public static String sanitizeFileName(String name)
    {
        // Empty, "." and ".." cannot be used as entry names, so they map to the fixed name
        // "(invalid)".
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name))
        {
            return "(invalid)";
        }

        StringBuilder sb = new StringBuilder(name.length());

        for (int i = 0; i < name.length(); i++)
        {
            final char c = name.charAt(i);
            if (isValidFileNameChar(c))
            {
                sb.append(c);
            }
            else
            {
                // Each rejected char becomes exactly one '_', so "a:b?" gives "a_b_" and the char
                // count stays the same before truncation.
                sb.append('_');
            }
        }
        // The 255 limit is measured in bytes, not chars; see truncateName.
        truncateName(sb, 255);

        return sb.toString();
    }

    private static boolean isValidFileNameChar(char c)
    {
        // Rejects control characters 0x00 to 0x1F and DEL, plus the reserved punctuation below.
        if (c >= 0x00 && c <= 0x1F)
            return false;

        switch (c)
        {
            case '<':
            case '>':
            case ':':
            case '"':
            case '/':
            case '\\':
            case '|':
            case '?':
            case '*':
            case 0x7F:
                return false;
            default:
                return true;
        }
    }
    
    public static boolean isValidFileName(String path)
    {
        // A name is valid only when sanitizing leaves it unchanged. So null, ".", "..", names with
        // rejected chars, and names over 255 bytes are all invalid, while "(invalid)" itself is
        // valid.
        return path != null && path.equals(sanitizeFileName(path));
    }
    
    private static void truncateName(StringBuilder sb, final int MAX_FILENAME_LENGTH)
    {
        // Length is counted in default-charset bytes, so a multibyte character counts as more than
        // one toward the limit.
        byte[] bytes = sb.toString().getBytes(Charset.defaultCharset());
        if (bytes.length > MAX_FILENAME_LENGTH)
        {
            // Deletes middle characters until at most limit minus 3 bytes remain, then inserts a
            // three-byte "..." in the middle. For 300 ASCII chars, it trims to 252 and ends at
            // 255.
            int startLen = MAX_FILENAME_LENGTH - 3;
            while (bytes.length > startLen)
            {
                sb.deleteCharAt(sb.length() / 2);
                bytes = sb.toString().getBytes(Charset.defaultCharset());
            }
            sb.insert(sb.length() / 2, "...");
        }
    }

    public static boolean isSameNameIgnoreCase(String name1, String name2)
    {
        return name1.equalsIgnoreCase(name2);
    }
}
