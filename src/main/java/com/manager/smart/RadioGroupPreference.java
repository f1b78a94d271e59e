package com.manager.smart;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.smart.file.manager.commander.R;

/**
 * A preference row that is a RadioGroup (its layout holds the group and its buttons). It keeps
 * no value itself: the owner is told when the group is bound and reads and writes the choice.
 */
public class RadioGroupPreference extends Preference {

    public interface OnBindListener {
        void onBindRadioGroup();
    }

    private RadioGroup radioGroup;
    private OnBindListener onBindListener;

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioGroupPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBindListener(OnBindListener listener) {
        this.onBindListener = listener;
    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row itself is not a button; only the radio buttons take taps.
        holder.itemView.setClickable(false);
        radioGroup = (RadioGroup) holder.findViewById(R.id.view_type_group);
        if (onBindListener != null) {
            onBindListener.onBindRadioGroup();
        }
    }
}
