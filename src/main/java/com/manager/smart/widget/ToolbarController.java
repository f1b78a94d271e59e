/*
 * Builds a dark and a light Toolbar from layouts, attaches the one chosen by DEFAULT_THEME to the
 * given container and installs it as the activity's support action bar. Each setter writes to both
 * toolbars, so either one carries the same title, subtitle, click listener, enabled state, insets
 * and navigation icon. getMenu and getToolbar return only the attached one. All inflation and view
 * lookups happen in the constructor, so the other methods can be called any time after it returns.
 */
package com.manager.smart.widget;

import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.file.manager.commander.R;

public class ToolbarController {
    public static final Theme DEFAULT_THEME = Theme.DARK;
    public enum Theme{DARK,LIGHT}

    ViewGroup container;
    Toolbar currentToolbar;
    Toolbar darkToolbar;
    TextView darkTitle;
    TextView darkSubtitle;
    View darkTitleContainer;
    View darkProgress;

    Toolbar lightToolbar;
    TextView lightTitle;
    TextView lightSubtitle;
    View lightTitleContainer;
    View lightProgress;

    android.support.v7.app.AppCompatActivity activity;
    View.OnClickListener clickListener;

    public ToolbarController(android.support.v7.app.AppCompatActivity activity, ViewGroup container){
        this.activity = activity;
        this.container = container;
        LayoutInflater mInflater = activity.getLayoutInflater();

        // Inflating with attachToRoot false leaves both toolbars detached, and only currentToolbar
        // is added to the container below.
        darkToolbar = (Toolbar) mInflater.inflate(R.layout.view_toolbar_dark,container,false);
        lightToolbar = (Toolbar) mInflater.inflate(R.layout.view_toolbar_light,container,false);

        darkTitle =(TextView) darkToolbar.findViewById(R.id.title);
        darkSubtitle =(TextView) darkToolbar.findViewById(R.id.subtitle);
        darkProgress =darkToolbar.findViewById(R.id.toolbar_progress);
        darkTitleContainer = darkToolbar.findViewById(R.id.title_container);
        lightTitle =(TextView) lightToolbar.findViewById(R.id.title);
        lightSubtitle =(TextView) lightToolbar.findViewById(R.id.subtitle);
        lightProgress =lightToolbar.findViewById(R.id.toolbar_progress);
        lightTitleContainer = lightToolbar.findViewById(R.id.title_container);

        //默认主题
        if(DEFAULT_THEME == Theme.DARK){
            currentToolbar = darkToolbar;
        }
        else{
            currentToolbar = lightToolbar;
        }

        this.container.addView(currentToolbar);

        setupActionBar();
    }

    /**
     * The listener is set on the title containers rather than the toolbars, so only taps on the
     * title area reach it. The reference is also kept in clickListener.
     */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        darkTitleContainer.setOnClickListener(listener);
        lightTitleContainer.setOnClickListener(listener);
    }

    public void setTitle(int resId){
        darkTitle.setText(resId);
        lightTitle.setText(resId);
    }

    public void setTitle(String str){
        darkTitle.setText(str);
        lightTitle.setText(str);
    }

    /**
     * A null subtitle sets the subtitle views to GONE so they take no space. Any non-null string,
     * even an empty one, makes them visible again.
     */
    public void setSubtitle(String str) {
        if(str!=null){
            darkSubtitle.setText(str);
            lightSubtitle.setText(str);
            darkSubtitle.setVisibility(View.VISIBLE);
            lightSubtitle.setVisibility(View.VISIBLE);
        }
        else{
            darkSubtitle.setVisibility(View.GONE);
            lightSubtitle.setVisibility(View.GONE);
        }
    }

    public void setTitleEnabled(boolean enabled){
        darkTitleContainer.setEnabled(enabled);
        lightTitleContainer.setEnabled(enabled);

    }

    private void setupActionBar(){

        // getSupportActionBar is read only after setSupportActionBar, so bar belongs to
        // currentToolbar. The options menu is invalidated last so it is rebuilt for this toolbar.
        activity.setSupportActionBar(currentToolbar);
        android.support.v7.app.ActionBar bar = activity.getSupportActionBar();

        bar.setElevation(0f);
        // The built-in title is hidden because title and subtitle are shown by the toolbar's own
        // title views.
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        activity.supportInvalidateOptionsMenu();
    }

    /**
     * The start inset comes from one of two dimension resources, depending on whether a navigation
     * icon is shown, and the end inset is always 0. Absolute and relative insets are both set so
     * left-to-right and right-to-left layouts get the same spacing.
     */
    public void setToolbarInsets(boolean hasNavIcon) {
        if(hasNavIcon) {
            //规范化tollbar
            int insetSize = activity.getResources().getDimensionPixelSize(R.dimen.toolbarInsetSize);

            darkToolbar.setContentInsetsAbsolute(insetSize,0);
            darkToolbar.setContentInsetsRelative(insetSize, 0);

            lightToolbar.setContentInsetsAbsolute(insetSize,0);
            lightToolbar.setContentInsetsRelative(insetSize, 0);

        }
        else {
            int insetSize = activity.getResources().getDimensionPixelSize(R.dimen.toolbarNoIconInsetSize);

            darkToolbar.setContentInsetsAbsolute(insetSize,0);
            darkToolbar.setContentInsetsRelative(insetSize, 0);

            lightToolbar.setContentInsetsAbsolute(insetSize,0);
            lightToolbar.setContentInsetsRelative(insetSize, 0);
        }
    }

    //针对不同的主题，清空icon。
    public void clearNavigationIcon(){
        darkToolbar.setNavigationIcon(null);
        lightToolbar.setNavigationIcon(null);
    }


    public Menu getMenu(){
        return currentToolbar.getMenu();
    }

    public Toolbar getToolbar(){
        return currentToolbar;
    }
}
