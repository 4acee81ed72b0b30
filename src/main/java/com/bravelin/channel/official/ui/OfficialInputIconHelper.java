/*
 * Adds a clear button to the right of an EditText. The icon is looked up by drawable name and
 * sized to 16dp. A TextWatcher shows it only while the field has text. A touch listener clears the
 * text when a finger lifts on the icon or within 8dp to its left.
 */
package com.bravelin.channel.official.ui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

import com.bravelin.core.util.ResourcesUtil;

/**
 * 输入框右侧清空图标辅助类。
 * <p>
 * 输入框无内容时不显示清空图标，
 * 输入后立即展示清空图标，点击后清空输入内容。
 * </p>
 */
final class OfficialInputIconHelper {
    private OfficialInputIconHelper() {
    }

    /**
     * 给输入框启用“输入后显示、点击清空”的右侧 icon 交互。
     *
     * @param editText       输入框
     * @param clearIconName  清空按钮 drawable 名
     */
    static void enableClearOnRight(final EditText editText, final String clearIconName) {
        if (editText == null) {
            return;
        }
        // A null or blank name falls back to bravelin_clear_img.
        String iconName = (clearIconName == null || clearIconName.trim().isEmpty())
                ? "bravelin_clear_img"
                : clearIconName;
        // A zero id means the drawable was not found, and no watcher or touch listener is
        // installed.
        int iconId = ResourcesUtil.getDrawableId(editText.getContext(), iconName);
        if (iconId == 0) {
            return;
        }
        Drawable clearIcon = editText.getContext().getResources().getDrawable(iconId);
        if (clearIcon == null) {
            return;
        }
        int size = dp(editText, 16);
        // setCompoundDrawables draws nothing without bounds, so they are set once here.
        clearIcon.setBounds(0, 0, size, size);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = s != null && s.length() > 0;
                applyRightDrawable(editText, clearIcon, hasText);
            }
        };
        editText.addTextChangedListener(watcher);
        // The watcher fires only on later edits, so text already present gets its icon here.
        applyRightDrawable(editText, clearIcon, editText.getText() != null && editText.getText().length() > 0);

        // setOnTouchListener replaces any touch listener set earlier on this field.
        editText.setOnTouchListener((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            // Index 2 is the right slot in left, top, right, bottom order. It is null while the
            // field is empty, so taps then pass through.
            Drawable right = editText.getCompoundDrawables()[2];
            if (right == null) {
                return false;
            }
            // Example: width 300, paddingRight 20, icon 48 (16dp at density 3) gives clickStart
            // 232. The 8dp slop is 24, so an ACTION_UP at x ≥ 208 clears the field.
            int clickStart = editText.getWidth() - editText.getPaddingRight() - right.getBounds().width();
            if (event.getX() < clickStart - dp(editText, 8)) {
                return false;
            }
            editText.setText("");
            // Returning true consumes this ACTION_UP, so the EditText does not also handle the
            // tap.
            return true;
        });
    }

    private static void applyRightDrawable(EditText editText, Drawable clearIcon, boolean show) {
        Drawable[] drawables = editText.getCompoundDrawables();
        // The left drawable is kept, while the top and bottom slots are always cleared.
        editText.setCompoundDrawables(drawables[0], null, show ? clearIcon : null, null);
    }

    private static int dp(EditText editText, int value) {
        float density = editText.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds half up: 16dp at density 1.33 is 21.28, plus 0.5 is
        // 21.78, giving 21px.
        return (int) (value * density + 0.5f);
    }
}
