/*
 * Shows a phone panel with two actions: change the bound number, or unbind it after a confirmation
 * dialog. A return scene kept in the fragment arguments, "account_manager" when absent, is passed
 * to the next screens. The same scene decides where the title bar and back press go:
 * "account_center" opens the account center and any other value opens the account manager.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public final class OfficialSelectBindActionFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    /**
     * The argument key under which newInstance stores the return scene and getReturnScene reads
     * it.
     */
    private static final String ARG_RETURN_SCENE = "arg_return_scene";

    /**
     * A null scene is stored as "account_manager". An empty one is stored as given, but
     * getReturnScene also maps it to the default.
     */
    public static OfficialSelectBindActionFragment newInstance(String returnScene) {
        OfficialSelectBindActionFragment fragment = new OfficialSelectBindActionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RETURN_SCENE, returnScene == null ? "account_manager" : returnScene);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        // With no attached activity an empty view is returned in place of the panel.
        if (context == null) return new View(inflater.getContext());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(panel, "bravelin_login_account_act_bg_gray");
        // Starts at a fixed 350 by 440 dp, which the layout helper may then change before the
        // panel is added.
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(dp(context, 350), dp(context, 440));
        panelLp.gravity = Gravity.CENTER;
        OfficialUiLayout.applyAccountPanelLayout(context, panelLp);
        root.addView(panel, panelLp);

        panel.addView(
                OfficialUiStyle.createBlackTitleBar(panel.getContext(), "手机号", v -> showReturnScene())
        );

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(context, 20), dp(context, 30), dp(context, 20), dp(context, 20));
        panel.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        Button change = new Button(context);
        change.setText("更换手机号");
        change.setAllCaps(false);
        change.setTextColor(Color.WHITE);
        OfficialUiStyle.applyBackground(change, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams changeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 40)
        );
        changeLp.bottomMargin = dp(context, 16);
        body.addView(change, changeLp);

        // Opens phone binding with the same return scene, so that screen can come back to the same
        // place.
        change.setOnClickListener(v -> showBindingPhone());

        Button unbind = new Button(context);
        unbind.setText("解绑手机号");
        unbind.setAllCaps(false);
        unbind.setTextColor(Color.WHITE);
        OfficialUiStyle.applyBackground(unbind, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams unbindLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 40)
        );
        body.addView(unbind, unbindLp);

        // showUnbindVerify is passed to the confirmation dialog as its action, so the click only
        // opens the dialog and verification starts from there.
        unbind.setOnClickListener(v -> OfficialTipsDialogHelper.showConfirm(
                context,
                null,
                "解绑后将无法修改密码和使用手机号登录，确认解绑？",
                "取消",
                "确认",
                this::showUnbindVerify
        ));

        return root;
    }

    @Override
    public boolean onBackPressed() {
        showReturnScene();
        return true;
    }

    private void showBindingPhone() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showBindingPhone(getReturnScene());
        }
    }

    private void showUnbindVerify() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showUnbindVerify(getReturnScene());
        }
    }

    /**
     * Missing arguments, a missing key and an empty value all give "account_manager".
     */
    private String getReturnScene() {
        Bundle args = getArguments();
        if (args == null) return "account_manager";
        String scene = args.getString(ARG_RETURN_SCENE);
        return TextUtils.isEmpty(scene) ? "account_manager" : scene;
    }


    /**
     * Does nothing unless the host is OfficialLoginActivity. Only "account_center" leads to the
     * account center; every other scene, including the default, leads to the account manager.
     */
    private void showReturnScene() {
        if (!(getActivity() instanceof OfficialLoginActivity)) return;
        OfficialLoginActivity act = (OfficialLoginActivity) getActivity();
        if ("account_center".equals(getReturnScene())) {
            act.showAccountCenter();
            return;
        }
        act.showAccountManager();
    }

    private int dp(Context context, int value) {
        // Converts dp to pixels rounded to the nearest pixel, so 350dp at density 1.5 gives 525px.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
