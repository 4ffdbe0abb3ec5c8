package com.selbevia.bazarkg.helpers;

import android.app.Dialog;
import android.content.Context;

import com.selbevia.bazarkg.R;

/**
 * A spinner shown while a request runs. It can't be cancelled by the user, so a screen stays
 * blocked until its request calls hide().
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.custom_progress_dialog);
        setCancelable(false);
    }
}
