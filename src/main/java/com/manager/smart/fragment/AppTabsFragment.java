/*
 * Shows the device's apps in a tabbed pager with three lists, keyed by string: downloaded, all,
 * and backed-up apps. Background tasks load each list from AppInfoRegistry, sort it and hand it to
 * the pager adapter. While a list loads, its flag in loadedStates is true, and the swipe-refresh
 * spinner shows that flag only for the tab on screen. Checking apps on a page starts an action
 * mode and a bottom menu with backup, uninstall and properties actions. Text in the search box
 * filters the all-apps page. onResume and onResult both call reloadApps, which cancels any running
 * load before starting a new one.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.manager.smart.Analytics;
import com.manager.smart.App;
import com.manager.smart.StorageLocation2;
import com.manager.smart.ViewSettings;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.ResultActivity;
import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.dialog.BottomSheetOptionsDialog;
import com.manager.smart.dialog.CommandResultDialog;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.listener.SelectionListener;
import com.manager.smart.listener.StringCallback;
import com.manager.smart.smb.IntentHelper;
import com.manager.smart.task.AppBackupManager;
import com.manager.smart.task.Command;
import com.manager.smart.task.PasteManager;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.widget.AppListPage;
import com.manager.smart.widget.AppPagerAdapter;
import com.manager.smart.widget.BottomMenu;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The page-change callbacks are all empty; the pager is followed through the tab listener instead.
 * StringCallback.onResult reloads the app lists, and onCancelled ignores the result.
 */
public class AppTabsFragment extends BaseFileFragment implements ViewPager.OnPageChangeListener, SelectionListener, StringCallback {

    /**
     * These keys serve three purposes: adapter page keys, loadedStates keys, and the keys passed
     * to AppInfoRegistry for caching and loading. LOADING_ALL_APPS is package-visible, unlike the
     * other two.
     */
    static final String LOADING_ALL_APPS = "APPS_ALL";
    private static final String LOADING_DOWNLOADED_APPS = "APPS_DOWNLOADED";
    private static final String LOADING_BACKED_UP_APPS = "APPS_BACKED_UP";
    /**
     * Maps a list key to true while that list is loading. The downloaded and all keys are seeded
     * in onAttach because onTabSelected unboxes their values, and a missing key would unbox null.
     */
    private HashMap<String, Boolean> loadedStates = new HashMap<>();

    private EditText searchEdit;
    private SwipeRefreshLayout refreshLayout;
    private BottomMenu bottomMenu;

    private MenuItem searchMenuItem;

    /**
     * Application context from onAttach. It is used for toasts, ResultActivity and the load task,
     * so they do not hold on to the activity. It is null before onAttach.
     */
    private Context appContext2;

