/*
 * Base class for screens that browse one storage location inside a MainNavigator host. It keeps
 * the shared bottom menu in paste or pick mode, sets status bar and toolbar colors, tracks the
 * action mode, sends file commands to CommandService, and manages a bottom ad banner. Subclasses
 * supply the viewer type, selection key, paths and paste, and getStoragePath builds a StoragePath
 * from the first two once. The bottom menu and ad layout belong to the activity, so each method
 * that touches them first checks that an activity is present and, for the menu, that this fragment
 * is the current one. Ad state and load time are kept on MainActivity, so every fragment of that
 * activity sees the same values.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.activity.MainNavigator;
import com.manager.smart.a.AdLoader;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.service.CommandService;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.storage.MediaScanner;
import com.manager.smart.task.BaseCommand;
import com.manager.smart.task.Command;
import com.manager.smart.task.PasteManager;
import com.manager.smart.user.AdGate;
import com.manager.smart.user.FreeTrial;
import com.manager.smart.user.RemoteAdConfig;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.util.ViewUtils;
import com.manager.smart.widget.BottomMenu2;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.logging.Logger;

public abstract class BaseFileFragment extends android.support.v4.app.Fragment implements FileActionCallback {
    private static final Logger logger = Logger.getLogger("FileManager.BaseFileFragment");

    /**
     * Application context saved at attach; getAppContext still works after the fragment has lost
     * its activity.
     */
    private Context appContext;
    /**
     * Built by the first getStoragePath call and cached; a later change to the selection key does
     * not rebuild it.
     */
    private StoragePath operator;
    /**
     * Set by markDetached and cleared on each attach; it is separate from the framework's
     * isDetached.
     */
    private boolean detached;
    private ActionMode actionMode;
    /**
     * Time of the last paste cancel; together with lastPasteTime it decides whether onPaste
     * reports an empty paste.
     */
    private long lastCommandTime;
    private long lastPasteTime;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBottomMenu();
        updateBottomMenu();
        // Also refreshes the ad if the loaded one is older than its refresh interval.
        checkAdTimer();
    }

    @Override
    public void onAttach(Context activity) {
        detached = false;
        appContext = activity.getApplicationContext();
        super.onAttach(activity);

        // A hidden fragment leaves the shared bars alone; onHiddenChanged applies its colors when
        // it is shown.
        if (!isHidden()) {
            applyStatusBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen(getViewerType().getLabel());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible the fragment takes back the shared bottom menu listeners and bar
        // colors, since another fragment may have changed them while this one was hidden.
        if (!hidden) {
            setupBottomMenu();
            updateBottomMenu();
            applyStatusBar();
            checkAdTimer();

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateAdVisibility();
    }

    abstract public void setBusy(boolean busy);

    abstract public boolean handleBack();

    /**
     * True for the home screen, which lists the storages rather than files.
     */
    protected boolean isDesktopMode() {
        return false;
    }

    public void markDetached() {
        detached = true;
    }

    public boolean isMarkedDetached() {
        return detached;
    }

    abstract public int getSelectionKey();

    public StoragePath getStoragePath() {
        if (operator == null) {
            // The key comes from getSelectionKey, so a subclass must be able to compute it when
            // this is first called.
            operator = StoragePath.of(getViewerType(), getSelectionKey());
        }
        return operator;
    }

    abstract public void refresh();

    public boolean isReady() {
        // Ready means state not yet saved (fragment transactions are refused after that) and both
        // an activity and a view are present.
        return !isStateSaved() && getActivity() != null && getView() != null;
    }

    abstract public boolean isEditable();

    abstract public StorageLocation2 getViewerType();

    abstract public String getCurrentPath();

    abstract public void setCurrentPath(String path);

    void applyStatusBar() {
        setStatusBarColor(getStatusBarColor());
        setToolbarColor(getToolbarColor());
    }

    MainNavigator getBaseActivity() {
        return (MainNavigator) getActivity();
    }

    Context getAppContext() {
        return appContext;
    }

    @Override
    public boolean onPathSelected(android.support.v4.app.DialogFragment targetFragment, String path, boolean addCurrentToBack) {
        // Navigation is refused when not ready, and false tells the caller that nothing was
        // replaced.
        if (!isReady())
            return false;

        AppUtils.replaceFragment(getFragmentManager(), targetFragment, path, addCurrentToBack);
        return true;
    }



    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected int getStatusBarColor() {
        // Below API 23 the status bar cannot switch to dark icons, so a separate color is used
        // there.
        if (Build.VERSION.SDK_INT < 23) {
            return android.support.v4.content.ContextCompat.getColor(getAppContext(), R.color.statusbar_color_before_23);
        }
        return android.support.v4.content.ContextCompat.getColor(getAppContext(), R.color.statusbar_color);
    }

    protected int getToolbarColor() {
        return android.support.v4.content.ContextCompat.getColor(getAppContext(), R.color.toolbar_color);
    }

    protected void setStatusBarColor(int color) {
        if (getActivity() == null)
            return;
        if (!FeatureFlags.supportsStatusBarColor())
            return;
        MediaScanner.setStatusBarColor(getActivity().getWindow(), color);

        if (Build.VERSION.SDK_INT >= 23) {
            Window window = getActivity().getWindow();
            View decorView = window.getDecorView();
            int system_ui;
            system_ui = decorView.getSystemUiVisibility();
            // A light color sets the dark-icon flag and a dark one clears it: a color with
            // luminance 0.5 sets the flag, one with 0.2 clears it.
            if (ViewUtils.relativeLuminance(color) > 0.4f) {
                system_ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                system_ui &= (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            decorView.setSystemUiVisibility(system_ui);
        }
    }

    protected void setToolbarColor(int color) {
        if (getActivity() == null)
            return;
        getBaseActivity().setToolbarColor(color);
    }

    protected void setTitleText(String title) {
        if (getActivity() == null)
            return;
        getBaseActivity().setToolbarTitle(title);
    }

    protected void finishSelf(String who) {
        if (getActivity() == null) {
            // With no activity there is nothing to close, so the detach, add and remove flags are
            // reported instead.
            Reporter.newReport().error().message("FINISH SELF NULL ACTIVITY").withStackTrace()
                    .data("Detached:" + isDetached() + ",Added:" + isAdded() + ",Removing:" + isRemoving()).send();

        } else {
            // The host closes the location identified by viewer type and selection key.
            getBaseActivity().closeLocation(getViewerType(), getSelectionKey(), who);
        }
    }

    @Override
    public void onActionDone(Command command, boolean optimistic) {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Commands are expected to be FILLED; other states are reported but the command is still
        // dispatched.
        if (command.getState() != Command.CommandState.FILLED) {
            Reporter.newReport().title("INFO NOT FILLED!!!").withStackTrace().data(command.getClass().getName()+" : "+command.getState().name()).send();
        }

        // The BaseCommand is built before command.clear, so the service receives what was set up
        // to this point.
        final BaseCommand baseCommand = command.createCommand();
        command.clear();

        final Intent intent = new Intent(activity, CommandService.class);

        // Starting the service as well as binding keeps it running after the unbind in
        // onServiceConnected, because a service that is only bound stops when its last client
        // unbinds.
        activity.startService(intent);


        activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((CommandService.CommandBinder) service).getService().execute(BaseFileFragment.this.getActivity(), BaseFileFragment.this, baseCommand, optimistic);

                // The binding only serves to hand over the command, so it is dropped at once.
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The service is unbound as soon as it is connected,
                // so there is nothing to unbind here.
            }
        }, Context.BIND_AUTO_CREATE);
    }

    protected void onActionModeCreated(ActionMode mode, Menu menu, int menuId) {
        // Stored so hasActionMode and finishActionMode work; clearActionMode must be called when
        // the mode ends.
        actionMode = mode;
        menu.clear();
        // A menuId of 0 leaves the action menu empty.
        if (menuId != 0) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(menuId, menu);
        }
        // updateAdVisibility hides the banner while an action mode is active.
        updateAdVisibility();
    }

    public boolean hasActionMode() {
        return actionMode != null;
    }

    protected ActionMode getActionMode() {
        return actionMode;
    }
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            updateAdVisibility();
        }
    }

    public void invalidateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    public void clearActionMode() {
        actionMode = null;
    }

    /**
     * Debounced; cancel clears the pending paste, and both paste and save run onPaste.
     */
    View.OnClickListener pasteListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.bottom_menu_cancel:
                    onCancelPaste(true);
                    break;
                case R.id.bottom_menu_paste:
                case R.id.bottom_menu_save:
                    onPaste();
                    break;
            }
        }
    };

    /**
     * Used during a pick request: cancel ends the activity with RESULT_CANCELED, select runs
     * onSelectAll.
     */
    View.OnClickListener selectListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.bottom_menu_cancel:
                    onCancelSelect();
                    break;
                case R.id.bottom_menu_select:
                    onSelectAll();
                    break;
            }
        }
    };

    public void setupBottomMenu() {
        if (getActivity() == null)
            return;
        BottomMenu2 bottomMenu = getBaseActivity().getBottomMenu();
        // Shared: a fragment made again hidden (the window was recreated) leaves it to the current one.
        if (getBaseActivity().getCurrentFragment() != this)
            return;
        // A pick request takes precedence over a pending paste for the cancel button.
        if (getBaseActivity().getPickRequest().isActive()) {
            // select menu
            bottomMenu.setItemClickListener(R.id.bottom_menu_cancel, selectListener);
            bottomMenu.setItemClickListener(R.id.bottom_menu_select, selectListener);
        } else {
            // paste menu
            bottomMenu.setItemClickListener(R.id.bottom_menu_cancel, pasteListener);
            bottomMenu.setItemClickListener(R.id.bottom_menu_paste, pasteListener);
            bottomMenu.setItemClickListener(R.id.bottom_menu_save, pasteListener);
        }
    }

    public void updateBottomMenu() {
        if (getActivity() == null)
            return;

        MainNavigator activity = getBaseActivity();
        BottomMenu2 bottomMenu = activity.getBottomMenu();

        if (activity.getCurrentFragment() != this)
            return;

        // Three cases: a pick request shows select items; otherwise a pending paste shows paste
        // items, given save mode and whether this location is read-only; otherwise the menu is
        // hidden.
        if (getBaseActivity().getPickRequest().isActive()) {
            // select menu
            bottomMenu.setMenuVisibility(View.VISIBLE);
            bottomMenu.resetItems();
            bottomMenu.showSelectItems(false);
        } else if (PasteManager.getInstance().canPaste()) {
            // paste menu
            bottomMenu.setMenuVisibility(View.VISIBLE);
            bottomMenu.resetItems();
            bottomMenu.showPasteItems(PasteManager.getInstance().isSaveMode(), !isEditable());
        } else {
            bottomMenu.setMenuVisibility(View.GONE);
        }
        updateAdVisibility();
    }

    /**
     * Does nothing here; a subclass overrides it to support select-all.
     */
    public void onSelectAll() {

    }

    public void onCancelSelect() {
        final Activity activity = getActivity();
        if (activity != null) {

            Analytics.getInstance().event("menu_bottom","cancel_select").param("loc", getViewerType().getLabel()).send();

            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

    public void onCancelPaste(boolean manual) {
        PasteManager.getInstance().clearState();

        // Records the cancel so that a paste click arriving within a second afterwards is not
        // reported.
        lastCommandTime = System.currentTimeMillis();

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
            updateBottomMenu();

            String info = "";
            // info tells whether the user tapped cancel or the app cancelled the paste.
            if (manual) {
                info = "manual";
            } else {
                info = "byapp";
            }
            Analytics.getInstance().event("menu_bottom","cancel_paste").param("loc", getViewerType().getLabel()).param("info",info).send();
        }
    }

    public abstract void paste();

    public void onPaste() {
        if (!PasteManager.getInstance().canPaste()) {
            // A paste click with nothing to paste is reported only when more than 1000 ms have
            // passed since both the last cancel and the last paste: a cancel at t and a click at
            // t+300 ms sends no report. The menu is refreshed in every case to drop the stale
            // items.
            if ((System.currentTimeMillis() - lastCommandTime) > 1000L
                    && (System.currentTimeMillis() - lastPasteTime) > 1000L) {

                Reporter.newReport().title("PASTE")
                        .data((System.currentTimeMillis() - lastCommandTime) + "," + (System.currentTimeMillis() - lastPasteTime))
                        .send();

            }
            updateBottomMenu();
            return;
        }

        // Recorded before paste() so that a quick second click finds a recent paste time and is
        // not reported.
        lastPasteTime = System.currentTimeMillis();
        paste();
        Analytics.getInstance().event("menu_bottom","paste").param("loc", getViewerType().getLabel()).send();

    }

    protected boolean isLicensed() {
        // Returns AdGate.isDesktopAdsToAllCached(); updateAdVisibility and checkAdTimer use it as
        // the gate for showing and refreshing the banner.
        return AdGate.isDesktopAdsToAllCached();
    }

    // Bottom Ad

    protected void hideAds() {
        CoordinatorLayout bottomLayout = getBottomLayout();
        if (bottomLayout != null) {
            bottomLayout.removeAllViews();
            bottomLayout.setVisibility(View.GONE);
            // NOT_LOADED is not handled in checkAdTimer, so a hidden banner is not refreshed by
            // the timer.
            setAdsState(AdLoader.AdState.NOT_LOADED);
        }
    }

    protected void showDesktopAds() {
        // No ad on screens shorter, in dp, than the remote threshold, nor when FreeTrial reports a
        // license.
        if (AppUtils.getScreenHeightDp(getActivity()) < RemoteAdConfig.getInstance().getEnableAdsScreenHeight()) {
            return;
        }

        if (FreeTrial.isLicensed()) {
            return;
        }

        if (AdGate.showDesktopNativeAdsCached()) {
            Analytics.getInstance().event("ads","desktop_ads_request").send();

            // The load runs in the background, and the ad view arrives through the callback in
            // loadDesktopAd, which passes it to showAd.
            new DesktopAdsTask().executeParallel(new Void[0]);
        } else {
            logger.severe("DESKTOP ADS SKIPPED");
        }
    }

    private CoordinatorLayout getBottomLayout() {
        // Only a MainActivity host has an ad layout; with another host the ad methods do nothing,
        // the state reads NOT_LOADED and the load time reads 0.
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity)getActivity()).getAdLayout();
        }
        return null;
    }

    private long getAdLoadTime() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity)getActivity()).getAdLoadTime();
        }
        return 0;
    }

    private AdLoader.AdState getAdsState() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getAdState();
        }
        return AdLoader.AdState.NOT_LOADED;
    }

    private void setAdsState(AdLoader.AdState state) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAdState(state);
        }
    }

    private void hideAdLayout() {
        CoordinatorLayout layout = getBottomLayout();
        if (layout != null) {
            layout.setVisibility(View.GONE);
            layout.removeAllViews();

            // SWIPED makes checkAdTimer wait 30 minutes from the load time rather than the normal
            // refresh interval.
            setAdsState(AdLoader.AdState.SWIPED);
        }
    }

    private void addSwipeBehavior(View view) {
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        // Swipe-to-dismiss is attached only when the view sits in CoordinatorLayout params.
        if (vlp instanceof CoordinatorLayout.LayoutParams) {

            SwipeDismissBehavior<ViewGroup> swipeDismissBehavior = new SwipeDismissBehavior<ViewGroup>() {
                @Override
                public boolean canSwipeDismissView(View child) {
                    return true;
                }
            };

            // The view starts fading at 10% of the swipe distance and is fully faded at 60%, in
            // any direction.
            swipeDismissBehavior.setStartAlphaSwipeDistance(0.1f);
            swipeDismissBehavior.setEndAlphaSwipeDistance(0.6f);
            swipeDismissBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
            swipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
                @Override
                public void onDragStateChanged(int state) {

                }

                @Override
                public void onDismiss(View view) {
                    hideAdLayout();
                }
            });

            ((CoordinatorLayout.LayoutParams) vlp).setBehavior(swipeDismissBehavior);
        }
    }

    /**
     * Runs loadDesktopAd on a worker thread at HIGHER priority and reapplies the app theme to the
     * activity afterwards.
     */
    private class DesktopAdsTask extends PriorityAsyncTask<Void, Void, Object> {
        DesktopAdsTask() {
            super(PriorityAsyncTask.Priority.HIGHER);
        }

        @Override
        protected Object doInBackground(Void... params) {
            loadDesktopAd();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            ViewUtils.applyAppTheme((android.support.v7.app.AppCompatActivity) BaseFileFragment.this.getActivity());
        }
    }

    private void showAd(View view) {
        if (getActivity() == null) {
            return;
        }

        if (FreeTrial.isLicensed()) {
            return;
        }

        CoordinatorLayout bottomLayout = getBottomLayout();
        if (bottomLayout != null) {
            // Any previous ad view is removed first, so at most one banner is shown.
            bottomLayout.removeAllViews();
            bottomLayout.addView(view);

            addSwipeBehavior(view);

            setAdsState(AdLoader.AdState.LOADED);

            // A hidden fragment stores the ad without showing it; updateAdVisibility decides
            // later.
            if (!this.isHidden()) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateAdVisibility() {
        CoordinatorLayout bottomLayout = getBottomLayout();
        if (bottomLayout != null) {

            // Hidden first, then shown only if all hold: the gate, a LOADED ad, no action mode, no
            // pending paste and a tall enough screen.
            bottomLayout.setVisibility(View.GONE);

            if (isLicensed() && getAdsState() == AdLoader.AdState.LOADED && !hasActionMode() && !PasteManager.getInstance().canPaste()) {
                // show ads
                if (AppUtils.getScreenHeightDp(getActivity()) >= RemoteAdConfig.getInstance().getEnableAdsScreenHeight()) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void checkAdTimer() {
        if (isLicensed()) {
            // NOT_LOADED is never refreshed here; LOADED waits AdGate.getDesktopNativeRefresh()
            // ms. A SWIPED ad loaded 20 minutes ago is left alone, while one loaded 31 minutes ago
            // triggers showDesktopAds.
            switch (getAdsState()) {
            case LOADED:
                if (System.currentTimeMillis() - getAdLoadTime() > AdGate.getDesktopNativeRefresh()) {
                    showDesktopAds();
                }
                break;
            case SWIPED:
                if (System.currentTimeMillis() - getAdLoadTime() > 30 * 60 * 1000L) {  // 30min
                    showDesktopAds();
                }
                break;
            }
        }
    }

    private void loadDesktopAd() {
        // Runs on a worker thread, so the fragment may already have been removed; if so nothing is
        // loaded.
        if (isAdded()) {
            AdLoader.loadFastForwardAd(getActivity(), new AdLoader.AdViewCallback() {
                @Override
                public void onViewReady(View view) {
                    showAd(view);
                }
            });
        }
    }

}
