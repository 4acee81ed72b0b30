package com.bravelin.channel.official.ui;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

/**
 * Input limits of the login screens' fields. Only filters and, for number-like fields, the input
 * type are set: the password toggle and the clear icon set their own type and touch handling.
 */
final class OfficialInputLimitHelper {

    private static final int ACCOUNT_MAX = 20;
    private static final int PASSWORD_MAX = 20;
    private static final int PHONE_LENGTH = 11;
    private static final int REAL_NAME_MAX = 20;
    private static final int ID_CARD_LENGTH = 18;

    private OfficialInputLimitHelper() {
    }

    /** Letters, digits and symbols, no spaces or Chinese characters. */
    static void applyAccount(EditText et) {
        et.setFilters(new InputFilter[]{keepOnly("[!-~]"), new InputFilter.LengthFilter(ACCOUNT_MAX)});
    }

    /** 5-20 characters without spaces or Chinese characters; the screens check the minimum. */
    static void applyPassword(EditText et) {
        et.setFilters(new InputFilter[]{keepOnly("[!-~]"), new InputFilter.LengthFilter(PASSWORD_MAX)});
    }

    static void applyPhone(EditText et) {
        et.setInputType(InputType.TYPE_CLASS_PHONE);
        et.setFilters(new InputFilter[]{keepOnly("[0-9]"), new InputFilter.LengthFilter(PHONE_LENGTH)});
    }

    static void applySmsCode(EditText et, int maxLen) {
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setFilters(new InputFilter[]{keepOnly("[0-9]"), new InputFilter.LengthFilter(maxLen)});
    }

    static void applyRealName(EditText et) {
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(REAL_NAME_MAX)});
    }

    /** 18 characters: digits, with X as the check character. */
    static void applyIdCard(EditText et) {
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        et.setFilters(new InputFilter[]{keepOnly("[0-9Xx]"), new InputFilter.LengthFilter(ID_CARD_LENGTH)});
    }

    /** Drops every typed or pasted character that does not match the one-character pattern. */
    private static InputFilter keepOnly(String charPattern) {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            boolean changed = false;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (String.valueOf(c).matches(charPattern)) {
                    kept.append(c);
                } else {
                    changed = true;
                }
            }
            return changed ? kept : null;
        };
    }
}
