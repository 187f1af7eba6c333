package com.google.appinventor.components.runtime;

import android.content.DialogInterface;
import android.widget.SeekBar;

/**
 * Dialog button listener that holds one edit dialog's text, three numbers and seek bar, and passes
 * them, with the clicked dialog and button index, to SettingsList.onEditDialogClick.
 */
public final class SettingsListSliderClick implements DialogInterface.OnClickListener {
    public final SettingsList settingsList;
    public final String text;
    public final double firstValue;
    public final double secondValue;
    public final SeekBar seekBar;
    public final double thirdValue;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.settingsList.onEditDialogClick(this.text, this.firstValue, this.secondValue, this.seekBar, this.thirdValue, dialogInterface, i);
    }

    public SettingsListSliderClick(SettingsList settingsList, String str, double d, double d2, SeekBar seekBar, double d3) {
        this.settingsList = settingsList;
        this.text = str;
        this.firstValue = d;
        this.secondValue = d2;
        this.seekBar = seekBar;
        this.thirdValue = d3;
    }
}
