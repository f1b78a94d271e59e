/*
 * Holds a static registry, built once when the class loads, that sorts file extensions into
 * categories and maps categories to icons and storage locations. The static block fills the
 * category-to-extension lists, inverts them into an extension-to-category map, and then adds icon
 * resources, media and document groupings, and location mappings. Lookups go from file name to
 * extension to category to icon or location, and getCategory lower-cases the extension first.
 * Which image category HEIF and DNG fall into depends on feature flags read at class load. After
 * the static block, only systemIconCache is written, by getSystemIcon.
 */
package com.manager.smart.smb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.TextUtils;

import com.manager.smart.StorageLocation2;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.util.CodecSupport;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class FileTypes {
    /**
     * Extension lists per category. The GROUP_DOCUMENT list is the concatenation of the document
     * categories' lists, but it is put here only after registration, so its entries never point to
     * GROUP_DOCUMENT in extensionCategories.
     */
    private static final Map<FileCategory2, List<String>> categoryExtensions = new HashMap<FileCategory2, List<String>>();
    /**
     * Inverse lookup from extension to category, filled by registerExtensions. If an extension sat
     * in two lists, the category registered later would win.
     */
    private static final Map<String,FileCategory2> extensionCategories = new HashMap<String,FileCategory2>();

    /**
     * Small icon resource per category. There is no entry for GROUP_DOCUMENT, and OTHERS holds the
     * unknown-file icon used as a fallback.
     */
    private static final Map<FileCategory2, Integer> smallIconsByCategory = new HashMap<FileCategory2, Integer>();
    private static final Map<FileCategory2, Integer> iconsByCategory = new HashMap<FileCategory2, Integer>();

    /**
     * Categories counted as media by isMediaExtension and isPreviewableExtension. IMAGE_EXTRA is
     * not included, so flagged-out formats such as HEIF on unsupported devices are not media.
     */
    private static final ArrayList<FileCategory2> mediaCategories = new ArrayList<FileCategory2>();
    /**
     * Document categories in a fixed order, which sets the order of the GROUP_DOCUMENT extension
     * list. getGroupMembers hands this same list out.
     */
    private static final ArrayList<FileCategory2> documentCategories = new ArrayList<FileCategory2>();

    /**
     * Returned by getExtensions for categories with no registered list, such as OTHERS.
     */
    private static final ArrayList<String> emptyExtensions = new ArrayList<String>();

    /**
     * Storage location per category, inverted below into locationCategories. Only AUDIO, VIDEO,
     * IMAGE, GROUP_DOCUMENT and ARCHIVE are mapped.
     */
    private static final Map<FileCategory2, StorageLocation2> categoryLocations = new HashMap<FileCategory2, StorageLocation2> ();;
    private static final Map<StorageLocation2, FileCategory2> locationCategories = new HashMap<StorageLocation2, FileCategory2> ();;


    // Cache of icons from installed apps, keyed by MIME type
    private static final Map<String, Drawable> systemIconCache = new HashMap<String, Drawable>();

    // Cache for Google Docs
    private static final Map<String, Integer> googleIconsSmall = new HashMap<String, Integer>();
    /**
     * Large icons for the same MIME types as googleIconsSmall. Both are keyed by MIME type, not by
     * extension.
     */
    private static final Map<String, Integer> googleIcons = new HashMap<String, Integer>();

    // File extension support in FeatureFlag will set this list
    private static final Set<String> imageExtensions = new HashSet<String>();

    static {
        // Arrays.asList gives fixed-size lists, so these category lists cannot be appended to
        // later.
        String[] extensions_music = {
            "aac", "flac", "m4a", "mp3", "ogg", "oga", "wav", "m4p", "mka", "wma",
            "opus", "amr", "awb", "mp4a", "mid", "midi", "xmf", "rtttl", "mxmf", "imy",
            "ota" };
        categoryExtensions.put(FileCategory2.AUDIO, Arrays.asList(extensions_music));

        String[] extensions_video = {
            "3gp","3gpp","3g2","3gpp2","mp4","m4v","mkv","mk3d","ts","avi",
            "asf","wmv","ogv","mov","flv","divx","mpg","mpeg","vob","mpeg4",
            "webm", "mts", "m2ts"
        };
        categoryExtensions.put(FileCategory2.VIDEO, Arrays.asList(extensions_video));

        String[] extensions_image = { "bmp", "wbmp", "ico", "gif", "jpeg", "jpg", "png", "webp"};;

        String[] extensions_image_extra = {"tiff", "tif", "cr2", "nef", "nrw", "arw", "rw2", "orf", "raf", "pef", "srw"};
        // The image lists are copied into ArrayLists because HEIF and DNG extensions are appended
        // below, which a fixed-size Arrays.asList list would reject.
        List<String> extension_image_list = new ArrayList<String>(Arrays.asList(extensions_image));
        List<String> extension_image_extra_list = new ArrayList<String>(Arrays.asList(extensions_image_extra));

        // HEIF/HEIC go to IMAGE when the device supports them and to IMAGE_EXTRA otherwise, so
        // their category, icon and image status follow device support.
        if (FeatureFlags.isHeifSupported()) {
            extension_image_list.add("heif");
            extension_image_list.add("heic");
        } else {
            extension_image_extra_list.add("heif");
            extension_image_extra_list.add("heic");
        }

        if (FeatureFlags.isDngSupported()) {
            extension_image_list.add("dng");
        } else {
            extension_image_extra_list.add("dng");
        }
        categoryExtensions.put(FileCategory2.IMAGE, extension_image_list);
        categoryExtensions.put(FileCategory2.IMAGE_EXTRA, extension_image_extra_list);

        // Only the IMAGE list feeds imageExtensions, so heif, heic or dng count as images for
        // isImageFile only when their flag was on at class load.
        imageExtensions.addAll(extension_image_list);

        String[] extensions_presentation = { "gslides", "odp", "show"};
        categoryExtensions.put(FileCategory2.PRESENTATION, Arrays.asList(extensions_presentation));

        String[] extensions_spreadsheet = { "gsheet", "ods"};
        categoryExtensions.put(FileCategory2.SPREADSHEET, Arrays.asList(extensions_spreadsheet));

        String[] extensions_text = { "htm", "html", "rtf", "rtx", "txt", "gdoc", "odt", "hwp", "hwpx", "epub", "fb2", "djview", "djvu", "md", "fountain" };
        categoryExtensions.put(FileCategory2.TEXT, Arrays.asList(extensions_text));

        String[] extensions_plaintext = { "log", "conf", "csv", "css", "java", "c", "yaml", "cfg", "ini"};
        categoryExtensions.put(FileCategory2.PLAIN_TEXT, Arrays.asList(extensions_plaintext));

        String[] extensions_word = { "dot", "doc", "docx", "dotx"};
        categoryExtensions.put(FileCategory2.WORD, Arrays.asList(extensions_word));

        String[] extensions_excel = { "xls", "xlt", "xlm", "xlsx", "xlsm", "xltx", "xltm", "xla", "xlc", "xlw"};
        categoryExtensions.put(FileCategory2.EXCEL, Arrays.asList(extensions_excel));

        String[] extensions_ppt = { "ppt", "pot", "pps", "pptx", "pptm", "potx", "potm", "ppsx", "ppsm", "sldx", "sldm" };
        categoryExtensions.put(FileCategory2.PPT, Arrays.asList(extensions_ppt));

        String[] extensions_pdf = { "pdf"};
        categoryExtensions.put(FileCategory2.PDF, Arrays.asList(extensions_pdf));

        String [] extensions_archive = { "zip", "rar", "7z", "gz", "tgz", "bz2", "tar", "xz" };
        categoryExtensions.put(FileCategory2.ARCHIVE, Arrays.asList(extensions_archive));

        // Registration order matters only for duplicate extensions. GROUP_DOCUMENT and OTHERS are
        // never registered, so getCategory never returns either of them.
        registerExtensions(FileCategory2.AUDIO);
        registerExtensions(FileCategory2.VIDEO);
        registerExtensions(FileCategory2.IMAGE);
        registerExtensions(FileCategory2.IMAGE_EXTRA);
        registerExtensions(FileCategory2.PRESENTATION);
        registerExtensions(FileCategory2.SPREADSHEET);
        registerExtensions(FileCategory2.TEXT);
        registerExtensions(FileCategory2.PLAIN_TEXT);
        registerExtensions(FileCategory2.PDF);
        registerExtensions(FileCategory2.WORD);
        registerExtensions(FileCategory2.EXCEL);
        registerExtensions(FileCategory2.PPT);
        registerExtensions(FileCategory2.ARCHIVE);

        mediaCategories.add(FileCategory2.IMAGE);
        mediaCategories.add(FileCategory2.AUDIO);
        mediaCategories.add(FileCategory2.VIDEO);

        documentCategories.add(FileCategory2.TEXT);
        documentCategories.add(FileCategory2.PDF);
        documentCategories.add(FileCategory2.WORD);
        documentCategories.add(FileCategory2.EXCEL);
        documentCategories.add(FileCategory2.PPT);
        documentCategories.add(FileCategory2.PRESENTATION);
        documentCategories.add(FileCategory2.SPREADSHEET);

        {
            // grouping document type
            ArrayList<String> groupDocument = new ArrayList<String>();
            // Must run after every document category's list is put; categoryExtensions.get would
            // otherwise return null, and addAll(null) throws NullPointerException.
            for(FileCategory2 cat : documentCategories){
                groupDocument.addAll(categoryExtensions.get(cat));
            }
            categoryExtensions.put(FileCategory2.GROUP_DOCUMENT, groupDocument);
        }


        // Each category gets a small and a large icon, and the same pairing is repeated for every
        // category below.
        smallIconsByCategory.put(FileCategory2.AUDIO, R.drawable.icon_file_music_s);
        iconsByCategory.put(FileCategory2.AUDIO, R.drawable.icon_file_music);

        smallIconsByCategory.put(FileCategory2.VIDEO, R.drawable.icon_file_video_s);
        iconsByCategory.put(FileCategory2.VIDEO, R.drawable.icon_file_video);

        smallIconsByCategory.put(FileCategory2.IMAGE, R.drawable.icon_file_image_s);
        iconsByCategory.put(FileCategory2.IMAGE, R.drawable.icon_file_image);

        smallIconsByCategory.put(FileCategory2.IMAGE_EXTRA, R.drawable.icon_file_image_extra_s);
        iconsByCategory.put(FileCategory2.IMAGE_EXTRA, R.drawable.icon_file_image_extra);

        smallIconsByCategory.put(FileCategory2.PRESENTATION, R.drawable.icon_file_presentation_s);
        iconsByCategory.put(FileCategory2.PRESENTATION, R.drawable.icon_file_presentation);

        smallIconsByCategory.put(FileCategory2.SPREADSHEET, R.drawable.icon_file_sheet_s);
        iconsByCategory.put(FileCategory2.SPREADSHEET, R.drawable.icon_file_sheet);

        smallIconsByCategory.put(FileCategory2.TEXT, R.drawable.icon_file_document_s);
        iconsByCategory.put(FileCategory2.TEXT, R.drawable.icon_file_document);

        smallIconsByCategory.put(FileCategory2.PLAIN_TEXT, R.drawable.icon_file_plaintext_s);
        iconsByCategory.put(FileCategory2.PLAIN_TEXT, R.drawable.icon_file_plaintext);

        smallIconsByCategory.put(FileCategory2.WORD, R.drawable.icon_file_word_s);
        iconsByCategory.put(FileCategory2.WORD, R.drawable.icon_file_word);

        smallIconsByCategory.put(FileCategory2.EXCEL, R.drawable.icon_file_excel_s);
        iconsByCategory.put(FileCategory2.EXCEL, R.drawable.icon_file_excel);

        smallIconsByCategory.put(FileCategory2.PPT, R.drawable.icon_file_powerpoint_s);
        iconsByCategory.put(FileCategory2.PPT, R.drawable.icon_file_powerpoint);

        smallIconsByCategory.put(FileCategory2.PDF, R.drawable.icon_file_pdf_s);
        iconsByCategory.put(FileCategory2.PDF, R.drawable.icon_file_pdf);

        smallIconsByCategory.put(FileCategory2.ARCHIVE, R.drawable.icon_file_archive_s);
        iconsByCategory.put(FileCategory2.ARCHIVE, R.drawable.icon_file_archive);

        // OTHERS holds the unknown-file icons that getIcon falls back to when neither a category
        // icon nor an installed app's icon is found.
        smallIconsByCategory.put(FileCategory2.OTHERS, R.drawable.icon_unknown_s);
        iconsByCategory.put(FileCategory2.OTHERS, R.drawable.icon_unknown);

        // ------------------------------------------------------------------------

        // Location mapping

        categoryLocations.put(FileCategory2.AUDIO, StorageLocation2.AUDIO);
        categoryLocations.put(FileCategory2.VIDEO, StorageLocation2.VIDEO);
        categoryLocations.put(FileCategory2.IMAGE, StorageLocation2.IMAGE);
        categoryLocations.put(FileCategory2.GROUP_DOCUMENT, StorageLocation2.DOCUMENT);
        categoryLocations.put(FileCategory2.ARCHIVE, StorageLocation2.ARCHIVE);

        // Each category maps to a different location, so this inversion is one-to-one; for example
        // StorageLocation2.DOCUMENT maps back to GROUP_DOCUMENT.
        for (FileCategory2 category : categoryLocations.keySet()) {
            locationCategories.put(categoryLocations.get(category), category);
        }

        // check coverage of all library types
        for (StorageLocation2 type: StorageLocation2.getLibraryTypes()) {
            // A library location with no category makes this junit assertion throw during class
            // initialization, which makes FileTypes unusable.
            Assert.assertTrue(locationCategories.containsKey(type));
        }

        // Google Docs types have no file extension to look up, so their icons are picked by MIME
        // type through getGoogleIcon.
        googleIconsSmall.put("application/vnd.google-apps.document", R.drawable.icon_file_gdoc_s);
        googleIcons.put("application/vnd.google-apps.document", R.drawable.icon_file_gdoc);

        googleIconsSmall.put("application/vnd.google-apps.presentation", R.drawable.icon_file_gslides_s);
        googleIcons.put("application/vnd.google-apps.presentation", R.drawable.icon_file_gslides);

        googleIconsSmall.put("application/vnd.google-apps.spreadsheet", R.drawable.icon_file_gsheet_s);
        googleIcons.put("application/vnd.google-apps.spreadsheet", R.drawable.icon_file_gsheet);

        googleIconsSmall.put("application/vnd.google-apps.form", R.drawable.icon_file_gform_s);
        googleIcons.put("application/vnd.google-apps.form", R.drawable.icon_file_gform);

        googleIconsSmall.put("application/vnd.google-apps.drawing", R.drawable.icon_file_gdraw_s);
        googleIcons.put("application/vnd.google-apps.drawing", R.drawable.icon_file_gdraw);

        googleIconsSmall.put("application/vnd.google-apps.map", R.drawable.icon_file_mymap_s);
        googleIcons.put("application/vnd.google-apps.map", R.drawable.icon_file_mymap);
    }

    /**
     * Precondition: the category's list must already be in categoryExtensions; iterating a missing
     * (null) list throws NullPointerException.
     */
    private static void registerExtensions(FileCategory2 category) {
        List<String> extensions = categoryExtensions.get(category);
        for(String extension: extensions){
            extensionCategories.put(extension, category);
        }
    }

    /**
     * Returns the stored list itself, or the shared empty list, rather than a copy.
     */
    public static List<String> getExtensions(FileCategory2 category) {
        return categoryExtensions.containsKey(category) ? categoryExtensions.get(category) : emptyExtensions;
    }

    /**
     * return resource for ImageView, not Drawable.
     */
    public static int getIconResource(String fileName, boolean large) {
        // An unknown extension gives a null category. HashMap.containsKey(null) is then false, so
        // the unknown icon of the requested size is returned; for example "a.JPG" is lower-cased
        // to "jpg" in getCategory and gets the image icon.
        String extension = PathUtils.getExtension(fileName);
        FileCategory2 category = getCategory(extension);
        Map<FileCategory2, Integer> iconMap = large? iconsByCategory : smallIconsByCategory;
        return iconMap.containsKey(category)? iconMap.get(category) : (large ? R.drawable.icon_unknown : R.drawable.icon_unknown_s);
    }

    public static Drawable getIcon(Context context, String fileName, boolean large) {
        String extension = PathUtils.getExtension(fileName);
        FileCategory2 category = getCategory(extension);
        Map<FileCategory2, Integer> iconMap = large ? iconsByCategory : smallIconsByCategory;

        // Looks up the installed app's icon first for OTHERS, and uses the OTHERS resource only
        // when no app handles the type.
        if (FileCategory2.OTHERS == category) {
            Drawable drawable = getSystemIcon(context, extension);
            if(drawable != null)  return drawable;
            return AppCompatDrawableManager.get().getDrawable(context, iconMap.get(category));
        }else {
            // A null category from an unregistered extension takes the else branch: the installed
            // app's icon, then the OTHERS icon.
            if (iconMap.containsKey(category)) {
                return AppCompatDrawableManager.get().getDrawable(context, iconMap.get(category));
            } else {
                Drawable drawable = getSystemIcon(context, extension);
                if(drawable != null)  return drawable;
                int id =  iconMap.get(FileCategory2.OTHERS);
                return AppCompatDrawableManager.get().getDrawable(context, id);
            }
        }
    }


    /**
     * Returns null for a MIME type with no Google icon, so the caller must supply its own
     * fallback.
     */
    public static Drawable getGoogleIcon(Context context, String mime_type, boolean large) {
        Map<String, Integer> iconMap = large ? googleIcons : googleIconsSmall;
        if (iconMap.containsKey(mime_type)) {
            int icon_id = iconMap.get(mime_type);
            return AppCompatDrawableManager.get().getDrawable(context, icon_id);
        } else {
            return null;
        }

    }


    /**
     * Resolves an icon by building a VIEW intent for the extension's MIME type and taking the icon
     * of the first default-capable activity. Results are cached per MIME type, and a null result
     * is cached too; containsKey is used so a type with no handler is not queried again. Empty
     * extensions and unknown MIME types return null without a query.
     */
    public static Drawable getSystemIcon(Context context, String extension) {
        Drawable drawable = null;

        if (!TextUtils.isEmpty(extension)) {
            String mime = FileUtils.getMimeType(extension);
            if (mime != null) {
                if (systemIconCache.containsKey(mime)) {
                    drawable = systemIconCache.get(mime);
                } else {
                    PackageManager manager = context.getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The path only gives the intent a URI with the right extension for activity
                    // matching; the file itself is not opened here.
                    intent.setDataAndType(IntentHelper.fileUri(context, new File(StoragePath.mainStorage.getRootPath() + "/nofile." + extension)), mime);
                    List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list != null && list.size() > 0) {
                        // Make an educated guess that the first one would be proper Icon to use
                        drawable = list.get(0).loadIcon(manager);
                    }
                    systemIconCache.put(mime, drawable);
                }
            }
        }

        return drawable;
    }

    @SuppressLint("DefaultLocale")
    public static FileCategory2 getCategory(String extension) {
        // Lower-cases with the default locale, which is why the lint warning is suppressed. A null
        // extension stays null, and containsKey(null) is false, so the result is null.
        String normalizedExtension = extension != null? extension.toLowerCase() : null;
        return extensionCategories.containsKey(normalizedExtension)
                ? extensionCategories.get(normalizedExtension)
                : null;
    }

    public static boolean hasExtension(String extension, FileCategory2 category) {
        // Unlike getCategory, this needs a non-null extension because it calls toLowerCase
        // directly. GROUP_DOCUMENT works here since it has a list.
        return getExtensions(category).contains(extension.toLowerCase());
    }

    public static FileCategory2 getCategoryForLocation(StorageLocation2 type) {
        // Returns null for locations not in the mapping.
        return locationCategories.get(type);
    }

    public static StorageLocation2 getLocationForCategory(FileCategory2 category) {
        // Document subcategories resolve through their group: WORD gives GROUP_DOCUMENT, which
        // gives DOCUMENT. IMAGE_EXTRA has no group and no entry, so it gives null.
        FileCategory2 groupCategory = getGroupCategory(category);
        FileCategory2 locationCategory = groupCategory != null ? groupCategory : category;
        return categoryLocations.get(locationCategory);
    }

    public static boolean isVideoOrAudio(FileItem item) {
        return FileCategory2.VIDEO == item.getCategory() || FileCategory2.AUDIO == item.getCategory();
    }

    public static boolean isAudio(FileItem item) {
        return FileCategory2.AUDIO == item.getCategory();
    }

    public static boolean isImageFile(FileItem item) {

        // For an item that is neither local nor in an archive, only image extensions count. Local
        // and archive items also count when their category is VIDEO. The extension is compared as
        // given against the lower-case set.
        if(!FileUtils.isLocalFile(item) && !FileUtils.isArchiveFile(item)){
            return imageExtensions.contains(item.getExtension());
        }
        else{
            return imageExtensions.contains(item.getExtension()) || FileCategory2.VIDEO == item.getCategory();
        }
    }

    public static boolean isMediaExtension(String extension) {
        FileCategory2 category = getCategory(extension);
        return mediaCategories.contains(category);
    }

    public static boolean isSupportedAudioExtension(String extension) {
        // Lower-cases before the lookup and the comparisons, so "OPUS" matches "opus". A null
        // extension throws here.
        extension = extension.toLowerCase();
        FileCategory2 category = getCategory(extension);
        if (FileCategory2.AUDIO == category) {
            // With codec checking off, every AUDIO extension is accepted. With it on, only opus
            // and wma need a decoder, and opus is also accepted when the Opus feature flag is set.
            if (!FeatureFlags.shouldCheckAudioCodecs()) {
                return true;
            } else if ("opus".equals(extension)){
                return CodecSupport.hasDecoder("audio/opus") || FeatureFlags.isOpusSupported();
            } else if ("wma".equals(extension)) {
                return CodecSupport.hasDecoder("audio/x-ms-wma");
            } else {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportedAudioFile(FileItem item) {
        return isSupportedAudioExtension(item.getExtension());
    }

    public static boolean isPlainText(FileItem item) {
        // "txt" is registered under TEXT rather than PLAIN_TEXT, so it is matched by extension
        // separately.
        return  FileCategory2.PLAIN_TEXT == item.getCategory() || "txt".equals(item.getExtension());
    }

    public static boolean isZip(FileItem item) {
        return "zip".equals(item.getExtension());
    }

    public static boolean isGroupDocument(FileCategory2 category) {
        return FileCategory2.GROUP_DOCUMENT == category;
    }

    public static List<FileCategory2> getGroupMembers(FileCategory2 category) {
        // Returns the live documentCategories list for GROUP_DOCUMENT, and null for any other
        // category.
        return FileCategory2.GROUP_DOCUMENT == category ? documentCategories : null;
    }

    public static boolean isPreviewableExtension(String extension) {
        // The argument goes through PathUtils.getExtension before the lookup. ARCHIVE, PLAIN_TEXT,
        // IMAGE_EXTRA and unknown categories are not previewable.
        FileCategory2 category = FileTypes.getCategory(PathUtils.getExtension(extension));
        return mediaCategories.contains(category) || documentCategories.contains(category);
    }

    public static FileCategory2 getGroupCategory(FileCategory2 category) {
        // Only the document categories have a group; every other category, GROUP_DOCUMENT itself
        // included, gives null.
        return documentCategories.contains(category) ? FileCategory2.GROUP_DOCUMENT : null;
    }

}
