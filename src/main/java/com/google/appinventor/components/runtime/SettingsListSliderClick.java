package com.google.appinventor.components.runtime;

import android.content.DialogInterface;
import android.widget.SeekBar;

/**
 * Dialog button listener that holds one edit dialog's key, range, step and seek bar, and passes
 * them, with the clicked dialog and button index, to SettingsList.onEditDialogClick.
 */
public final class SettingsListSliderClick implements DialogInterface.OnClickListener {
    public final SettingsList settingsList;
    public final String key;
    public final double max;
    public final double min;
    public final SeekBar slider;
    public final double step;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Only dialog and which come from the click; everything else was fixed when the listener
        // was built.
        this.settingsList.onEditDialogClick(this.key, this.max, this.min, this.slider, this.step, dialog, which);
    }

    /**
     * Takes max before min, the same order onEditDialogClick uses; swapping the two arguments
     * silently inverts the range.
     */
    public SettingsListSliderClick(SettingsList settingsList, String key, double max, double min, SeekBar slider, double step) {
        this.settingsList = settingsList;
        this.key = key;
        this.max = max;
        this.min = min;
        this.slider = slider;
        this.step = step;
    }
}
