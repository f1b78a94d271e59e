package com.manager.smart.widget;

import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.file.manager.commander.R;

/**
 * A bar of buttons (icon over a label) added into a layout of the screen, each found by its id.
 */
public class BottomMenu {
    private static final float DIMMED_ALPHA = 0.38f;

    protected final AppCompatActivity activity;
    private final ViewGroup layout;
    private final SparseArray<View> items = new SparseArray<View>();

    /**
     * @param anchorLayout the layout the buttons are added to
     */
    public BottomMenu(AppCompatActivity activity, View anchorLayout) {
        this.activity = activity;
        this.layout = (ViewGroup) anchorLayout;
    }

    /**
     * Adds a button at the end of the bar and returns it.
     */
    public View addItem(int id, int titleRes, int iconRes, View.OnClickListener listener) {
        View item = LayoutInflater.from(activity).inflate(R.layout.bottom_menu_item, layout, false);
        item.setId(id);
        bind(item, titleRes, iconRes, listener);
        layout.addView(item);
        items.put(id, item);
        return item;
    }

    /**
     * Gives the button of that id a new label, icon and action, and shows it; adds it when the bar
     * has none.
     */
    public View setItem(int id, int titleRes, int iconRes, View.OnClickListener listener) {
        View item = items.get(id);
        if (item == null) {
            return addItem(id, titleRes, iconRes, listener);
        }
        bind(item, titleRes, iconRes, listener);
        item.setVisibility(View.VISIBLE);
        return item;
    }

    private void bind(View item, int titleRes, int iconRes, View.OnClickListener listener) {
        ((ImageView) item.findViewById(R.id.bottom_menu_item_icon)).setImageResource(iconRes);
        ((TextView) item.findViewById(R.id.bottom_menu_item_title)).setText(titleRes);
        item.setOnClickListener(listener);
    }

    public void setItemClickListener(int id, View.OnClickListener listener) {
        View item = items.get(id);
        if (item != null) {
            item.setOnClickListener(listener);
        }
    }

    public void setItemVisibility(int id, int visibility) {
        View item = items.get(id);
        if (item != null) {
            item.setVisibility(visibility);
        }
    }

    /**
     * A disabled button is shown dimmed and takes no taps.
     */
    public void setItemEnabled(int id, boolean enabled) {
        View item = items.get(id);
        if (item != null) {
            item.setEnabled(enabled);
            setDimmed(item, !enabled);
        }
    }

    /**
     * A dimmed button looks faded but still takes taps.
     */
    public void setDimmed(View item, boolean dimmed) {
        item.setAlpha(dimmed ? DIMMED_ALPHA : 1f);
    }

    /**
     * Shows or hides the whole bar.
     */
    public void setMenuVisibility(int visibility) {
        layout.setVisibility(visibility);
    }

    public void show() {
        setMenuVisibility(View.VISIBLE);
    }

    /**
     * Every button visible, enabled and not dimmed again.
     */
    public void resetItems() {
        for (int i = 0; i < items.size(); i++) {
            View item = items.valueAt(i);
            item.setVisibility(View.VISIBLE);
            item.setEnabled(true);
            setDimmed(item, false);
        }
    }
}
