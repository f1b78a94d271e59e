/*
 * Small Android view helpers: layering two optionally tinted drawables, reading a float theme
 * attribute, computing a color's relative luminance, showing the soft keyboard and applying the
 * app theme. The methods are independent; the only state is a static one-element buffer used by
 * resolveFloatAttr.
 */
package com.manager.smart.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.TintTypedArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.smart.file.manager.commander.R;

public class ViewUtils {
    /**
     * Reused by every resolveFloatAttr call as the single-attribute array passed to
     * obtainStyledAttributes.
     */
    private static final int[] tempValues = new int[1];

    /**
     * Builds a two-layer drawable from drawable res ids, each layer tinted when a tint res id is given
     */
    public static Drawable buildTintedLayers(Context context, int first, int second, int firstTint, int secondTint) {
        // mutate gives this drawable its own state, so tinting does not change other uses of the
        // same resource.
        Drawable firstDrawable = android.support.v4.graphics.drawable.DrawableCompat
                .wrap(android.support.v4.content.ContextCompat.getDrawable(context, first)).mutate();
        // A tint id of 0 leaves the drawable untinted.
        if (firstTint != 0) {
            android.support.v4.graphics.drawable.DrawableCompat.setTint(firstDrawable, android.support.v4.content.ContextCompat.getColor(context, firstTint));
        }
        Drawable secondDrawable = android.support.v4.graphics.drawable.DrawableCompat
                .wrap(android.support.v4.content.ContextCompat.getDrawable(context, second)).mutate();
        if (secondTint != 0) {
            android.support.v4.graphics.drawable.DrawableCompat.setTint(secondDrawable, android.support.v4.content.ContextCompat.getColor(context, secondTint));
        }
        // The first drawable is drawn beneath the second.
        return new LayerDrawable(new Drawable[]{firstDrawable, secondDrawable});
    }


    public static float resolveFloatAttr(Context context, int attr, float def) {
        tempValues[0] = attr;
        TintTypedArray ta = null;
        try {
            // With no AttributeSet the value comes from the context's theme; def is returned when
            // the attribute is unset.
            ta = TintTypedArray.obtainStyledAttributes(context, null, tempValues);
            return ta.getFloat(0, def);
        } finally {
            if (ta != null) {
                // Recycled in finally so the array is returned even if reading throws.
                ta.recycle();
            }
        }
    }

    /**
     * Relative luminance of an sRGB color
     *
     * @param color color
     * @return luminance of the color
     */
    public static float relativeLuminance(int color) {
        final double rsrgb = Color.red(color) / 255.0;
        final double gsrgb = Color.green(color) / 255.0;
        final double bsrgb = Color.blue(color) / 255.0;

        // Each channel is linearised: values below 0.03928 scale by 1/12.92, others follow a 2.4
        // power curve; e.g. channel 128 gives 0.502, which becomes about 0.216.
        double r = rsrgb < 0.03928 ? rsrgb / 12.92 : Math.pow((rsrgb + 0.055) / 1.055, 2.4);
        double g = gsrgb < 0.03928 ? gsrgb / 12.92 : Math.pow((gsrgb + 0.055) / 1.055, 2.4);
        double b = bsrgb < 0.03928 ? bsrgb / 12.92 : Math.pow((bsrgb + 0.055) / 1.055, 2.4);

        // Weights favour green; white gives 1.0, black 0 and pure red 0.2126.
        return (float) (0.2126 * r + 0.7152 * g + 0.0722 * b);
    }

    /**
     * 소프트웨어키보드 show..
     *
     * @param c
     * @param view
     */
    public static void showSoftKeyboard(Context c, View view) {
        try {
            // A missing service or view ends in a swallowed NullPointerException, so the call then
            // does nothing.
            InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(view, 0);
            mgr.showSoftInputFromInputMethod(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }catch (NullPointerException ex){

        }
    }
    
    /**
     * set app theme
     *
     * @param activity
     */
    public static void applyAppTheme(AppCompatActivity activity) {
        // A null activity is ignored.
        if (activity != null) {
            // Day/night mode is applied before the style; passing true lets the style override
            // attributes already set on the theme.
            activity.getDelegate().applyDayNight();
            activity.getTheme().applyStyle(R.style.filemanager_AppTheme, true);
        }
    }
}
