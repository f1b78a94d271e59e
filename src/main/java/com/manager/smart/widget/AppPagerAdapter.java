package com.manager.smart.widget;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.listener.SelectionListener;
import com.smart.file.manager.commander.R;

import java.util.List;

/**
 * The app manager's pages: 0 downloaded (user) apps, 1 all apps, 2 backed-up APKs, each keyed by
 * the list key AppInfoRegistry and AppTabsFragment load it under. The pages live as long as the
 * adapter, so getPage never returns null.
 */
public class AppPagerAdapter extends PagerAdapter {
    private static final String[] KEYS = {"APPS_DOWNLOADED", "APPS_ALL", "APPS_BACKED_UP"};
    private static final int[] TITLES = {R.string.apps_tab_downloaded, R.string.apps_tab_all, R.string.apps_tab_backed_up};
    private final Activity activity;
    private final AppListPage[] pages = new AppListPage[KEYS.length];

    public AppPagerAdapter(Activity activity, SelectionListener listener) {
        this.activity = activity;
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new AppListPage(activity, listener);
        }
    }

    public String getKey(int position) {
        return KEYS[position];
    }

    public AppListPage getPage(int position) {
        return position >= 0 && position < pages.length ? pages[position] : null;
    }

    public int getPosition(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) return i;
        }
        return -1;
    }

    public void setApps(String key, List<AppInfo> apps) {
        AppListPage page = getPage(getPosition(key));
        if (page != null) {
            page.setApps(apps);
        }
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(TITLES[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages[position].getView());
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((AppListPage) object).getView());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((AppListPage) object).getView() == view;
    }
}
