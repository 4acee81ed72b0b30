/*
 * Delivers the outcome of a login or payment to the callback stored in OfficialRequestCache, then
 * announces it on SecureEventBus. Each method reads the cached callback, invokes it only if it has
 * the expected type, and clears it. It then posts an event whose code is 0 for success, 1 for
 * cancel, and -2 (login) or the given code (pay) for errors. Most methods report to
 * OfficialRunLogCollector first. Login outcomes also close any tracked tip dialog. A successful
 * login additionally updates OfficialSession, starts token refresh and online reporting, and
 * records the account in history.
 */
package com.bravelin.channel.official.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bravelin.api.auth.IAuthService;
import com.bravelin.api.pay.IPayService;
import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.core.OfficialAccountHistory;
import com.bravelin.channel.official.core.OfficialAccountSecretStore;
import com.bravelin.channel.official.core.OfficialRequestCache;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.channel.official.model.OfficialLoginEvent;
import com.bravelin.channel.official.model.OfficialLoginResult;
import com.bravelin.channel.official.model.OfficialPayEvent;
import com.bravelin.channel.official.model.OfficialPayResult;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.event.SecureEventBus;
import com.bravelin.core.log.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 将登录/支付结果分发给缓存的 {@link com.bravelin.api.auth.IAuthService.Callback} /
 * {@link com.bravelin.api.pay.IPayService.Callback}，并发布对应事件。
 */
final class OfficialUiDispatcher {
    /**
     * Log tag for payment-success diagnostics, which are written at error level.
     */
    private static final String PAY_DIAG_TAG = "sfgame-paydiag";

    private OfficialUiDispatcher() {
    }

    static void notifyLoginError(String source, String message) {
        // Closes any dialog tracked by OfficialTipsDialogHelper before the callback runs.
        OfficialTipsDialogHelper.dismissCurrent();
        OfficialRunLogCollector.get().reportLoginErrorIfNeeded(message);
        final Object cb = OfficialRequestCache.get().getLoginCallback();
        // A null message is reported as "error" both to the callback and in the event; the event's
        // user id and token are empty.
        if (cb instanceof IAuthService.Callback) {
            ((IAuthService.Callback) cb).onError(-2, message == null ? "error" : message, null);
        }
        // The callback is cleared after use, so a later login result for the same request finds no
        // callback, though the event below is still posted.
        OfficialRequestCache.get().setLoginCallback(null);
        SecureEventBus.post(new OfficialLoginEvent(-2, message == null ? "error" : message, "", "", "error", source));
    }

    static void notifyLoginCancel(String source) {
        OfficialTipsDialogHelper.dismissCurrent();
        final Object cb = OfficialRequestCache.get().getLoginCallback();
        if (cb instanceof IAuthService.Callback) {
            ((IAuthService.Callback) cb).onCancel();
        }
        OfficialRequestCache.get().setLoginCallback(null);
        SecureEventBus.post(new OfficialLoginEvent(1, "cancel", "", "", "cancel", source));
    }

