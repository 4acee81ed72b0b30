/*
 * Builds, entirely in code, a "my device" screen for OfficialLoginActivity. It is a fixed-size
 * panel with a black title bar and a body that shows the current device's manufacturer and model,
 * followed by a seven-day login-record section. No records are loaded, so that section only ever
 * shows its placeholder text. The title bar's back action and the system back key both go through
 * showAccountCenter. That method asks the host activity to switch to the account center, and does
 * nothing when the host is not an OfficialLoginActivity.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.core.util.ResourcesUtil;

/**
 * Implementing BackPressHandler lets the host activity pass back-key presses to onBackPressed
 * below.
 */
public final class OfficialMyDeviceFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // When the fragment is detached there is no Context to build with, so an empty View from
        // the inflater's context is returned instead of the screen.
        if (context == null) {
            return new View(inflater.getContext());
        }
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(panel, "bravelin_login_account_act_bg_gray");
        // The panel starts at 350 x 440 dp, centered in the root. applyAccountPanelLayout gets
        // these params before addView, so any change it makes takes effect when the panel is
        // attached.
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(dp(context, 350), dp(context, 440), Gravity.CENTER);
        OfficialUiLayout.applyAccountPanelLayout(context, panelLp);
        root.addView(panel, panelLp);

        // The title bar's back callback uses the same showAccountCenter route as the system back
        // key.
        panel.addView(OfficialUiStyle.createBlackTitleBar(context, "我的设备", v -> showAccountCenter()));
        panel.addView(buildPanel(context));
        return root;
    }

    @Override
    public boolean onBackPressed() {
        showAccountCenter();
        // Returning true tells the host that the back press was handled here.
        return true;
    }

    /**
     * Builds the body below the title bar in this order: a hint line, the current-device row, the
     * login-records heading, and a placeholder that fills whatever height is left.
     */
    private View buildPanel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(panel, "bravelin_fragment_transparent");
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView custom = new TextView(context);
        custom.setText("如发现登录设备异常，请绑定手机号或修改账号密码");
        custom.setTextColor(Color.WHITE);
        custom.setTextSize(12);
        custom.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams customLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        customLp.topMargin = dp(context, 30);
        panel.addView(custom, customLp);

        LinearLayout currentDevice = new LinearLayout(context);
        currentDevice.setOrientation(LinearLayout.HORIZONTAL);
        currentDevice.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams deviceLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40));
        deviceLp.leftMargin = dp(context, 10);
        deviceLp.rightMargin = dp(context, 10);
        deviceLp.topMargin = dp(context, 10);
        panel.addView(currentDevice, deviceLp);

        TextView current = new TextView(context);
        current.setText("当前设备 : ");
        current.setTextColor(Color.WHITE);
        current.setTypeface(Typeface.DEFAULT_BOLD);
        current.setTextSize(13);
        current.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams currentLp = new LinearLayout.LayoutParams(dp(context, 100), LinearLayout.LayoutParams.MATCH_PARENT);
        currentDevice.addView(current, currentLp);

        ImageView icon = new ImageView(context);
        int deviceIcon = ResourcesUtil.getDrawableId(context, "bravelin_device_android");
        // A drawable id of 0 is treated as "not found", and the platform's default app icon is
        // shown instead.
        icon.setImageResource(deviceIcon == 0 ? android.R.drawable.sym_def_app_icon : deviceIcon);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(context, 23), dp(context, 23));
        currentDevice.addView(icon, iconLp);

        TextView model = new TextView(context);
        // The leading space separates the text from the icon. For a manufacturer X and model Y,
        // the text reads " X Y".
        model.setText(" " + Build.MANUFACTURER + " " + Build.MODEL);
        model.setTextColor(0xffb6b6b6);
        model.setTextSize(12);
        model.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams modelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        modelLp.leftMargin = dp(context, 5);
        currentDevice.addView(model, modelLp);

        LinearLayout recordsTitle = new LinearLayout(context);
        recordsTitle.setOrientation(LinearLayout.HORIZONTAL);
        recordsTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams recordsTitleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40));
        recordsTitleLp.leftMargin = dp(context, 10);
        recordsTitleLp.rightMargin = dp(context, 10);
        recordsTitleLp.topMargin = dp(context, 10);
        panel.addView(recordsTitle, recordsTitleLp);

        TextView login = new TextView(context);
        login.setText("登录记录");
        login.setTextColor(Color.WHITE);
        login.setTypeface(Typeface.DEFAULT_BOLD);
        login.setTextSize(12);
        login.setGravity(Gravity.CENTER);
        recordsTitle.addView(login);

        TextView days = new TextView(context);
        days.setText("（7天）：");
        days.setTextColor(0xffb6b6b6);
        days.setTypeface(Typeface.DEFAULT_BOLD);
        days.setTextSize(12);
        days.setGravity(Gravity.CENTER);
        recordsTitle.addView(days);

        TextView noRecord = new TextView(context);
        noRecord.setText("暂无设备记录");
        noRecord.setTextColor(0xffb6b6b6);
        noRecord.setTextSize(12);
        noRecord.setGravity(Gravity.CENTER);
        // A height of 0 with weight 1 makes the placeholder take all vertical space left in the
        // 440 dp panel, and its centered gravity places the text in the middle of that space.
        LinearLayout.LayoutParams recordLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        panel.addView(noRecord, recordLp);

        return panel;
    }

    private void showAccountCenter() {
        // The instanceof check is also false when getActivity() is null, so a detached fragment or
        // a different host simply gets no navigation.
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showAccountCenter();
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 350 dp at density 2.75
     * gives 962.5 + 0.5 = 963.0, which becomes 963 px.
     */
    private int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
