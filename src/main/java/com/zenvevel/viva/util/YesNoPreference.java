package com.zenvevel.viva.util;

import android.content.Context;
import android.preference.DialogPreference;

import com.zenvevel.viva.R;

/**
 * A preference that asks a question in a Yes/No dialog. Closing the dialog hands the answer to
 * the change listener as a Boolean: true for Yes, false otherwise.
 */
public class YesNoPreference extends DialogPreference {

	public YesNoPreference(Context context) {
		super(context, null);
		setPositiveButtonText(R.string.Yes);
		setNegativeButtonText(R.string.No);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		callChangeListener(positiveResult);
	}
}
