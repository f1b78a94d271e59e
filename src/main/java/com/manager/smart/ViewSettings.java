/*
 * Stores view type, sort and hidden-file settings per location, account id and analysis mode, each
 * in its own private SharedPreferences file named by buildSettingsKey. Readers fall back to
 * defaults when nothing is stored, and setters write with commit.
 */
package com.manager.smart;

import android.content.Context;
import android.content.SharedPreferences;

public class ViewSettings {

    public static final String KEY_VIEW_TYPE = "view_type";
    public static final String KEY_SORT_TYPE = "sort_type";
    public static final String KEY_SHOW_HIDDEN = "show_hidden";

    /**
     * For example, FTP with id 2 gives "settings_FTP_2", or "settings_FTP_2_analysis" in analysis
     * mode; resolveViewId is applied by getPreferences, not here.
     */
    public static String buildSettingsKey(StorageLocation2 type, int id, boolean analysis) {
        if(!analysis) {
            return "settings_" + type.getLabel() + "_" + id;
        }
        return  "settings_"+type.getLabel()+"_"+id+"_analysis";
    }

    private static SharedPreferences getPreferences(Context context, StorageLocation2 type, int id, boolean analysis) {
        // Collapses ARCHIVE_VIEWER ids to 0 before naming the file, so every archive view reads
        // the same settings.
        id =  StorageLocation2.resolveViewId(type,id);
        return context.getSharedPreferences(buildSettingsKey(type, id, analysis), Context.MODE_PRIVATE);
    }

    public static int getViewType(Context context, StorageLocation2 type, int id, boolean analysis) {
        SharedPreferences pref = getPreferences(context, type, id, analysis);
        return pref.getInt(KEY_VIEW_TYPE, getDefaultViewType(type));
    }

    public static int getDefaultViewType(StorageLocation2 type) {
        // The app caches list names each cache folder by its app (FileListAdapter's mode 20).
        return type == StorageLocation2.APP_CACHES ? 20 : 0;
    }
	public static void setViewType(Context context, StorageLocation2 type, int id, boolean analysis, int value) {
		SharedPreferences pref = getPreferences(context,type, id,analysis);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_VIEW_TYPE, value);
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}

    public static String getSortType(Context context,StorageLocation2 type, int id, boolean analysis) {
        String def;
        // Analysis mode always defaults to "SizeDown"; otherwise the location's default applies,
        // which is null for entries such as HOME, so the result can be null.
        if( analysis ) {
            def = "SizeDown";
        } else {
            def = type.getDefaultSort();
        }
        SharedPreferences pref = getPreferences(context,type, id, analysis);

        return pref.getString(KEY_SORT_TYPE, def);
    }

	public static void setSortType(Context context, StorageLocation2 type, int id, boolean analysis,String value) {
		SharedPreferences pref = getPreferences(context,type, id,analysis);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_SORT_TYPE, value);
		editor.commit();
	}


     public static boolean isShowHidden(Context context, StorageLocation2 type, int id, boolean analysis) {
        SharedPreferences pref = getPreferences(context,type, id, analysis);
        // Hidden files stay hidden unless true was stored under this key.
        return pref.getBoolean(KEY_SHOW_HIDDEN, false);
    }
}
