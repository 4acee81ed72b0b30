/*
 * Shows the mandatory real-name registration panel, which takes a name and an ID-card number and
 * submits them through OfficialSdk.realName. The user id, token and source passed to newInstance
 * are kept in the fragment arguments. Login success is dispatched with them only after
 * verification succeeds. Each step is reported three ways: to OfficialRunLogCollector, as an
 * OfficialRealNameEvent on SecureEventBus ("shown", "fail" or "success"), and to a diagnostic log
 * tag. SDK callbacks are posted to the main thread. There, a success updates OfficialSession and
 * ends the flow, and a failure leaves the panel open for another try. The back key is swallowed,
 * so the user cannot leave the panel that way.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.core.OfficialUiOrientation;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.channel.official.model.OfficialRealNameEvent;
import com.bravelin.core.event.SecureEventBus;

public final class OfficialRealNameFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    /**
     * Bundle keys for the values stored by newInstance and read back through getArg.
     */
    private static final String ARG_USER_ID = "arg_user_id";
    private static final String ARG_TOKEN = "arg_token";
    private static final String ARG_SOURCE = "arg_source";
    private static final String REALNAME_DIAG_TAG = "sfgame-realname";
    /**
     * Moves SDK callbacks onto the main thread before they touch dialogs, toasts, the session or
     * the activity.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null inputs are stored as "", so every stored argument is a non-null string. Keeping them in
     * the arguments Bundle, not in fields, lets them survive fragment re-creation.
     */
    public static OfficialRealNameFragment newInstance(String userId, String token, String source) {
        OfficialRealNameFragment fragment = new OfficialRealNameFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_USER_ID, userId == null ? "" : userId);
        bundle.putString(ARG_TOKEN, token == null ? "" : token);
        bundle.putString(ARG_SOURCE, source == null ? "" : source);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getActivity();
        if (context == null) {
            return new View(inflater.getContext());
        }
        // Only whether the user id and token are empty is logged, never their values.
        Log.e(REALNAME_DIAG_TAG,
                "onCreateView: userIdEmpty=" + TextUtils.isEmpty(getArg(ARG_USER_ID))
                        + ", tokenEmpty=" + TextUtils.isEmpty(getArg(ARG_TOKEN)));

        OfficialRunLogCollector.get().reportSdk("realname", "show_realname_view", 1, "");
        // The "shown" event is posted each time the view is created, not just once per fragment
        // instance.
        SecureEventBus.post(new OfficialRealNameEvent("shown", ""));

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(card, "bravelin_fuse_login_account_act_bg_gray");
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
            dp(context, 350),
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);
        OfficialUiLayout.applyFuseRealNamePanelLayout(context, cardLp);
        root.addView(card, cardLp);

        // The title bar is built with null actions and a height of 35 in landscape or 40 in
        // portrait. Its icon children are then hidden, so the title is only a label.
        FrameLayout titleBar = OfficialUiStyle.createFuseTitleBar(context,
            "实名登记",
            null,
            null,
            OfficialUiOrientation.isLandscape(context) ? 35 : 40);
        hideTitleActionIcons(titleBar);
        card.addView(titleBar);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int sidePadding = dp(context, 10);
        // Landscape trims vertical spacing: bottom padding is 5 dp instead of 20 here, and the
        // submit and footer margins shrink below as well. This fits the panel into the shorter
        // screen.
        int bottomPadding = OfficialUiOrientation.isLandscape(context) ? dp(context, 5) : dp(context, 20);
        body.setPadding(sidePadding, dp(context, 10), sidePadding, bottomPadding);
        card.addView(body, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView topTips = new TextView(context);
        topTips.setText("　　根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》和《关于进一步严格管理 切实防止未成年人沉迷网络游戏的通知》要求，所有网络游戏用户均需使用有效身份信息完成实名注册后方可进入游戏，未成年人将受到防沉迷功能限制。");
        topTips.setTextColor(Color.WHITE);
        topTips.setTextSize(12);
        topTips.setLineSpacing(0f, 1.05f);
        LinearLayout.LayoutParams topTipsLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        topTipsLp.leftMargin = dp(context, 10);
        topTipsLp.rightMargin = dp(context, 10);
        body.addView(topTips, topTipsLp);

        EditText name = new EditText(context);
        name.setHint("请输入您的真实姓名");
        name.setTextColor(Color.WHITE);
        name.setHintTextColor(0x99FFFFFF);
        name.setTextSize(16);
        name.setSingleLine(true);
        name.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(name, "bravelin_fuse_edit_bg");
        OfficialInputLimitHelper.applyRealName(name);
        OfficialUiStyle.applyInputLeftIcon(name, "bravelin_fuse_real_name_img");
        OfficialInputIconHelper.enableClearOnRight(name, "bravelin_fuse_clear_img");
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 40));
        nameLp.leftMargin = dp(context, 20);
        nameLp.rightMargin = dp(context, 20);
        nameLp.topMargin = dp(context, 10);
        body.addView(name, nameLp);

        EditText id = new EditText(context);
        id.setHint("请输入您的身份证号码");
        id.setTextColor(Color.WHITE);
        id.setHintTextColor(0x99FFFFFF);
        id.setTextSize(16);
        id.setSingleLine(true);
        id.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(id, "bravelin_fuse_edit_bg");
        OfficialInputLimitHelper.applyIdCard(id);
        OfficialUiStyle.applyInputLeftIcon(id, "bravelin_fuse_real_number_img");
        OfficialInputIconHelper.enableClearOnRight(id, "bravelin_fuse_clear_img");
        LinearLayout.LayoutParams idLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 40));
        idLp.leftMargin = dp(context, 20);
        idLp.rightMargin = dp(context, 20);
        idLp.topMargin = dp(context, 10);
        body.addView(id, idLp);

        Button submit = new Button(context);
        submit.setText("确认");
        submit.setAllCaps(false);
        submit.setTextColor(Color.WHITE);
        submit.setTextSize(16);
        OfficialUiStyle.applyBackground(submit, "bravelin_fuse_btn_bg_orange");
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 40));
        submitLp.leftMargin = dp(context, 20);
        submitLp.rightMargin = dp(context, 20);
        int submitTopMargin = OfficialUiOrientation.isLandscape(context) ? 5 : 14;
        submitLp.topMargin = dp(context, submitTopMargin);
        body.addView(submit, submitLp);
        // Logs only the finger-up on the button. It returns false, so the normal click handling
        // below still runs.
        submit.setOnTouchListener((v, event) -> {
            if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
                Log.e(REALNAME_DIAG_TAG, "submit touch up");
            }
            return false;
        });

        TextView bottomTips = new TextView(context);
        bottomTips.setText("注：有效身份信息限填写一次，提交后不可更改，请确保信息真实有效。");
        bottomTips.setTextColor(0xFFFF912A);
        bottomTips.setTextSize(9);
        bottomTips.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bottomTipsLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        int bottomTipsTopMargin = OfficialUiOrientation.isLandscape(context) ? 5 : 10;
        bottomTipsLp.topMargin = dp(context, bottomTipsTopMargin);
        body.addView(bottomTips, bottomTipsLp);

        // Fields are trimmed and read at click time. Only field lengths and the emptiness of the
        // user id and token are logged, not their contents.
        submit.setOnClickListener(v -> {
            String realName = name.getText().toString().trim();
            String idNumber = id.getText().toString().trim();
            Log.e(REALNAME_DIAG_TAG,
                    "submit clicked: nameLen=" + realName.length()
                            + ", idLen=" + idNumber.length()
                            + ", userIdEmpty=" + TextUtils.isEmpty(getArg(ARG_USER_ID))
                            + ", tokenEmpty=" + TextUtils.isEmpty(getArg(ARG_TOKEN)));
            // Only emptiness is checked here. An empty field is reported with a run-log entry and
            // a "fail" event with reason "empty fields", and no request is sent.
            if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(idNumber)) {
                Log.e(REALNAME_DIAG_TAG, "submit blocked: empty fields");
                Toast.makeText(context, "请填写姓名和身份证号", Toast.LENGTH_LONG).show();
                OfficialRunLogCollector.get().reportSdk("realname", "show_realname_view", 5, "empty fields");
                SecureEventBus.post(new OfficialRealNameEvent("fail", "empty fields"));
                return;
            }

            OfficialRunLogCollector.get().reportSdk("realname", "show_realname_view", 2, "");
            // Shown only after the empty-field check passes. It is closed in both callbacks, and
            // also in onDestroyView if the view goes away while the request is pending.
            OfficialLoadingDialogHelper.show(this);
            OfficialSdk.realName(context, realName, idNumber, null, new OfficialSdk.Callback() {
                @Override
                public void onSuccess(OfficialSdkResponse response) {
                    // Logged before the main-thread hop, so it records the raw result even if the
                    // posted block never runs.
                    Log.e(REALNAME_DIAG_TAG,
                            "realName callback success: code=" + (response == null ? -1 : response.code)
                                    + ", msg=" + (response == null ? "null" : response.msg)
                                    + ", ok=" + (response != null && response.isOk()));
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialRealNameFragment.this);
                        // Picks the failure text. A null response gives "realname failed"; a
                        // non-ok response with an empty msg falls back to the default Chinese
                        // failure text. The same text is used for the toast, the run log and the
                        // event.
                        if (response == null || !response.isOk()) {
                            String msg = response == null ? "realname failed" : response.msg;
                            if (TextUtils.isEmpty(msg)) {
                                msg = "实名认证失败";
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            OfficialRunLogCollector.get().reportSdk("realname", "show_realname_view", 5, msg);
                            SecureEventBus.post(new OfficialRealNameEvent("fail", msg));
                            return;
                        }
                        // The session profile and the verified flag are written before the
                        // "success" event and the login dispatch. Anything reacting to those
                        // therefore already sees the verified session. The flow then finishes
                        // last.
                        OfficialSession.get().updateLoginProfile(response.data);
                        OfficialSession.get().updateRealNameVerified(true);
                        OfficialRunLogCollector.get().reportSdk("realname", "show_realname_view", 4, "");
                        SecureEventBus.post(new OfficialRealNameEvent("success", "verified"));
                        // Login success is dispatched with the original user id, token and source
                        // from the arguments, not with values from the real-name response.
                        OfficialUiDispatcher.dispatchLoginSuccess(getActivity(),
                                getArg(ARG_USER_ID), getArg(ARG_TOKEN), getArg(ARG_SOURCE));
                        finishFlow();
                    });
                }

                @Override
                public void onError(int code, String message, Throwable tr) {
                    Log.e(REALNAME_DIAG_TAG,
                            "realName callback error: code=" + code + ", msg=" + message + ", tr=" + tr);
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialRealNameFragment.this);
                        // Network or SDK errors go through the shared resolver, with the real-name
                        // failure text as the default. The panel stays open so the user can submit
                        // again.
                        String resolvedMessage = OfficialErrorMessageResolver.resolveToastMessage(code, message, tr, "实名认证失败");
                        Toast.makeText(context, resolvedMessage, Toast.LENGTH_LONG).show();
                        OfficialRunLogCollector.get().reportSdk("realname", "show_realname_view", 5, resolvedMessage);
                        SecureEventBus.post(new OfficialRealNameEvent("fail", resolvedMessage));
                    });
                }
            });
        });

        return root;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any loading dialog still tied to this fragment when its view is torn down. This
        // covers a view destroyed while a request is in flight.
        OfficialLoadingDialogHelper.dismiss(this);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 350 dp at density 3.0
     * gives 350*3.0+0.5 = 1050.5, which truncates to 1050 px.
     */
    private int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns "" when there are no arguments or the key is missing, so callers never receive null.
     */
    private String getArg(String key) {
        Bundle bundle = getArguments();
        return bundle == null ? "" : bundle.getString(key, "");
    }

    /**
     * Ends the login flow only when hosted by OfficialLoginActivity. With any other host, or after
     * detachment, nothing happens.
     */
    private void finishFlow() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).finishFlow();
        }
    }

    /**
     * Only direct children of the title bar are examined. Each ImageView among them is set to GONE
     * and has its click listener cleared, so it can neither be seen nor tapped. Nested views and
     * non-ImageView children are left as they are.
     */
    private void hideTitleActionIcons(FrameLayout titleBar) {
        if (titleBar == null) {
            return;
        }
        int count = titleBar.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = titleBar.getChildAt(i);
            if (child instanceof ImageView) {
                child.setVisibility(View.GONE);
                child.setOnClickListener(null);
            }
        }
    }
}
