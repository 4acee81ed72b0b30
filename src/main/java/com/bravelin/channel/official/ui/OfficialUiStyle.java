/*
 * Builds and styles the views for the official channel's account and pay screens: title bars with
 * back and close icons, input fields, a password visibility toggle and a compact code button.
 * Every drawable is looked up by name through ResourcesUtil, and an id of 0 is treated as missing,
 * so the step is skipped or falls back to another name or a platform icon. All sizes are given in
 * dp and turned into pixels by dp(). Title bars come with LinearLayout.LayoutParams already set,
 * so they are meant to be added to a LinearLayout.
 */
package com.bravelin.channel.official.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.core.util.ResourcesUtil;

final class OfficialUiStyle {

    /**
     * Tag values set on the back and close icons of createBlackTitleBarWithClose, so
     * findTitleClose can find the close icon later. They are boxed to Integer by setTag, and
     * findViewWithTag compares tags with equals.
     */
    private static final int TAG_TITLE_BACK = 14865;
    private static final int TAG_TITLE_CLOSE = 14866;

    private OfficialUiStyle() {
    }

    /**
     * Makes a small text button: orange 14sp text, 7dp side padding and no vertical padding.
     * TextView and View keep separate minimum sizes, so both setMinHeight/setMinimumHeight and
     * both width setters are zeroed. This lets the button shrink to its text.
     */
    static void styleCodeActionButton(Context activity, Button button) {
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFFFF912A);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(activity, 7), 0, dp(activity, 7), 0);

        // If the hollow background drawable is missing, the button keeps its default background.
        int bg = ResourcesUtil.getDrawableId(activity, "bravelin_btn_bg_hollow_yellow");
        if (bg != 0) {
            button.setBackgroundResource(bg);
        }
    }

    /**
     * Does nothing for a null view or an unknown drawable name, so the view keeps its current
     * background.
     */
    static void applyBackground(View view, String bgName) {
        if (view == null) {
            return;
        }
        Context activity = view.getContext();
        int bg = ResourcesUtil.getDrawableId(activity, bgName);
        if (bg != 0) {
            view.setBackgroundResource(bg);
        }
    }

    /**
     * Tries two header close names in order, then falls back to a platform icon. A valid id is
     * therefore always returned.
     */
    static int resolveHeaderCloseIconId(Context activity) {
        int headerClose = ResourcesUtil.getDrawableId(activity, "bravelin_header_close");
        if (headerClose == 0) {
            headerClose = ResourcesUtil.getDrawableId(activity, "bravelin_close");
        }
        if (headerClose == 0) {
            headerClose = android.R.drawable.ic_menu_close_clear_cancel;
        }
        return headerClose;
    }

    /**
     * Same fallback idea with one name: a missing back drawable becomes the platform previous
     * icon.
     */
    static int resolveBackIconId(Context activity) {
        int backId = ResourcesUtil.getDrawableId(activity, "bravelin_return_left_img");
        if (backId == 0) {
            backId = android.R.drawable.ic_media_previous;
        }
        return backId;
    }

    /**
     * Makes a square icon sizeDp on each side. paddingDp shrinks the image area inside that
     * square, for example 29dp with 2dp padding leaves 25dp. The layout params set here are
     * replaced whenever a caller passes its own params to addView.
     */
    static ImageView createActionIcon(
            Context activity,
            int iconId,
            int sizeDp,
            int paddingDp,
            View.OnClickListener onClick
    ) {
        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconId);
        if (paddingDp > 0) {
            int p = dp(activity, paddingDp);
            icon.setPadding(p, p, p, p);
        }
        if (onClick != null) {
            icon.setOnClickListener(onClick);
        }
        icon.setLayoutParams(new ViewGroup.LayoutParams(dp(activity, sizeDp), dp(activity, sizeDp)));
        return icon;
    }

    /**
     * No ALIGN_PARENT_START rule is needed, because a RelativeLayout child with no horizontal rule
     * already sits at the left.
     */
    static RelativeLayout.LayoutParams createLeftCenterLp(Context activity, int sizeDp, int leftMarginDp) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp(activity, sizeDp), dp(activity, sizeDp));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = dp(activity, leftMarginDp);
        return lp;
    }

    static RelativeLayout.LayoutParams createRightCenterLp(Context activity, int sizeDp, int rightMarginDp) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp(activity, sizeDp), dp(activity, sizeDp));
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = dp(activity, rightMarginDp);
        return lp;
    }

    /**
     * Gives the title bold, white, centred text. Callers make it fill the bar, so it stays centred
     * on the whole bar whatever icons sit at the sides.
     */
    static TextView createCenterTitleText(Context activity, String title, float sizeSp) {
        TextView tv = new TextView(activity);
        tv.setText(title);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(sizeSp);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    static RelativeLayout.LayoutParams createMatchTitleLp() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Uses the default sizes: 25dp back icon, 40dp bar height and 20dp left margin.
     */
    static RelativeLayout createBlackTitleBar(
            Context activity,
            String title,
            View.OnClickListener onBackClick
    ) {
        return createBlackTitleBar(activity, title, onBackClick, 25, 40, 20);
    }

    static RelativeLayout createBlackTitleBar(
            Context activity,
            String title,
            View.OnClickListener onBackClick,
            int actionSizeDp,
            int barHeightDp,
            int sideMarginDp
    ) {
        // If the black title background is missing, the bar is left with no background.
        RelativeLayout title_tv_layout = new RelativeLayout(activity);
        int title_bg = ResourcesUtil.getDrawableId(activity, "bravelin_login_account_title_bg_black");
        if (title_bg != 0) {
            title_tv_layout.setBackgroundResource(title_bg);
        }
        title_tv_layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, barHeightDp)
        ));

        int backId = resolveBackIconId(activity);

        ImageView title_img_back = createActionIcon(activity, backId, actionSizeDp, 0, onBackClick);
        RelativeLayout.LayoutParams title_img_back_param = createLeftCenterLp(activity, actionSizeDp, sideMarginDp);
        title_tv_layout.addView(title_img_back, title_img_back_param);

        // The title is added after the back icon, so it is drawn over it. Because it spans the
        // bar, the text centre does not move with the icon.
        TextView title_tv = createCenterTitleText(activity, title, 16);
        RelativeLayout.LayoutParams title_tv_param = createMatchTitleLp();
        title_tv_layout.addView(title_tv, title_tv_param);

        return title_tv_layout;
    }

    /**
     * Uses the defaults: 25dp icons, 40dp bar, 20dp side margins, no close padding, and both icons
     * visible.
     */
    static RelativeLayout createBlackTitleBarWithClose(
            Context activity,
            String title,
            View.OnClickListener onBackClick,
            View.OnClickListener onCloseClick
    ) {
        return createBlackTitleBarWithClose(activity, title, onBackClick, onCloseClick, 25, 25, 40, 20, 20, 0, true, true);
    }

    static RelativeLayout createBlackTitleBarWithClose(
            Context activity,
            String title,
            View.OnClickListener onBackClick,
            View.OnClickListener onCloseClick,
            int backSizeDp,
            int closeSizeDp,
            int barHeightDp,
            int leftMarginDp,
            int rightMarginDp,
            int closePaddingDp,
            boolean showBack,
            boolean showClose
    ) {
        RelativeLayout title_tv_layout = new RelativeLayout(activity);
        int title_bg = ResourcesUtil.getDrawableId(activity, "bravelin_login_account_title_bg_black");
        if (title_bg != 0) {
            title_tv_layout.setBackgroundResource(title_bg);
        }
        title_tv_layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, barHeightDp)
        ));

        int backId = resolveBackIconId(activity);

        int closeId = resolveHeaderCloseIconId(activity);

        ImageView title_img_back = createActionIcon(activity, backId, backSizeDp, 0, onBackClick);
        // Only this builder tags its icons, so findTitleClose works only on bars made here.
        title_img_back.setTag(TAG_TITLE_BACK);
        // A hidden icon uses GONE, not INVISIBLE, but its place is fixed by its RelativeLayout
        // rule, so the title does not move either way.
        title_img_back.setVisibility(showBack ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams title_img_back_param = createLeftCenterLp(activity, backSizeDp, leftMarginDp);
        title_tv_layout.addView(title_img_back, title_img_back_param);

        ImageView title_img_close = createActionIcon(activity, closeId, closeSizeDp, closePaddingDp, onCloseClick);
        title_img_close.setTag(TAG_TITLE_CLOSE);
        title_img_close.setVisibility(showClose ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams title_img_close_param = createRightCenterLp(activity, closeSizeDp, rightMarginDp);
        title_tv_layout.addView(title_img_close, title_img_close_param);

        TextView title_tv = createCenterTitleText(activity, title, 16);
        RelativeLayout.LayoutParams title_tv_param = createMatchTitleLp();
        title_tv_layout.addView(title_tv, title_tv_param);

        return title_tv_layout;
    }

    /**
     * Returns null when no view has the close tag, for example on bars from createBlackTitleBar or
     * createPayTitleBar. It also returns null when the tagged view is not an ImageView.
     */
    static ImageView findTitleClose(RelativeLayout title) {
        View closeView = title.findViewWithTag(TAG_TITLE_CLOSE);
        if (closeView instanceof ImageView) {
            return (ImageView) closeView;
        }
        return null;
    }

    /**
     * Returns early if the drawable name is unknown, leaving padding and drawables unchanged. Side
     * padding is set to 12dp, and top and bottom padding are kept.
     */
    static void applyInputLeftIcon(EditText editText, String iconName) {
        if (editText == null) {
            return;
        }
        Context activity = editText.getContext();
        int iconId = ResourcesUtil.getDrawableId(activity, iconName);
        if (iconId == 0) {
            return;
        }

        editText.setPadding(
                dp(activity, 12),
                editText.getPaddingTop(),
                dp(activity, 12),
                editText.getPaddingBottom()
        );
        editText.setCompoundDrawablePadding(dp(activity, 10));

        Drawable left = activity.getResources().getDrawable(iconId);
        if (left == null) {
            return;
        }
        int size = dp(activity, 18);
        left.setBounds(0, 0, size, size);
        // This replaces all compound drawables and clears any right-hand eye icon. Call this
        // before enablePasswordToggle, which keeps the left icon when it adds its own.
        editText.setCompoundDrawables(left, null, null, null);
    }

    /**
     * Sets a transparent background, so calling it after applyEditBackground removes that
     * background. Apply the edit background afterwards if both are wanted.
     */
    static void styleBasicInput(EditText editText, String hint) {
        if (editText == null) {
            return;
        }
        editText.setHint(hint);
        editText.setHintTextColor(0x99FFFFFF);
        editText.setTextColor(Color.WHITE);
        editText.setTextSize(16);
        editText.setSingleLine(true);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    static void applyEditBackground(EditText editText) {
        if (editText == null) {
            return;
        }
        int bg = ResourcesUtil.getDrawableId(editText.getContext(), "bravelin_edit_bg");
        if (bg != 0) {
            editText.setBackgroundResource(bg);
        }
    }

    /**
     * Fixes the field height at 40dp and turns the given margins into pixels. It skips everything
     * if either argument is null.
     */
    static void applyInputLayout(EditText editText, Context activity, int topDp, int leftDp, int rightDp) {
        if (editText == null || activity == null) {
            return;
        }
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 40)
        );
        editTextParams.leftMargin = dp(activity, leftDp);
        editTextParams.rightMargin = dp(activity, rightDp);
        editTextParams.topMargin = dp(activity, topDp);
        editText.setLayoutParams(editTextParams);
    }

    /**
     * Replaces any earlier input type with masked text. It then adds the closed-eye icon on the
     * right, keeping any left icon.
     */
    static void enablePasswordToggle(EditText editText) {
        if (editText == null) {
            return;
        }
        Context activity = editText.getContext();

        // 密码输入通用开关：点击右侧眼睛图标切换明文/密文
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        applyPasswordRightIcon(editText, false);

        // Only ACTION_UP is checked. Returning false lets the EditText handle the touch normally,
        // such as focusing or moving the cursor.
        editText.setOnTouchListener((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            // Index 2 is the right drawable. If the eye drawable was missing, none was set here
            // and the toggle never fires.
            Drawable right = editText.getCompoundDrawables()[2];
            if (null == right) {
                return false;
            }
            // rightStart is the left edge of the eye icon, and 8dp of slack is allowed before it.
            // Example at density 3: width 600, right padding 36 and icon 54 give rightStart 510,
            // so taps at x ≥ 486 toggle.
            int rightStart = editText.getWidth() - editText.getPaddingRight() - right.getBounds().width();
            if (event.getX() < rightStart - dp(activity, 8)) {
                return false;
            } else {
                // hidden is true while the text is masked. The field then switches to a visible
                // password, and the open-eye icon is shown.
                boolean hidden = (editText.getInputType() & InputType.TYPE_MASK_VARIATION)
                        == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | (hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // After the input type changes, this puts the cursor after the last character.
                editText.setSelection(editText.getText().length());
                applyPasswordRightIcon(editText, hidden);
                // Consuming the event keeps the tap on the icon from going to the EditText's own
                // touch handling.
                return true;
            }
        });
    }

    /**
     * showPlainText picks the open-eye icon when the text is visible and the closed-eye icon when
     * it is masked. If the name is unknown, the drawables are left as they are.
     */
    private static void applyPasswordRightIcon(EditText editText, boolean showPlainText) {
        Context activity = editText.getContext();
        int rightId = ResourcesUtil.getDrawableId(
                activity,
                showPlainText ? "bravelin_eye_img" : "bravelin_eye_close"
        );
        if (rightId == 0) {
            return;
        }

        Drawable left = editText.getCompoundDrawables()[0];
        Drawable right = activity.getResources().getDrawable(rightId);
        if (null == right) {
            return;
        }
        int size = dp(activity, 18);
        right.setBounds(0, 0, size, size);
        // The existing left icon is re-sized to 18dp and set again, so it stays next to the new
        // right icon.
        if (null != left) {
            left.setBounds(0, 0, size, size);
        }
        editText.setCompoundDrawables(left, null, right, null);
    }

    static RelativeLayout createPayTitleBar(
            Context activity,
            String title,
            View.OnClickListener onBackClick,
            View.OnClickListener onCloseClick
    ) {
        RelativeLayout title_tv_layout = new RelativeLayout(activity);
        int title_bg = ResourcesUtil.getDrawableId(activity, "bravelin_pay_titlebar_bg");
        if (title_bg != 0) {
            title_tv_layout.setBackgroundResource(title_bg);
        }
        // The bar's own 14dp side padding places the icons, which is why they get zero margins
        // below.
        title_tv_layout.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        title_tv_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 40)));

        int backId = resolveBackIconId(activity);
        ImageView title_img_back = createActionIcon(activity, backId, 25, 0, onBackClick);
        RelativeLayout.LayoutParams backParam = createLeftCenterLp(activity, 25, 0);
        title_tv_layout.addView(title_img_back, backParam);

        TextView title_tv = createCenterTitleText(activity, title, 16);
        // The title wraps its text and is centred, not stretched. The close icon is added after it
        // and is drawn over it if the text is long.
        RelativeLayout.LayoutParams title_tv_param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(activity, 40)
        );
        title_tv_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        title_tv_param.addRule(RelativeLayout.CENTER_VERTICAL);
        title_tv_layout.addView(title_tv, title_tv_param);

        int closeId = resolveHeaderCloseIconId(activity);

        ImageView title_img_close = createActionIcon(activity, closeId, 25, 0, onCloseClick);
        RelativeLayout.LayoutParams closeParam = createRightCenterLp(activity, 25, 0);
        title_tv_layout.addView(title_img_close, closeParam);

        return title_tv_layout;
    }

    /**
     * Builds the bar on a FrameLayout. The title is added first, so both 29dp icons, placed 20dp
     * in from each side, are drawn over it.
     */
    static FrameLayout createFuseTitleBar(
            Context activity,
            String title,
            View.OnClickListener onBackClick,
            View.OnClickListener onCloseClick,
            int barHeightDp
    ) {
        FrameLayout title_tv_layout = new FrameLayout(activity);
        int title_bg = ResourcesUtil.getDrawableId(activity, "bravelin_fuse_login_account_title_bg_black");
        if (title_bg != 0) {
            title_tv_layout.setBackgroundResource(title_bg);
        }
        title_tv_layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, barHeightDp)
        ));

        TextView title_tv = createCenterTitleText(activity, title, 16);
        FrameLayout.LayoutParams title_tv_param = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        title_tv_layout.addView(title_tv, title_tv_param);

        // First tries a fuse-specific back icon, then the usual back-icon fallbacks. The close
        // icon below follows the same pattern.
        int backId = ResourcesUtil.getDrawableId(activity, "bravelin_fuse_common_icon_back");
        if (backId == 0) {
            backId = resolveBackIconId(activity);
        }
        ImageView title_img_back = createActionIcon(activity, backId, 29, 2, onBackClick);
        FrameLayout.LayoutParams backParam = new FrameLayout.LayoutParams(dp(activity, 29), dp(activity, 29));
        backParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        backParam.leftMargin = dp(activity, 20);
        title_tv_layout.addView(title_img_back, backParam);

        int closeId = ResourcesUtil.getDrawableId(activity, "bravelin_fuse_header_close");
        if (closeId == 0) {
            closeId = resolveHeaderCloseIconId(activity);
        }
        ImageView title_img_close = createActionIcon(activity, closeId, 29, 2, onCloseClick);
        FrameLayout.LayoutParams closeParam = new FrameLayout.LayoutParams(dp(activity, 29), dp(activity, 29));
        closeParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        closeParam.rightMargin = dp(activity, 20);
        title_tv_layout.addView(title_img_close, closeParam);

        return title_tv_layout;
    }

    /**
     * Turns dp into pixels by rounding to the nearest pixel. For example, 25dp at density 2.75
     * gives 68.75 + 0.5, which truncates to 69.
     */
    private static int dp(Context activity, int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
