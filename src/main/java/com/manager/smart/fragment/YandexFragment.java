/*
 * Titles a Yandex location with the display name of the account stored under getSelectionKey(),
 * while its root path is the fixed one from the YANDEX location type rather than a per-account
 * path.
 */
package com.manager.smart.fragment;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.YandexStorage;

/**
 * Browser for a Yandex account chosen by getSelectionKey().
 */
public class YandexFragment extends BrowseFragment {

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.YANDEX;
    }

    @Override
    protected String getTitle() {
        return YandexStorage.getInstance(getAppContext()).getAccount(getSelectionKey()).getDisplayName();
    }

    @Override
    String getRootPath() {
        return getViewerType().getRootPath();
    }
}
