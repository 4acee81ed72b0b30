/*
 * Builds an account-management panel with two rows, phone number and change password, driven by
 * the phone bound in OfficialSession. The phone row shows a masked number or a bind prompt. Taps
 * re-read the session, opening bind-phone when no phone is bound and the bind-action screen
 * otherwise. Changing the password needs a bound phone; without one a confirm dialog offers
 * binding first. The title bar and the back key both return to the account centre, and each
 * navigation step only acts when the host is an OfficialLoginActivity.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.core.util.ResourcesUtil;

public final class OfficialAccountManagerFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = getActivity();
        // getActivity() is null when detached, so an empty placeholder view is returned rather
        // than null.
        if (context == null) {
            return new View(inflater.getContext());
        }
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(panel, "bravelin_login_account_act_bg_gray");
        // Starts as a fixed 350 by 440 dp centred panel; applyAccountPanelLayout runs before
        // addView, so anything it sets on panelLp is in place when the panel is attached.
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                dp(context, 350),
                dp(context, 440),
                Gravity.CENTER);
        OfficialUiLayout.applyAccountPanelLayout(context, panelLp);
        root.addView(panel, panelLp);

        panel.addView(OfficialUiStyle.createBlackTitleBar(
                context,
                "账号管理",
                v -> showAccountCenter(),
                29,
                40,
                20
        ));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(context, 20), 0, dp(context, 20), 0);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(context, 10);
        panel.addView(body, bodyLp);

        // The phone is read once while the view is built, so the row label does not refresh if the
        // binding changes while this view stays open; the click handlers below read it again.
        String phone = OfficialSession.get().getBoundPhone();
        String right = TextUtils.isEmpty(phone) ? "请绑定手机号" : maskPhone(phone);
        body.addView(buildItem(context, "手机号", right, v -> {
            // Re-reads the session at tap time, so the choice reflects the current binding even if
            // the label is stale.
            if (TextUtils.isEmpty(OfficialSession.get().getBoundPhone())) {
                showBindPhone();
            } else {
                showBindAction();
            }
        }));
        body.addView(buildDivider(context));
        // A null right text hides the right-hand label, leaving only the caption and the arrow.
        body.addView(buildItem(context, "修改密码", null, v -> {
            if (TextUtils.isEmpty(OfficialSession.get().getBoundPhone())) {
                // 未绑定手机号时先提示绑定
                OfficialTipsDialogHelper.showConfirm(
                        context,
                        null,
                        "请先绑定手机号，再进行修改密码。",
                        "以后再说",
                        "立即绑定",
                        this::showBindPhone
                );
            } else {
                showModifyPasswordVerify();
            }
        }));

        return root;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so the activity treats the back press as handled and does not apply its own
        // back handling.
        showAccountCenter();
        return true;
    }

    private View buildDivider(Context context) {
        View line = new View(context);
        line.setBackgroundColor(0x33FFFFFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1);
        line.setLayoutParams(lp);
        return line;
    }

    /**
     * The whole 40dp row is the click target, so taps on the caption, the value or the arrow all
     * run the same listener.
     */
    private View buildItem(Context context, String leftText, String rightText, View.OnClickListener listener) {
        RelativeLayout row = new RelativeLayout(context);
        row.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams rowLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 40));
        row.setLayoutParams(rowLp);
        row.setOnClickListener(listener);

        TextView left = new TextView(context);
        left.setText(leftText);
        left.setTextColor(0xFFFFFFFF);
        left.setTextSize(12);
        RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        leftLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        leftLp.addRule(RelativeLayout.CENTER_VERTICAL);
        row.addView(left, leftLp);

        TextView right = new TextView(context);
        // 右侧内容为空时隐藏
        right.setText(rightText == null ? "" : rightText);
        right.setTextColor(0xFFFFFFFF);
        right.setTextSize(12);
        // Hidden when rightText is null or empty.
        right.setVisibility(TextUtils.isEmpty(rightText) ? View.GONE : View.VISIBLE);
        RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rightLp.addRule(RelativeLayout.CENTER_VERTICAL);
        rightLp.rightMargin = dp(context, 22);
        row.addView(right, rightLp);

        ImageView arrow = new ImageView(context);
        int arrowDrawable = ResourcesUtil.getDrawableId(context, "bravelin_right_arrow");
        if (arrowDrawable != 0) {
            arrow.setImageResource(arrowDrawable);
        } else {
            // Falls back to a platform icon when the named drawable does not exist, so the row
            // always shows an arrow.
            arrow.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_media_next));
        }
        // A generated id lets the value label be anchored to the left of the arrow with a relative
        // rule.
        int arrowId = View.generateViewId();
        arrow.setId(arrowId);
        RelativeLayout.LayoutParams arrowLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        arrowLp.addRule(RelativeLayout.CENTER_VERTICAL);
        row.addView(arrow, arrowLp);
        // 右侧内容放在箭头左边
        rightLp.addRule(RelativeLayout.LEFT_OF, arrowId);
        // Re-applies rightLp after the LEFT_OF rule is added, so the label's layout is requested
        // again with that rule in place.
        right.setLayoutParams(rightLp);

        return row;
    }

    private void showAccountCenter() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showAccountCenter();
        }
    }

    private void showBindPhone() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showBindPhone();
        }
    }

    private void showBindAction() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showBindAction();
        }
    }

    private void showModifyPasswordVerify() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showModifyPasswordVerify();
        }
    }

    /**
     * Null gives "" and numbers shorter than 7 characters are returned as they are; otherwise the
     * first 3 and last 4 characters are kept, so "12345678901" becomes "123****8901".
     */
    private String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * Same dp-to-pixel rounding as in the login screen; at density 2.0, 22dp gives 44.5, which is
     * truncated to 44.
     */
    private int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
