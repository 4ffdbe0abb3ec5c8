package com.selbevia.bazarkg.helpers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats the typed digits by a country mask such as "### ### ###": each '#' takes one digit, the
 * other characters of the mask are put in between. Digits beyond the mask are dropped. A mask
 * without '#' leaves the text as typed.
 */
public class PhoneTextFormatter implements TextWatcher {

    private final EditText editText;
    private final String mask;
    private boolean isFormatting = false;

    public PhoneTextFormatter(EditText editText, String mask) {
        this.editText = editText;
        this.mask = mask == null ? "" : mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isFormatting || mask.indexOf('#') < 0) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        int digitIndex = 0;
        for (int i = 0; i < mask.length() && digitIndex < digits.length(); i++) {
            char c = mask.charAt(i);
            if (c == '#') {
                formatted.append(digits.charAt(digitIndex++));
            } else {
                formatted.append(c);
            }
        }
        if (!formatted.toString().equals(s.toString())) {
            isFormatting = true;
            s.replace(0, s.length(), formatted);
            isFormatting = false;
            editText.setSelection(s.length());
        }
    }
}
