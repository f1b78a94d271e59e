/*
 * Maps each StorageLocation2 to the label string, tint color and drawable resources used to name
 * and draw it, and turns those into resource ids or Drawables. A static table of IconSpec entries
 * is built once when the class loads, and the lookup methods read it. MAINSTORAGE, SDCARD and
 * RECYCLE_BIN_CARD bypass the table's drawables and pick one at call time. That choice depends on
 * the location's removable flag, on whether LocalManager reports a secondary volume, or on a
 * Boolean passed as user data. getIconDrawable layers SHAPE-style icons over a tinted background,
 * and getFileIconDrawable picks storage-root, download or plain folder icons for listed files.
 */
package com.manager.smart.icon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.ViewUtils;
import com.smart.file.manager.commander.R;

import java.util.HashMap;

public class LocationIcons {

    static {
        // This runs before the field declaration below, in textual order. It works only because
        // the iconSpecs declaration has no initializer; adding one there would run afterwards and
        // replace the filled table.
        initIconSpecs();
    }

    /**
     * Keyed by location, filled once by initIconSpecs and only read afterwards in this class. A
     * location with no entry makes get return null, which getIconDrawable turns into a null
     * result.
     */
    static HashMap<StorageLocation2, IconSpec> iconSpecs;

    // ==============================================
    // Icon関係
    // ==============================================

