package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialAccountHistory;
import com.bravelin.channel.official.core.OfficialAccountSecretStore;
import com.bravelin.channel.official.core.OfficialSession;

import java.util.HashMap;
import java.util.Map;

/**
 * 最近登录账号：lists the account history, newest first. Tapping an entry logs in with the token
 * kept for it, else with its saved password MD5, else opens the login screen for its type. A
 * rejected token is forgotten and the next way is tried. Deleting an entry forgets its secrets.
 */
public final class OfficialSwitchAccountFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {

    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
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
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        OfficialUiLayout.applyLoginPanelLayout(context, panelLp);
        root.addView(panel, panelLp);

        panel.addView(OfficialUiStyle.createBlackTitleBar(context, "切换账号", v -> showLogin()));

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(context, 20), dp(context, 10), dp(context, 20), 0);
        panel.addView(list);
        fillList(context);

        TextView other = new TextView(context);
        other.setText("使用其他账号登录");
        other.setTextColor(0xFFFFA726);
        other.setTextSize(13);
        other.setGravity(Gravity.CENTER);
        other.setPadding(0, dp(context, 12), 0, dp(context, 16));
        other.setOnClickListener(v -> showLogin());
        panel.addView(other);
        return root;
    }

    @Override
    public boolean onBackPressed() {
        showLogin();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        OfficialLoadingDialogHelper.dismiss(this);
    }

    private void fillList(Context context) {
        list.removeAllViews();
        for (OfficialAccountHistory.Item item : OfficialAccountHistory.load(context)) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setOnClickListener(v -> loginWith(context, item));

            TextView name = new TextView(context);
            name.setText(item.account + "（" + typeLabel(item.type) + "）");
            name.setTextColor(0xFFFFFFFF);
            name.setTextSize(14);
            row.addView(name, new LinearLayout.LayoutParams(0, dp(context, 40), 1));
            name.setGravity(Gravity.CENTER_VERTICAL);

            TextView delete = new TextView(context);
            delete.setText("删除");
            delete.setTextColor(0xFFE53935);
            delete.setTextSize(13);
            delete.setPadding(dp(context, 12), 0, 0, 0);
            delete.setOnClickListener(v -> forget(context, item));
            row.addView(delete);
            list.addView(row);
        }
    }

    private void forget(Context context, OfficialAccountHistory.Item item) {
        OfficialAccountHistory.remove(context, item.account);
        OfficialAccountSecretStore.removeToken(context, item.account);
        OfficialAccountSecretStore.removePasswordMd5(context, item.account);
        if (OfficialAccountHistory.load(context).isEmpty()) {
            showLogin();
        } else {
            fillList(context);
        }
    }

    private void loginWith(Context context, OfficialAccountHistory.Item item) {
        String token = OfficialAccountSecretStore.getToken(context, item.account);
        if (TextUtils.isEmpty(token)) {
            loginWithPassword(context, item);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("ltoken", token);
        data.put("loginid_type", loginIdType(item.type));
        login(context, "ltoken", data, "token", () -> {
            OfficialAccountSecretStore.removeToken(context, item.account);
            loginWithPassword(context, item);
        });
    }

    private void loginWithPassword(Context context, OfficialAccountHistory.Item item) {
        String passwordMd5 = OfficialAccountSecretStore.getPasswordMd5(context, item.account);
        if (!OfficialAccountHistory.TYPE_ACCOUNT.equals(item.type) || TextUtils.isEmpty(passwordMd5)) {
            openLoginScreen(item);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("user_name", item.account);
        data.put("password", passwordMd5);
        login(context, "accountPassword", data, "account", () -> {
            Toast.makeText(context, "登录已失效，请重新输入密码", Toast.LENGTH_LONG).show();
            openLoginScreen(item);
        });
    }

    /** Same ending as the other login screens; onFailed runs on the main thread. */
    private void login(Context context, String mod, Map<String, Object> data, String source, Runnable onFailed) {
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.login(context, mod, data, null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialSwitchAccountFragment.this);
                    String token = response == null || !response.isOk() ? "" : firstString(response.data, "ltoken", "token");
                    if (TextUtils.isEmpty(token)) {
                        onFailed.run();
                        return;
                    }
                    OfficialSession.get().updateLoginProfile(response.data);
                    String userId = firstString(response.data, "open_id", "user_id", "uid");
                    onLoginTokenReady(TextUtils.isEmpty(userId) ? "user_remote" : userId, token, source);
                });
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialSwitchAccountFragment.this);
                    onFailed.run();
                });
            }
        });
    }

    private void onLoginTokenReady(String userId, String token, String source) {
        OfficialSession.get().updateLogin(userId, token);
        if (!(getActivity() instanceof OfficialLoginActivity)) {
            return;
        }
        OfficialLoginActivity activity = (OfficialLoginActivity) getActivity();
        if (OfficialSession.get().isRealNameVerified()) {
            OfficialUiDispatcher.dispatchLoginSuccess(activity, userId, token, source);
            activity.finishFlow();
        } else {
            activity.showRealName(userId, token, source);
        }
    }

    private void openLoginScreen(OfficialAccountHistory.Item item) {
        if (!(getActivity() instanceof OfficialLoginActivity)) {
            return;
        }
        OfficialLoginActivity activity = (OfficialLoginActivity) getActivity();
        if (OfficialAccountHistory.TYPE_PHONE.equals(item.type)) {
            activity.showPhoneLogin();
        } else if (OfficialAccountHistory.TYPE_ACCOUNT.equals(item.type)) {
            activity.showAccountLogin();
        } else {
            showLogin();
        }
    }

    private void showLogin() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showLogin(true);
        }
    }

    /** Login id types as the server uses them: account 1, phone 2, qq 4, wechat 5, douyin 6. */
    private static int loginIdType(String type) {
        if (OfficialAccountHistory.TYPE_PHONE.equals(type)) return 2;
        if (OfficialAccountHistory.TYPE_QQ.equals(type)) return 4;
        if (OfficialAccountHistory.TYPE_WECHAT.equals(type)) return 5;
        if (OfficialAccountHistory.TYPE_DOUYIN.equals(type)) return 6;
        return 1;
    }

    private static String typeLabel(String type) {
        if (OfficialAccountHistory.TYPE_PHONE.equals(type)) return "手机";
        if (OfficialAccountHistory.TYPE_QQ.equals(type)) return "QQ";
        if (OfficialAccountHistory.TYPE_WECHAT.equals(type)) return "微信";
        if (OfficialAccountHistory.TYPE_DOUYIN.equals(type)) return "抖音";
        return "账号";
    }

    private static String firstString(Map<String, Object> data, String... keys) {
        if (data == null) return "";
        for (String key : keys) {
            Object value = data.get(key);
            if (value != null && !String.valueOf(value).isEmpty()) return String.valueOf(value);
        }
        return "";
    }

    private int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