    private AppPagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * The load started most recently; reloadApps cancels it before replacing it.
     */
    private LoadAppsTask loadTask;
    /**
     * Spinner state requested while refreshLayout had no window yet. The attach listener replays
     * it once the layout is attached.
     */
    private boolean pendingRefresh = false;
    /**
     * setRefreshing posts through this handler, so calls made from the tasks' background threads
     * change the spinner on the handler's looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext2 = activity.getApplicationContext();

        // Both visible lists start as not loading; the backed-up key is added only when its tab is
        // selected.
        loadedStates.put(LOADING_DOWNLOADED_APPS, false);
        loadedStates.put(LOADING_ALL_APPS, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_tabs, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // Pulling to refresh is disabled; the layout is only a spinner, driven by setRefreshing.
        refreshLayout.setEnabled(false);

        // Registers the attach listener only when the layout is not yet attached. Otherwise a
        // spinner request made before attachment would stay stored in pendingRefresh.
        if(refreshLayout.getWindowToken() == null) {
            refreshLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if(pendingRefresh) {
                        refreshLayout.setRefreshing(true);
                        pendingRefresh = false;
                    }
                    // Removes itself so that only the first attach replays the pending state.
                    refreshLayout.removeOnAttachStateChangeListener(this);
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        viewPager.addOnPageChangeListener(this);
        adapter = new AppPagerAdapter(getActivity(), this);
        viewPager.setAdapter(adapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each case below works from the key the adapter holds for the tapped position,
                // not from the position itself.
                String id = adapter.getKey(tab.getPosition());
                switch (id) {
                    // Switching to a visible list ends any selection, collapses search and hides
                    // the bottom menu. It then shows the spinner only if that list's flag is still
                    // true.
                    case LOADING_DOWNLOADED_APPS:
                    case LOADING_ALL_APPS: {
                        viewPager.setCurrentItem(tab.getPosition(), true);
                        finishActionMode();
                        collapseSearchView();
                        setBottomMenuVisible(false);
                        setRefreshing(loadedStates.get(id));
                        break;
                    }
                    // The backed-up list is reloaded every time its tab is selected. The flag is
                    // set true first, and BackupAppsTask sets it false when its load finishes.
                    // setAppsLoaded shows the spinner only if the pager is already on the
                    // backed-up page.
                    case LOADING_BACKED_UP_APPS: {
                        setAppsLoaded(LOADING_BACKED_UP_APPS, true);
                        new BackupAppsTask(AppTabsFragment.this).executeSerial();
                        viewPager.setCurrentItem(tab.getPosition(), true);
                        finishActionMode();
                        collapseSearchView();
                        setBottomMenuVisible(false);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Keeps the tab indicator in step when the user swipes pages; the listener above handles
        // the opposite direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        View bottom = view.findViewById(R.id.bottom_menu_layout);
        bottomMenu = new BottomMenu((android.support.v7.app.AppCompatActivity) getActivity(), bottom);

        // set the pager layout flag on the tabs and the bottom menu
        ViewPager.LayoutParams layoutParams;
        // Both the tabs and the bottom menu are children of the ViewPager, so their layout params
        // are ViewPager.LayoutParams. The flag is set on each one.
        layoutParams = (ViewPager.LayoutParams)tabLayout.getLayoutParams();
        layoutParams.isDecor = true;
        tabLayout.setLayoutParams(layoutParams);
        layoutParams = (ViewPager.LayoutParams)bottom.getLayoutParams();
        layoutParams.isDecor = true;
        bottom.setLayoutParams(layoutParams);

        DebouncedClickListener bottomMenuHandler = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Checked apps of the page on screen. The list can be null, so each case guards
                // it, except uninstall, where uninstallApps guards it.
                List<AppInfo> checkeds = getCurrentPage().getCheckedItems();
                switch (v.getId()) {
                    // Open and properties act only on the first checked app. The action mode ends
                    // only when at least one app was checked.
                    case R.id.bottom_menu_open:
                        Analytics.getInstance().event("menu_bottom", "app_open").send();
                        if(checkeds != null && !checkeds.isEmpty()) {
                            launchApp(checkeds.get(0));
                            finishActionMode();
                        }
                        break;
                    case R.id.bottom_menu_uninstall:
                        Analytics.getInstance().event("menu_bottom", "app_uninstall_").send();
                        uninstallApps(checkeds);
                        finishActionMode();
                        break;
                    // Backup runs only with a non-empty selection, but the action mode ends either
                    // way.
                    case R.id.bottom_menu_backup:
                        Analytics.getInstance().event("menu_bottom", "app_backup").send();
                        if(checkeds != null && !checkeds.isEmpty()) {
                            backupApps(checkeds);
                        }
                        finishActionMode();
                        break;
                    case R.id.bottom_menu_properties:
                        Analytics.getInstance().event("menu_bottom", "app_properties").send();
                        if(checkeds != null && !checkeds.isEmpty()) {
                            openAppInfo(checkeds.get(0));
                            finishActionMode();
                        }
                        break;
                }
            }
        };
        bottomMenu.addItem(R.id.bottom_menu_backup, R.string.menu_backup, R.drawable.ic_app_backup, bottomMenuHandler);
        bottomMenu.addItem(R.id.bottom_menu_uninstall, R.string.menu_uninstall, R.drawable.ic_delete, bottomMenuHandler);
        bottomMenu.addItem(R.id.bottom_menu_properties, R.string.menu_properties, R.drawable.ic_info_outline, bottomMenuHandler);
        setHasOptionsMenu(true);
        App.getInstance().register(this);
    }

    /**
     * Starts a backup of the given apps and reports the outcome through the listener. When the
     * view is not ready, it falls back to application-context UI, because the backup can finish
     * after the fragment has left the screen.
     */
    void backupApps(List<AppInfo> appInfos) {
        AppBackupManager app = AppBackupManager.create();
        app.startBackup(appInfos, new Command.CommandListener() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(Command.CommandResult result, String toastMessage, String message, ArrayList<String> details) {
                // Clears the checks on whichever page is current when the backup finishes.
                getCurrentPage().uncheckAll();
                switch (result) {
                    case SUCCESS:
                        // With no usable view, a toast on the application context replaces the
                        // Snackbar. Otherwise the Snackbar's open action jumps to the apps
                        // bookmark in MainActivity.
                        if (!isReady()) {
                            Toast.makeText(getAppContext(), toastMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), toastMessage, 0)
                                    .setAction(getString(R.string.menu_open),
                                            new DebouncedClickListener() {
                                                @Override
                                                public void onDebouncedClick(View v) {
                                                    // The Snackbar can outlive the fragment's activity,
                                                    // so the click rechecks getActivity before casting
                                                    // it.
                                                    if (getActivity() != null) {
                                                        Bookmark b = Bookmark.create(getActivity());
                                                        ((MainActivity) getActivity()).openBookmark(StorageLocation2.APP, 0, b, "apps");
                                                    }
                                                }
                                            }
                                    ).show();
                        }

                        break;
                    case CANCELLED:
                        if (!isReady()) {
                            Toast.makeText(getAppContext(), toastMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), toastMessage, 0).show();
                        }
                        break;
                    // On failure, the full message and details go either to a dialog or, when the
                    // view is not ready, to ResultActivity. That start uses FLAG_ACTIVITY_NEW_TASK
                    // because it is made from the application context, not from an activity.
                    case FAILURE:
                        if (!isReady()) {
                            Intent intent = new Intent(getAppContext(), ResultActivity.class);
                            intent.putExtra(ResultActivity.EXTRA_RESULT, result);
                            intent.putExtra(ResultActivity.EXTRA_TOAST_MESSAGE, toastMessage);
                            intent.putExtra(ResultActivity.EXTRA_MESSAGE, message);
                            intent.putExtra(ResultActivity.EXTRA_DETAILS, details);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getAppContext().startActivity(intent);
                        } else {
                            CommandResultDialog dialog = CommandResultDialog.newInstance(R.string.dialog_title_failure, toastMessage, message, details);
                            showDialog(dialog, "result", false);
                        }
                        break;
                }
            }
        });

        onActionDone(app, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the system uninstall or app-details screens
        // shows the current set of apps.
        reloadApps();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.app_tabs, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);

        // searchEdit exists only after the options menu is built, so code using it checks for
        // null.
        searchEdit = (EditText) searchMenuItem.getActionView().findViewById(R.id.edit);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if(getActivity() != null) {
                    final InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(hasFocus) {
                        // The keyboard is requested 100 ms after the field gains focus. It is
                        // hidden immediately when focus is lost.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 100);
                    } else {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
        searchEdit.setFocusable(true);
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Tapping search while on position 0 moves the pager to position 1. Filtering
                // always targets the page keyed LOADING_ALL_APPS.
                if(viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1);
                }
                return true;
            }
        });
        android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Analytics.getInstance().event("menu_actionbar", "search")
                        .param("loc", getViewerType().getLabel()).send();
                searchEdit.requestFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchEdit.clearComposingText();
                // Clearing the text triggers the TextWatcher, which calls filterApps with an empty
                // string and resets the all-apps filter.
                searchEdit.setText("");
                searchEdit.clearFocus(); // hide keyboard and cancel search
                return true;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, with no delay or batching.
                filterApps(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(getActivity() == null) return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.menu_view_settings:
                Analytics.getInstance().event("menu_actionbar", "settings")
                        .param("loc", getViewerType().getLabel()).send();

                showOptionsDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        // Matches the register call in onViewCreated. Only this fragment is removed as a page
        // listener, since the other listeners belong to views that are being destroyed.
        App.getInstance().unregister(this);
        viewPager.removeOnPageChangeListener(this);
        super.onDestroyView();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public Context getAppContext() {
        return appContext2;
    }

    private AppListPage getCurrentPage() {
        // Looks up the page object at the pager's current position through the adapter.
        return adapter.getPage(viewPager.getCurrentItem());
    }

    private void collapseSearchView() {
        // searchMenuItem is null until onCreateOptionsMenu has run.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onResult(String tag) {
        // Reloads on any callback result, whatever the tag.
        reloadApps();
    }

    public void onCancelled(String tag) {

    }

    @Override
    public String getCurrentPath() {
            // App lists have no file path, so callers always get null here.
            return null;
    }

    @Override
    public void setCurrentPath(String path) {
    }

    @Override
    public boolean handleBack() {
        // Back first ends a selection, then collapses a visible search. Returning false leaves the
        // back press to the caller.
        if (hasActionMode()) {
            finishActionMode();
            return true;
        }
        if (searchEdit != null && searchEdit.isShown()) {
            searchMenuItem.collapseActionView();
            return true;
        }
        return false;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.APP;
    }

    @Override
    public int getSelectionKey() {
        return 0;
    }

    /**
     * Shows the dialog unless the fragment state is already saved; setTarget makes this fragment
     * the dialog's target, as in the storage fragments.
     */
    void showDialog(android.support.v4.app.DialogFragment dialog, String tag, boolean setTarget) {
        // Showing a dialog commits a fragment transaction, and committing after
        // onSaveInstanceState throws. The dialog is therefore silently dropped in that state.
        if (getFragmentManager() == null || getFragmentManager().isStateSaved()) {
            return;
        }
        if (setTarget) {
            dialog.setTargetFragment(this, 0);
        }
        dialog.show(getFragmentManager(), tag);
    }

    public void showOptionsDialog() {
        showDialog(BottomSheetOptionsDialog.newInstance(this, false), "settings", true);
    }

    @Override
    public void refresh() {
        // Starts a new load of the downloaded and all lists.
        reloadApps();
        // Refresh reloads the shared lists through reloadApps and then asks every page to
        // refresh itself.
        for(int i = 0; i < adapter.getCount(); i++) {
            adapter.getPage(i).refresh();
        }
        if(getActivity() != null) {
            // Rebuilding the options menu runs onCreateOptionsMenu again, which creates a new
            // search field and listeners.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void paste() {
    }

    @Override
    public void setBusy(boolean busy) {

    }

    /**
     * Cancels the running load and resets the downloaded and all flags to false. It then starts a
     * parallel LoadAppsTask, which decides for itself which lists to flag as loading. Nothing is
     * started while detached from the activity. The backed-up list is not reloaded here.
     */
    private void reloadApps() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        if(getActivity() != null) {
            loadedStates.put(LOADING_DOWNLOADED_APPS, false);
            loadedStates.put(LOADING_ALL_APPS, false);

            loadTask = new LoadAppsTask(this);
            loadTask.executeParallel();
        }

    }

    /**
     * The busy parameter is the new loading flag; true means the list is loading. The spinner
     * changes only when the list is on screen. For example, if the all-apps tab is current and the
     * downloaded list finishes, only its flag becomes false.
     */
    private void setAppsLoaded(String loading, boolean busy) {
        String category = adapter.getKey(viewPager.getCurrentItem());
        loadedStates.put(loading, busy);
        if(category.equals(loading)) {
            setRefreshing(busy);
        }
    }

    private void setRefreshing(final boolean refreshing) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Before attachment, the requested state is stored for the attach listener instead
                // of being applied.
                if (refreshLayout.getWindowToken() == null) {
                    // not attached to window yet. delay it a bit
                    pendingRefresh = refreshing;
                    return;
                }
                // The spinner is set only when its state differs from the request.
                if(refreshLayout.isRefreshing() != refreshing) {
                    refreshLayout.setRefreshing(refreshing);
                }
            }
        });
    }

    @Override
    public void onItemSelected(AppInfo appInfo) {
        launchApp(appInfo);
    }

    private void openAppInfo(AppInfo appInfo) {
        // Opens the system details screen for the package. If no activity handles it, a Snackbar
        // is shown. The analytics event is sent in both cases.
        Intent intent = IntentHelper.appDetailsIntent(appInfo.getPackageName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.no_application, 0).show();
        }
        Analytics.getInstance().event("app", "app_info").send();
    }

    /**
     * The analytics result is "failure" when the package has no launch intent, which shows nothing
     * to the user. It is "failure2" when no activity is found and "failure3" on a
     * SecurityException; both of these show an error toast. It is "success" only after the launch
     * intent is started.
     */
    private void launchApp(AppInfo appInfo) {
        PackageManager manager = getActivity().getPackageManager();
        String result = "failure";
        try {
            Intent launchIntent = manager.getLaunchIntentForPackage(appInfo.getPackageName());
            if (launchIntent != null) {
                startActivity(launchIntent);
                result = "success";
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            result = "failure2";
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            e.printStackTrace();
            result = "failure3";
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }
        Analytics.getInstance().event("app", "app_open").param("result", result).send();
    }

    @Override
    public void onItemDeselected(AppInfo appInfo) {
        // This callback opens the app's system details screen rather than launching the app.
        openAppInfo(appInfo);
    }

    private void setPropertiesEnabled(boolean b) {
        if(b) {
            bottomMenu.setItemEnabled(R.id.bottom_menu_properties, true);
        } else {
            bottomMenu.setItemEnabled(R.id.bottom_menu_properties, false);
        }
    }

    private void setBottomMenuVisible(boolean b) {
        if(b) bottomMenu.setMenuVisibility(View.VISIBLE);
        else bottomMenu.setMenuVisibility(View.GONE);
    }

    /**
     * Returns true as soon as one app is not a user app. A null or empty list gives false.
     */
    private boolean containsSystemApp(List<AppInfo> checkeds) {
        if(checkeds == null || checkeds.isEmpty()) return false;
        for(AppInfo appInfo: checkeds) {
            if(!appInfo.isUserApp()) return true;
        }
        return false;
    }

    @Override
    public void onPrepareActionMode(ActionMode mode, Menu menu) {
        if(getActivity() == null) return;
        if(PasteManager.getInstance().canPaste()) {
            onCancelPaste(false);
        }
        onActionModeCreated(mode, menu, R.menu.app_selection);

        bottomMenu.resetItems();

        if(searchEdit != null) {
            searchEdit.setEnabled(false);
        }
        getBaseActivity().enterSelectionMode();
    }

    @Override
    public void clearSelection() {
        if(getActivity() == null) return;
        if(searchEdit != null) {
            searchEdit.setEnabled(true);
        }
        setBottomMenuVisible(false);
        getBaseActivity().exitSelectionMode();
    }

    @Override
    public void onItemsDeselected(List<AppInfo> items) {
        if(items != null) {
            setPropertiesEnabled(items.size() == 1);
            setBottomMenuVisible(true);
        }
    }

    /**
     * One system app in the selection cancels the whole uninstall, with a Snackbar. Otherwise each
     * app gets its own ACTION_DELETE request for the system uninstall screen.
     */
    private void uninstallApps(List<AppInfo> checkeds) {
        if(checkeds == null || checkeds.isEmpty()) return;
        if(containsSystemApp(checkeds)) {
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    R.string.include_system_apps, 0).show();
            return;
        }
        Analytics.getInstance().event("app", "uninstall").param("size", checkeds.size()).send();

        for(AppInfo appInfo: checkeds) {
            if(appInfo.isUserApp()) {
                final Intent intent = new Intent(Intent.ACTION_DELETE,
                        Uri.fromParts("package", appInfo.getPackageName(), null));
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    Toast.makeText(getAppContext(), R.string.error, Toast.LENGTH_LONG).show();
                    Reporter.newReport().message("APP DELETE ACTIVITY NOT FOUND").send();
                }
            }
        }
    }

    @Override
    public boolean hasActionMode() {
        boolean hasActionMode = false;
        // Pages that the adapter has not created yet return null and are skipped.
        for(int i=0; i < adapter.getCount(); i++) {
            AppListPage state = adapter.getPage(i);
            if (state == null) continue;
            if (state.hasActionMode()) {
                hasActionMode = true;
                break;
            }
        }
        return hasActionMode;
    }

    @Override
    public void finishActionMode() {
        // Ends the action mode on every page that has one, not only the current page.
        for(int i=0; i < adapter.getCount(); i++) {
            AppListPage state = adapter.getPage(i);
            if(state == null) continue;
            if(state.hasActionMode()) {
                state.finishActionMode();
            }
        }
    }

    @Override
    public void invalidateActionMode() {
        // Refreshes the action mode on every page that has one; null pages are skipped.
        for(int i=0; i < adapter.getCount(); i++) {
            AppListPage state = adapter.getPage(i);
            if(state == null) continue;
            if(state.hasActionMode()) {
                state.invalidateActionMode();
            }
        }

    }

    void filterApps(String keyword) {
        // Only the all-apps page is filtered, found by its key. If that page does not exist yet,
        // the keyword is dropped.
        AppListPage state = adapter.getPage(adapter.getPosition(AppTabsFragment.LOADING_ALL_APPS));
        if(state != null) {
            state.filter(keyword.toString());
        }
    }


    /**
     * Sorts the list in place with the comparator for the saved app sort type and returns the same
     * list. If the type has no comparator, the order is left unchanged.
     */
    private List<AppInfo> sortApps(Context context, List<AppInfo> appInfos) {
        String sortType = ViewSettings.getSortType(context, StorageLocation2.APP, 0, false);
        Comparator<AppInfo> comparator = AppInfo.getComparator(sortType);
        if (comparator != null) {
            Collections.sort(appInfos, comparator);
        }
        return appInfos;
    }

    /**
     * Loads the downloaded and all lists in that order on a HIGHER-priority task, pushing each
     * list to the adapter as it arrives.
     */
    private class LoadAppsTask extends PriorityAsyncTask<Void, Object, Void> {
        AppTabsFragment owner;
        Context context;

        public LoadAppsTask(AppTabsFragment owner) {
            super(Priority.HIGHER);
            this.owner = owner;
            // Holds the application context, so the task does not keep the activity.
            this.context = owner.getAppContext();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Lists are flagged as loading before either one is loaded, but only if they are not
            // cached. For example, with the downloaded list cached and the all list not, only the
            // all-apps tab shows a spinner.
            loadIfNotCached(LOADING_DOWNLOADED_APPS);
            loadIfNotCached(LOADING_ALL_APPS);
            loadAndCache(LOADING_DOWNLOADED_APPS);
            loadAndCache(LOADING_ALL_APPS);
            return null;
        }

        private void loadIfNotCached(String key) {
            if(!AppInfoRegistry.getInstance(context).isCached(key)) {
                owner.setAppsLoaded(key, true);
            }
        }

        private List<AppInfo> loadAndCache(String key) {
            // The flag is cleared even when the load returns null or empty. In that case the list
            // is neither sorted nor given to the adapter, so the page keeps its previous contents.
            List<AppInfo> apps = AppInfoRegistry.getInstance(context).loadApps(key);
            if(apps != null && !apps.isEmpty()) {
                sortApps(context, apps);
            }
            owner.setAppsLoaded(key, false);
            // Sends the key and the list as two values; onProgressUpdate reads them back in the
            // same order.
            publishProgress(key, apps);
            return apps;

        }

        @Override
        protected void onProgressUpdate(Object... values) {
            String id = (String) values[0];
            List<AppInfo> apps = (List<AppInfo>) values[1];
            if(apps != null && !apps.isEmpty()) {
                // Runs after each publishProgress, so each list reaches its page as soon as it is
                // loaded, without waiting for the other.
                owner.adapter.setApps(id, apps);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // After both lists are delivered, a non-blank search query is applied again, so the
            // fresh all-apps list is filtered too.
            if(searchEdit != null) {
                String query = searchEdit.getText().toString().trim();
                if(!TextUtils.isEmpty(query)) {
                    filterApps(query);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Loads the backed-up apps. onTabSelected runs it serially, and the busy flag for the
     * backed-up key is cleared in the background before the result is delivered.
     */
    private class BackupAppsTask extends PriorityAsyncTask<Void, Object, List<AppInfo>> {
        AppTabsFragment owner;
        Context context;

        BackupAppsTask(AppTabsFragment owner) {
            super(Priority.HIGHER);
            this.owner = owner;
            // Holds the activity itself, not the application context used by LoadAppsTask.
            this.context = owner.getActivity();
        }

        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            List<AppInfo> apps = AppInfoRegistry.getInstance(context).loadBackedUpApps();
            if(apps != null && !apps.isEmpty()) {
                sortApps(context, apps);
            }
            owner.setAppsLoaded(LOADING_BACKED_UP_APPS, false);
            return apps;
        }

        @Override
        protected void onPostExecute(List<AppInfo> result) {
            // A null or empty result leaves the backed-up page's previous list in place.
            if(result != null && !result.isEmpty()) {
                owner.adapter.setApps(LOADING_BACKED_UP_APPS, result);
            }
        }
    }
}