    private static void initIconSpecs() {
        // Each put below passes, in order: label string, tint color, large icon and its style,
        // small icon and its style. The color is 0 only in entries whose large style is IMAGE or
        // NONE, where getIconDrawable applies no tint. CX_SHAPE arguments are stored as IMAGE by
        // the IconSpec constructor.
        iconSpecs = new HashMap<StorageLocation2, IconSpec>();

        iconSpecs.put(StorageLocation2.HOME, new IconSpec(R.string.location_home,
                R.color.shape_home, R.drawable.icon_home, IconStyle.CX_SHAPE, R.drawable.icon_home,
                IconStyle.CX_SHAPE));

        iconSpecs.put(StorageLocation2.LOCAL,
                new IconSpec(R.string.location_local, 0, R.drawable.icon_local_storage, IconStyle.IMAGE,
                        R.drawable.icon_local_storage_s, IconStyle.IMAGE));

        // internal storage, portable storage

        iconSpecs.put(StorageLocation2.MAINSTORAGE,
                new IconSpec(R.string.location_mainstorage, R.color.shape_storage,
                        R.drawable.icon_main_storage, IconStyle.CX_SHAPE, R.drawable.icon_main_storage_s,
                        IconStyle.CX_SHAPE));
        // The table icons here matter mostly as a gate, because getIconRes and getSmallIconRes
        // choose SD or main-storage art for SDCARD at call time. getLocationNameRes swaps this
        // label for the internal-storage name when the location is not removable. getIconDrawable
        // still reads this entry's non-zero iconRes and its style.
        iconSpecs.put(StorageLocation2.SDCARD, new IconSpec(R.string.location_sdcard,
                R.color.shape_sdcard, R.drawable.icon_sd, IconStyle.CX_SHAPE, R.drawable.icon_sd_s,
                IconStyle.CX_SHAPE));

        // system folders
        iconSpecs.put(StorageLocation2.SYSTEM,
                new IconSpec(R.string.location_system, R.color.shape_system,
                        R.drawable.icon_folder_system, IconStyle.CX_SHAPE, R.drawable.v_shape_system,
                        IconStyle.CX_SHAPE));

        // folders
        iconSpecs.put(StorageLocation2.DOWNLOAD,
                new IconSpec(R.string.location_download, R.color.shape_download,
                        R.drawable.icon_folder_download, IconStyle.CX_SHAPE,
                        R.drawable.icon_folder_download_s, IconStyle.CX_SHAPE));

        // external storage, usb storage etc
        iconSpecs.put(StorageLocation2.USBMOUNT,
                new IconSpec(R.string.location_usbstorage, R.color.shape_usb,
                        R.drawable.icon_usb_storage, IconStyle.CX_SHAPE, R.drawable.icon_usb_storage_s,
                        IconStyle.CX_SHAPE));
        // The four USB location kinds (USBMOUNT above, then USBVOLUME, USBSTORAGE and USBDOCUMENT)
        // share the same label, color and icons, so they look the same wherever they are shown.
        iconSpecs.put(StorageLocation2.USBVOLUME,
                new IconSpec(R.string.location_usbstorage, R.color.shape_usb,
                        R.drawable.icon_usb_storage, IconStyle.CX_SHAPE, R.drawable.icon_usb_storage_s,
                        IconStyle.CX_SHAPE));
        iconSpecs.put(StorageLocation2.USBSTORAGE,
                new IconSpec(R.string.location_usbstorage, R.color.shape_usb,
                        R.drawable.icon_usb_storage, IconStyle.CX_SHAPE, R.drawable.icon_usb_storage_s,
                        IconStyle.CX_SHAPE));
        iconSpecs.put(StorageLocation2.USBDOCUMENT,
                new IconSpec(R.string.location_usbstorage, R.color.shape_usb,
                        R.drawable.icon_usb_storage, IconStyle.CX_SHAPE, R.drawable.icon_usb_storage_s,
                        IconStyle.CX_SHAPE));

        // library

        iconSpecs.put(StorageLocation2.LIBRARY, new IconSpec(R.string.location_library, 0,
                R.drawable.icon_library, IconStyle.IMAGE, R.drawable.icon_library_s, IconStyle.IMAGE));
        // IMAGE through NEW_FILES use SHAPE for both sizes. getIconDrawable therefore draws each
        // home-shape glyph over a background layer, passing the listed color for tinting.
        iconSpecs.put(StorageLocation2.IMAGE, new IconSpec(R.string.location_images,
                R.color.shape_image, R.drawable.v_home_shape_image, IconStyle.SHAPE,
                R.drawable.v_shape_image, IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.VIDEO, new IconSpec(R.string.location_video,
                R.color.shape_video, R.drawable.v_home_shape_video, IconStyle.SHAPE,
                R.drawable.v_shape_video, IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.AUDIO, new IconSpec(R.string.location_audio,
                R.color.shape_music, R.drawable.v_home_shape_music, IconStyle.SHAPE,
                R.drawable.v_shape_music, IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.DOCUMENT, new IconSpec(R.string.location_document,
                R.color.shape_document, R.drawable.v_home_shape_document, IconStyle.SHAPE,
                R.drawable.v_shape_document, IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.ARCHIVE, new IconSpec(R.string.location_archive,
                R.color.shape_archive, R.drawable.v_home_shape_archive, IconStyle.SHAPE,
                R.drawable.v_shape_archive, IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.FAVORITE, new IconSpec(R.string.location_favorite,
                R.color.shape_favorite, R.drawable.v_home_shape_favorite, IconStyle.SHAPE,
                R.drawable.v_shape_favorite, IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.NEW_FILES, new IconSpec(R.string.location_new_files,
                R.color.shape_new_files, R.drawable.v_home_shape_new_files, IconStyle.SHAPE,
                R.drawable.v_shape_new_files, IconStyle.SHAPE));

        // network
        iconSpecs
                .put(StorageLocation2.REMOTE, new IconSpec(R.string.location_remote,
                        R.color.shape_remote, R.drawable.v_home_shape_remote, IconStyle.SHAPE,
                        R.drawable.v_shape_remote, IconStyle.SHAPE));

        iconSpecs.put(StorageLocation2.FTP,
                new IconSpec(R.string.location_ftp, R.color.shape_network, R.drawable.icon_folder_ftp,
                        IconStyle.CX_SHAPE, R.drawable.icon_folder_ftp_s, IconStyle.CX_SHAPE));
        iconSpecs.put(StorageLocation2.SFTP,
                new IconSpec(R.string.location_sftp, R.color.shape_network, R.drawable.icon_folder_sftp,
                        IconStyle.CX_SHAPE, R.drawable.icon_folder_sftp_s, IconStyle.CX_SHAPE));
        iconSpecs.put(StorageLocation2.SMB,
                new IconSpec(R.string.location_lan, R.color.shape_network, R.drawable.icon_folder_lan,
                        IconStyle.CX_SHAPE, R.drawable.icon_folder_lan_s, IconStyle.CX_SHAPE));
        iconSpecs.put(StorageLocation2.WEBDAV,
                new IconSpec(R.string.location_webdav, R.color.shape_network, R.drawable.icon_folder_webdav,
                        IconStyle.CX_SHAPE, R.drawable.icon_folder_webdav_s, IconStyle.CX_SHAPE));

        // cloud
        iconSpecs.put(StorageLocation2.CLOUD, new IconSpec(R.string.location_cloud,
                R.color.shape_cloud, R.drawable.v_home_shape_cloud, IconStyle.SHAPE,
                R.drawable.v_shape_cloud, IconStyle.SHAPE));
        // Cloud providers use IMAGE for the large icon, with no tint color, and SHAPE only for the
        // small one. getIconDrawable returns their large drawable as loaded from resources.
        iconSpecs.put(StorageLocation2.DROPBOX, new IconSpec(R.string.location_dropbox, 0,
                R.drawable.cloud_icon_dropbox_l, IconStyle.IMAGE, R.drawable.cloud_icon_dropbox,
                IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.GOOGLEDRIVE, new IconSpec(R.string.location_googledrive, 0,
                R.drawable.cloud_icon_googledrive_l, IconStyle.IMAGE,
                R.drawable.cloud_icon_googledrive, IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.ONEDRIVE, new IconSpec(R.string.location_onedrive, 0,
                R.drawable.cloud_icon_onedrive_l, IconStyle.IMAGE, R.drawable.cloud_icon_onedrive,
                IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.YANDEX, new IconSpec(R.string.location_yandex, 0,
                R.drawable.cloud_icon_yandex_l, IconStyle.IMAGE, R.drawable.cloud_icon_yandex,
                IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.BOX, new IconSpec(R.string.location_box, 0,
                R.drawable.cloud_icon_box_l, IconStyle.IMAGE, R.drawable.cloud_icon_box, IconStyle.SHAPE));

        // service
        iconSpecs
                .put(StorageLocation2.APP, new IconSpec(R.string.location_app, R.color.shape_app,
                        R.drawable.v_home_shape_app, IconStyle.SHAPE, R.drawable.v_shape_app,
                        IconStyle.SHAPE));
        iconSpecs.put(StorageLocation2.SERVER, new IconSpec(R.string.location_server,
                R.color.shape_server, R.drawable.v_home_shape_server, IconStyle.SHAPE,
                R.drawable.v_shape_server, IconStyle.SHAPE));

        // The large icon is passed as CX_SHAPE and the small one as IMAGE; after the constructor's
        // conversion, both are stored as IMAGE.
        iconSpecs.put(StorageLocation2.ARCHIVE_VIEWER, new IconSpec(R.string.location_archive_viewer,
                R.color.shape_archive, R.drawable.icon_file_archive, IconStyle.CX_SHAPE,
                R.drawable.icon_file_archive_s, IconStyle.IMAGE));

        iconSpecs.put(StorageLocation2.ADD_NETWORK,
                new IconSpec(R.string.location_network, R.color.shape_add, R.drawable.v_home_shape_add,
                        IconStyle.SHAPE, R.drawable.ic_add, IconStyle.SHAPE));

        iconSpecs.put(StorageLocation2.DEBUG, new IconSpec(R.string.debug, 0, R.drawable.icon_debug,
                IconStyle.IMAGE, R.drawable.icon_debug, IconStyle.IMAGE));

        iconSpecs.put(StorageLocation2.STORAGE_ANALYSIS,
                new IconSpec(R.string.location_analysis, R.color.shape_analysis, R.drawable.icon_analysis,
                        IconStyle.CX_SHAPE, R.drawable.icon_analysis_s, IconStyle.CX_SHAPE));
        // LARGE_FILES, LARGE_FOLDERS and APP_CACHES reuse the analysis icon but have small icon 0
        // with style NONE, so getSmallIconRes returns 0 for them.
        iconSpecs.put(StorageLocation2.LARGE_FILES,
                new IconSpec(R.string.large_files, R.color.shape_analysis, R.drawable.icon_analysis,
                        IconStyle.CX_SHAPE, 0, IconStyle.NONE));
        iconSpecs.put(StorageLocation2.LARGE_FOLDERS,
                new IconSpec(R.string.large_folders, R.color.shape_analysis, R.drawable.icon_analysis,
                        IconStyle.CX_SHAPE, 0, IconStyle.NONE));
        iconSpecs.put(StorageLocation2.APP_CACHES,
                new IconSpec(R.string.app_caches, R.color.shape_analysis, R.drawable.icon_analysis,
                        IconStyle.CX_SHAPE, 0, IconStyle.NONE));
        // RECYCLE_BIN has no small icon, while RECYCLE_BIN_CARD below has one. For the card,
        // getIconRes and getSmallIconRes ignore these ids and choose the empty or full variant
        // from the user data.
        iconSpecs.put(StorageLocation2.RECYCLE_BIN,
                new IconSpec(R.string.recycle_bin, R.color.shape_recyclebin,
                        R.drawable.icon_recycle_bin, IconStyle.CX_SHAPE, 0, IconStyle.NONE));
        iconSpecs.put(StorageLocation2.RECYCLE_BIN_CARD,
                new IconSpec(R.string.recycle_bin, R.color.shape_recyclebin,
                        R.drawable.icon_recycle_bin, IconStyle.CX_SHAPE, R.drawable.icon_recycle_bin_s,
                        IconStyle.CX_SHAPE));

        // LAST maps to all-zero resources and NONE. getIconDrawable therefore returns null for it,
        // and getLocationNameRes, getIconRes and getSmallIconRes return 0.
        iconSpecs.put(StorageLocation2.LAST, new IconSpec(0, 0, 0, IconStyle.NONE, 0,
                IconStyle.NONE));
    }

    /**
     * SDCARD's label is resolved at call time: the SD card label if removable, otherwise the
     * internal-storage label. Every other location uses the table's stringRes.
     */
    public static int getLocationNameRes(StorageLocation2 location) {
        if (location == StorageLocation2.SDCARD) {
            if (location.isRemovable()) {
                return R.string.location_sdcard;
            } else {
                return R.string.location_internal_storage;
            }

        }
        IconSpec spec = iconSpecs.get(location);
        return spec.stringRes;
    }

    /**
     * MAINSTORAGE switches between SD and main-storage art by isRemovable. SDCARD also asks
     * LocalManager whether a secondary volume is available and returns the "no" variant when it is
     * not; a non-removable SDCARD with no secondary volume gives icon_main_storage_no_s.
     * RECYCLE_BIN_CARD returns the full variant only when userData is a Boolean holding true, so
     * null or any non-Boolean counts as empty.
     */
    public static int getSmallIconRes(StorageLocation2 location, Object userData) {
        // The lookup happens before the special cases, but only the final return reads spec.
        IconSpec spec = iconSpecs.get(location);
        if (location == StorageLocation2.MAINSTORAGE) {
            if (location.isRemovable()) {
                return R.drawable.icon_sd_s;
            } else {
                return R.drawable.icon_main_storage_s;
            }
        } else if (location == StorageLocation2.SDCARD) {
            if (location.isRemovable()) {
                if (LocalManager.getInstance().isSecondaryAvailable()) {
                    return R.drawable.icon_sd_s;
                } else {
                    return R.drawable.icon_sd_no_s;
                }
            } else {
                if (LocalManager.getInstance().isSecondaryAvailable()) {
                    return R.drawable.icon_main_storage_s;
                } else {
                    return R.drawable.icon_main_storage_no_s;
                }
            }
        } else if (location == StorageLocation2.RECYCLE_BIN_CARD) {
            if (userData instanceof Boolean) {
                if ((Boolean) userData) {
                    return R.drawable.icon_recycle_bin_full_s;
                } else {
                    return R.drawable.icon_recycle_bin_s;
                }
            } else {
                return R.drawable.icon_recycle_bin_s;
            }
        }
        return spec.smallIconRes;
    }

    /**
     * Same selection as getSmallIconRes but with the large drawables. For example, removable
     * MAINSTORAGE gives icon_sd, and RECYCLE_BIN_CARD with userData true gives
     * icon_recycle_bin_full; every other location takes the table's iconRes.
     */
    public static int getIconRes(StorageLocation2 location, Object userData) {
        IconSpec spec = iconSpecs.get(location);

        if (location == StorageLocation2.MAINSTORAGE) {
            if (location.isRemovable()) {
                return R.drawable.icon_sd;
            } else {
                return R.drawable.icon_main_storage;
            }
        } else if (location == StorageLocation2.SDCARD) {
            if (location.isRemovable()) {
                if (LocalManager.getInstance().isSecondaryAvailable()) {
                    return R.drawable.icon_sd;
                } else {
                    return R.drawable.icon_sd_no;
                }
            } else {
                if (LocalManager.getInstance().isSecondaryAvailable()) {
                    return R.drawable.icon_main_storage;
                } else {
                    return R.drawable.icon_main_storage_no;
                }
            }
        } else if (location == StorageLocation2.RECYCLE_BIN_CARD) {
            if (userData instanceof Boolean) {
                if ((Boolean) userData) {
                    return R.drawable.icon_recycle_bin_full;
                } else {
                    return R.drawable.icon_recycle_bin;
                }
            } else {
                return R.drawable.icon_recycle_bin;
            }
        }
        return spec.iconRes;
    }

    /**
     * 指定の名称用アイコンを取得します。
     *
     * @return アイコンが無効の場合はnullを返します。
     */
    public static Drawable getIconDrawable(Context context, StorageLocation2 location, Object extra) {
        // The early return checks the table entry, not the id getIconRes picks. A location needs a
        // non-zero table iconRes to get any drawable, even when getIconRes would substitute
        // another id, as it does for SDCARD, MAINSTORAGE and RECYCLE_BIN_CARD.
        IconSpec spec = iconSpecs.get(location);

        if (spec == null || spec.iconRes == 0) {
            return null;
        }

        // extra is forwarded as getIconRes's userData, so for RECYCLE_BIN_CARD a Boolean true
        // selects the full bin.
        int icon = getIconRes(location, extra);

        // Only SHAPE builds a layered drawable: bg_desktop_shape plus the icon, with spec.colorRes
        // passed for tinting. CX_SHAPE never reaches this check because the constructor stores it
        // as IMAGE. Those icons, like IMAGE and NONE ones, are loaded directly from resources.
        if (spec.style == IconStyle.SHAPE) {
            return ViewUtils.buildTintedLayers(context, R.drawable.bg_desktop_shape, icon, 0,
                    spec.colorRes);
        } else {
            return ContextCompat.getDrawable(context, icon);
        }

    }

    public static Drawable getTintedIconDrawable(Context context, StorageLocation2 location,
                                                 boolean smallIcon) {
        // Passing true as userData means RECYCLE_BIN_CARD always yields its full variant here.
        int id = getSmallIconRes(location, true);
        IconSpec spec = iconSpecs.get(location);
        Drawable d = ContextCompat.getDrawable(context, id);
        // mutate after wrap gives this drawable its own state, so later tint or bounds changes do
        // not reach other drawables loaded from the same resource.
        d = DrawableCompat.wrap(d).mutate();
        int dim = AppUtils.dpToPx(context, 32);
        // Bounds are set to a square of 32dp converted to pixels, so the drawable has a size even
        // where no view lays it out.
        d.setBounds(0, 0, dim, dim);
        return d;
    }

    /**
     * Passes null userData, so RECYCLE_BIN_CARD always maps to its empty variant here. A true
     * medium picks the large icon set; otherwise the small one.
     */
    private static int getIconResFor(StorageLocation2 locatioin, boolean medium) {
        if (medium) {
            return getIconRes(locatioin, null);
        } else {
            return getSmallIconRes(locatioin, null);
        }
    }

    /**
     * Four folder drawables are chosen by two flags: isFull picks the full or empty folder, and
     * medium picks the large art or the small _s art.
     */
    private static int getFolderIconRes(boolean isFull, boolean medium) {
        if (isFull) {
            if (medium) {
                return R.drawable.icon_folder_full;
            } else {
                return R.drawable.icon_folder_full_s;
            }
        } else {
            if (medium) {
                return R.drawable.icon_folder_empty;
            } else {
                return R.drawable.icon_folder_empty_s;
            }
        }
    }

    public static Drawable getFileIconDrawable(Context context, FileItem file, boolean isFull,
                                               boolean medium) {
        // 0 means "no special icon". Only SYSTEM or MAINSTORAGE items can get one; any other
        // location, or a null file, falls through to the folder icon.
        int iconRes = 0;
        if (file != null) {
            if (file.getLocation() == StorageLocation2.SYSTEM
                    || file.getLocation() == StorageLocation2.MAINSTORAGE) {
                // The cast assumes every SYSTEM or MAINSTORAGE item is a LocalFileInfo; any other
                // FileItem type there throws ClassCastException.
                LocalFileInfo lfile = (LocalFileInfo) file;
                StoragePath storagePath = lfile.getStoragePath();
                String path = lfile.getPath();

                // メインストレージのルートの場合アイコンを付ける
                if (file.getLocation() != storagePath.getType() && path.equals(storagePath.getRootPath())) {
                    // Two conditions are needed here: the storage type differs from the item's
                    // location, and the path string equals the root exactly. For example, a
                    // MAINSTORAGE item at the root of an SDCARD-type storage path gets the SDCARD
                    // icon at the requested size.
                    iconRes = getIconResFor(storagePath.getType(), medium);
                }

                // This test runs after the root test, so a path matching both gets the download
                // icon.
                if (path.equals(StoragePath.download.getRootPath())) {
                    iconRes = getIconResFor(StorageLocation2.DOWNLOAD, medium);
                }
            }
        }

        // None of the special cases matched, so isFull picks between full and empty folder art.
        if (iconRes == 0) {
            iconRes = getFolderIconRes(isFull, medium);
        }
        return ContextCompat.getDrawable(context, iconRes);
    }

    /**
     * Only IMAGE, VIDEO and AUDIO have placeholder thumbnails; any other location, including null,
     * gets null.
     */
    public static Drawable getThumbnailDrawable(Context context, StorageLocation2 media) {
        if (media == StorageLocation2.IMAGE) {
            return ContextCompat.getDrawable(context, R.drawable.media_thumb_image);
        } else if (media == StorageLocation2.VIDEO) {
            return ContextCompat.getDrawable(context, R.drawable.media_thumb_video);
        } else if (media == StorageLocation2.AUDIO) {
            return ContextCompat.getDrawable(context, R.drawable.media_thumb_music);
        }
        return null;
    }

    /**
     * Only SHAPE changes how getIconDrawable draws. CX_SHAPE is accepted by IconSpec but rewritten
     * to IMAGE, and NONE marks entries whose resource is 0.
     */
    enum IconStyle {
        SHAPE,
        IMAGE,
        CX_SHAPE,
        NONE
    }

    /**
     * One table row. A 0 in any resource field means none, and colorRes is only used for SHAPE
     * icons in getIconDrawable.
     */
    static class IconSpec {
        int stringRes;
        int colorRes;
        int iconRes;

        int smallIconRes;

        IconStyle style;
        IconStyle smallStyle;

        IconSpec(int stringRes, int colorRes, int iconRes, IconStyle style, int smallIconRes,
                 IconStyle smallStyle) {
            this.stringRes = stringRes;
            this.colorRes = colorRes;
            this.iconRes = iconRes;
            this.smallIconRes = smallIconRes;
            this.style = style;
            this.smallStyle = smallStyle;
            // After this conversion, style and smallStyle never hold CX_SHAPE, so readers only
            // need to handle SHAPE, IMAGE and NONE.
            if (this.style == IconStyle.CX_SHAPE) {
                this.style = IconStyle.IMAGE;
            }
            if (this.smallStyle == IconStyle.CX_SHAPE) {
                this.smallStyle = IconStyle.IMAGE;
            }
        }
    }
}
