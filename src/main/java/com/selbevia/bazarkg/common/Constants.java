package com.selbevia.bazarkg.common;

import android.Manifest;

public class Constants {

    // Language codes the app keeps in the "locale" preference.
    public static final String[] APP_LANGUAGES = {"kg", "ru", "en"};

    // Dictionary field types whose value is typed in (1 one-line text, 2 long text, 6 number);
    // the other types store the id of a chosen value.
    public static final int[] INPUT_FIELDS_ARRAY = {1, 2, 6};

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Android 13 (API 33) replaced the storage permissions with per-media ones.
    public static final String[] STORAGE_PERMISSIONS_33 = {
            Manifest.permission.READ_MEDIA_IMAGES
    };
}
