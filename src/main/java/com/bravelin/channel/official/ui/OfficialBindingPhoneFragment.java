/*
 * First step of changing the phone number: builds a centered card with one phone field and a "下一步"
 * button. When the entry is 11 characters, it hands the phone and the return scene to the host
 * activity's verify screen. The title bar and the hardware back key both go to the activity's
 * bind-action screen, again passing the return scene so later steps know where to finish. All
 * navigation happens only when the host is OfficialLoginActivity.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 更换手机第一步：输入手机号并选择“下一步”。
 */
public final class OfficialBindingPhoneFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    /**
     * Bundle key for the scene that later steps return to; read by getReturnScene.
     */
    private static final String ARG_RETURN_SCENE = "arg_return_scene";

    /**
     * A null returnScene is stored as "account_manager", matching the getReturnScene fallback.
     */
    public static OfficialBindingPhoneFragment newInstance(String returnScene) {
        OfficialBindingPhoneFragment fragment = new OfficialBindingPhoneFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RETURN_SCENE, returnScene == null ? "account_manager" : returnScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no attached activity there is no context for the card, so an empty view is
        // returned.
        Context context = getActivity();
        if (context == null) {
            return new View(inflater.getContext());
        }

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(card, "bravelin_login_account_act_bg_gray");
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                dp(context, 350), dp(context, 440), Gravity.CENTER);
        OfficialUiLayout.applyAccountPanelLayout(context, cardLp);
        root.addView(card, cardLp);

        card.addView(OfficialUiStyle.createBlackTitleBar(
                context,
                "更改手机号",
                v -> showBindAction()
        ));

        EditText etPhone = buildInput(context, "请输入您的手机号", "bravelin_phone_img", 14);
        // Phone-class input type makes the keyboard a phone keypad.
        etPhone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        OfficialInputLimitHelper.applyPhone(etPhone);
        OfficialInputIconHelper.enableClearOnRight(etPhone, "bravelin_clear_img");
        card.addView(etPhone);

        Button next = new Button(context);
        next.setText("下一步");
        next.setAllCaps(false);
        next.setTextColor(Color.WHITE);
        OfficialUiStyle.applyBackground(next, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40));
        // 50 dp side margins line the button up with the input, which buildInput also gives 50 dp
        // sides.
        nextLp.leftMargin = dp(context, 50);
        nextLp.rightMargin = dp(context, 50);
        nextLp.topMargin = dp(context, 16);
        nextLp.bottomMargin = dp(context, 14);
        card.addView(next, nextLp);

        // Only the trimmed length is validated; no SMS request is made here, and the phone is
        // passed on unchanged to the verify step.
        next.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            if (phone.length() != 11) {
                Toast.makeText(context, "限11位手机号", Toast.LENGTH_LONG).show();
                return;
            }
            showChangePhoneVerify(phone);
        });

        return root;
    }

    /**
     * Goes back to the bind-action screen and returns true, reporting the back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        showBindAction();
        return true;
    }

    private EditText buildInput(Context context, String hint, String icon, int topDp) {
        EditText et = new EditText(context);
        OfficialUiStyle.styleBasicInput(et, hint);
        OfficialUiStyle.applyEditBackground(et);
        OfficialUiStyle.applyInputLeftIcon(et, icon);
        OfficialUiStyle.applyInputLayout(et, context, topDp, 50, 50);
        return et;
    }

    /**
     * Passes the return scene along so the bind-action screen keeps the same final destination.
     */
    private void showBindAction() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showBindAction(getReturnScene());
        }
    }

    private void showChangePhoneVerify(String phone) {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showChangePhoneVerify(phone, getReturnScene());
        }
    }

    /**
     * Falls back to "account_manager" when arguments are missing or the value is empty.
     */
    private String getReturnScene() {
        Bundle args = getArguments();
        if (args == null) return "account_manager";
        String scene = args.getString(ARG_RETURN_SCENE);
        return TextUtils.isEmpty(scene) ? "account_manager" : scene;
    }

    /**
     * Rounds to the nearest pixel, e.g. 40 dp at density 1.5 gives exactly 60.
     */
    private int dp(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