    static void dispatchLoginSuccess(Context ctx, String userId, String token, String source) {
        OfficialTipsDialogHelper.dismissCurrent();
        OfficialRunLogCollector.get().reportLoginDoneIfNeeded();
        // Session state is updated before the callback runs, so code inside onSuccess already sees
        // the new user id and token.
        OfficialSession.get().updateLogin(userId, token);
        OfficialSession.get().markRuntimeLoginSucceeded();
        final Object cb = OfficialRequestCache.get().getLoginCallback();
        if (cb instanceof IAuthService.Callback) {
            ((IAuthService.Callback) cb).onSuccess(OfficialLoginResult.of(0, "ok", userId, token).toPublicMap());
        }
        OfficialRequestCache.get().setLoginCallback(null);
        // Without a context the login still succeeds and is announced, but token refresh, online
        // reporting, history and token storage are all skipped.
        if (ctx != null) {
            OfficialSdk.startTokenRefresh(ctx);
            OfficialSdk.startOnlineReport(ctx);
            final String historyType = resolveHistoryType(source);
            final String account = resolveHistoryAccount(source, userId);
            // The history type and account come from the source and the session. For example,
            // source "token" with login id type 2 and no bound phone gives type "phone" and the
            // user name as account, or userId when the user name is empty.
            OfficialAccountHistory.addOrTouch(ctx, historyType, account);
            // The token is stored under the resolved account only when both the account and the
            // token are non-empty.
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
                OfficialAccountSecretStore.saveToken(ctx, account, token);
            }
        }
        SecureEventBus.post(new OfficialLoginEvent(0, "ok", userId, token, "success", source));
    }

    static void notifyPayCancel(String orderId) {
        OfficialRunLogCollector.get().reportPayUndone();
        final Object cb = OfficialRequestCache.get().getPayCallback();
        if (cb instanceof IPayService.Callback) {
            ((IPayService.Callback) cb).onCancel();
        }
        OfficialRequestCache.get().setPayCallback(null);
        SecureEventBus.post(new OfficialPayEvent(1, "cancel", orderId, "cancel"));
    }

    static void notifyPayError(String orderId, int code, String message) {
        OfficialRunLogCollector.get().reportPayError(message);
        final Object cb = OfficialRequestCache.get().getPayCallback();
        if (cb instanceof IPayService.Callback) {
            ((IPayService.Callback) cb).onError(code, message, null);
        }
        OfficialRequestCache.get().setPayCallback(null);
        SecureEventBus.post(new OfficialPayEvent(code, message, orderId, "fail"));
    }

    static void notifyPaySuccess(String orderId, String payType) {
        Log.e(PAY_DIAG_TAG, "notifyPaySuccess enter: orderId=" + orderId + ", payType=" + payType);
        OfficialRunLogCollector.get().reportPayDone();
        // purchase_success 埋点：以 trans_no 作为订单号上报，缺失时跳过
        final Map<String, String> payParams = OfficialRequestCache.get().getPayParams();
        // The tracked order id is trans_no from the cached pay params, not the orderId argument.
        // Without trans_no the purchase_success event is skipped, but the callback and the bus
        // event still go out.
        final String reportOrderId = valueOf(payParams.get("trans_no"));
        if (TextUtils.isEmpty(reportOrderId)) {
            LogUtils.w("purchase_success skip: trans_no empty, pay_type=" + valueOf(payType));
        } else {
            final Map<String, Object> event = new HashMap<>();
            event.put("order_id", reportOrderId);
            event.put("pay_type", payType == null ? "" : payType);
            event.put("product_name", valueOf(payParams.get("product_name")));
            event.put("amount", valueOf(payParams.get("amount")));
            LogUtils.i("purchase_success event={order_id=" + event.get("order_id")
                    + ", pay_type=" + event.get("pay_type")
                    + ", product_name=" + event.get("product_name")
                    + ", amount=" + event.get("amount") + "}");
            Log.e(PAY_DIAG_TAG, "notifyPaySuccess -> SFGame.trackEvent purchase_success: " + event);
            BraveLinSDK.trackEvent("purchase_success", event);
        }
        final Object cb = OfficialRequestCache.get().getPayCallback();
        if (cb instanceof IPayService.Callback) {
            // The public result map gets a payType entry, which is empty when payType is null.
            final Map<String, Object> extra = OfficialPayResult.of(0, "ok", orderId).toPublicMap();
            extra.put("payType", payType == null ? "" : payType);
            ((IPayService.Callback) cb).onSuccess(extra);
        }
        OfficialRequestCache.get().setPayCallback(null);
        SecureEventBus.post(new OfficialPayEvent(0, "ok", orderId, "success"));
    }

    /**
     * Turns null into an empty string, so the reported fields and log text hold empty strings
     * instead of null.
     */
    private static String valueOf(String v) {
        return v == null ? "" : v;
    }

    /**
     * Maps the login source to a history type. "wechat", "douyin", "phone" and "qq" map to
     * themselves. Source "token" is classified from the session: login id type first, then a
     * phone-style identity, then the presence of a user name, and finally falls back to "token".
     * Any other source, including null, becomes "account". For example, "token" with type 0, no
     * phone and user name "u1" yields "account".
     */
    private static String resolveHistoryType(String source) {
        if ("wechat".equals(source)) {
            return "wechat";
        }
        if ("douyin".equals(source)) {
            return "douyin";
        }
        if ("phone".equals(source)) {
            return "phone";
        }
        if ("qq".equals(source)) {
            return "qq";
        }
        if ("token".equals(source)) {
            final OfficialSession s = OfficialSession.get();
            final String byLoginType = inferTypeFromLoginIdType(s);
            if (!TextUtils.isEmpty(byLoginType)) {
                return byLoginType;
            }
            if (isPhoneStyleIdentity(s)) {
                return "phone";
            }
            if (!TextUtils.isEmpty(s.getUserName())) {
                return "account";
            }
            return "token";
        }
        return "account";
    }

    /**
     * Picks the account string stored in history, falling back to userId (empty when null). Phone
     * logins prefer the bound phone. Token logins with a wechat, douyin or qq login id type use
     * the user name. Account logins and other token logins use the user name, but a phone-style
     * token login tries the bound phone first. For example, source "token", type 0, no phone and
     * user name "u1" gives "u1".
     */
    private static String resolveHistoryAccount(String source, String userId) {
        final OfficialSession s = OfficialSession.get();
        final String fallback = userId == null ? "" : userId;
        if ("phone".equals(source)) {
            final String phone = s.getBoundPhone();
            return TextUtils.isEmpty(phone) ? fallback : phone;
        }
        if ("token".equals(source)) {
            final String byLoginType = inferTypeFromLoginIdType(s);
            if ("phone".equals(byLoginType)) {
                final String phone = s.getBoundPhone();
                if (!TextUtils.isEmpty(phone)) {
                    return phone;
                }
            }
            if ("wechat".equals(byLoginType) || "douyin".equals(byLoginType) || "qq".equals(byLoginType)) {
                final String userName = s.getUserName();
                return TextUtils.isEmpty(userName) ? fallback : userName;
            }
        }
        if ("account".equals(source) || "token".equals(source)) {
            // token 登录且为手机号身份时，优先使用绑定手机号
            if ("token".equals(source) && isPhoneStyleIdentity(s)) {
                final String phone = s.getBoundPhone();
                if (!TextUtils.isEmpty(phone)) {
                    return phone;
                }
            }
            final String userName = s.getUserName();
            return TextUtils.isEmpty(userName) ? fallback : userName;
        }
        return fallback;
    }

    private static boolean isPhoneStyleIdentity(OfficialSession session) {
        if (session == null) {
            return false;
        }
        final String phone = session.getBoundPhone();
        // A session counts as phone-style when a bound phone is present or the login id type is 2,
        // so a type-2 session without a phone still counts.
        return !TextUtils.isEmpty(phone) || session.getLoginIdType() == 2;
    }

    private static String inferTypeFromLoginIdType(OfficialSession session) {
        if (session == null) {
            return "";
        }
        // Only types 2, 4, 5 and 6 map to a history type; any other value yields an empty string,
        // so callers fall through to their other checks.
        final int t = session.getLoginIdType();
        if (t == 2) {
            return "phone";
        }
        if (t == 4) {
            return "qq";
        }
        if (t == 5) {
            return "wechat";
        }
        if (t == 6) {
            return "douyin";
        }
        return "";
    }
}
