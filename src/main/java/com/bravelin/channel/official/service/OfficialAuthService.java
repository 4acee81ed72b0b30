/*
 * Implements login, silent login, logout and session queries on top of the shared session and
 * request cache. Interactive login stores an empty parameter map and the caller's callback in the
 * request cache, initialises the session and launches the login activity without calling the
 * callback here. Silent login reuses the stored token, and logout stops background reporting
 * before the remote logout. Login state and the token are read from the session on every call,
 * while the public user map is kept in a field.
 */
package com.bravelin.channel.official.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bravelin.api.auth.IAuthService;
import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialRequestCache;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.core.OfficialUiOrientation;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.channel.official.model.OfficialLoginEvent;
import com.bravelin.channel.official.model.OfficialLoginResult;
import com.bravelin.channel.official.ui.OfficialCustomerServiceHelper;
import com.bravelin.channel.official.ui.OfficialFloatingWindowManager;
import com.bravelin.channel.official.ui.OfficialLoginActivity;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.event.SecureEventBus;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.BaseAuthService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OfficialAuthService extends BaseAuthService {
    /**
     * Set only by a successful silent login here and cleared on logout; returned by
     * doGetCachedUserInfo.
     */
    private Map<String, Object> cachedUser = null;

    @Override
    protected void doLogin(IAuthService.Callback callback) {
        LogUtils.i(getClass().getName() + " login start");
        // Only the interactive path begins a login flow in the run log; silent login skips it.
        OfficialRunLogCollector.get().beginLoginFlowIfNeeded();
        OfficialRequestCache.get().setLoginParams(new HashMap<>());
        OfficialRequestCache.get().setLoginCallback(callback);

        Application app = BraveLinSDK.getApp();
        if (app != null) {
            // Session init needs the application; without it the activity launch below also
            // returns early.
            OfficialSession.get().init(app, BraveLinSDK.getAppId(), BraveLinSDK.getChannelId());
        }
        startLoginActivity();
    }

    @Override
    protected void doSilentLogin(IAuthService.Callback callback) {
        LogUtils.i(getClass().getName() + " silentLogin start");
        OfficialRequestCache.get().setLoginParams(new HashMap<>());
        OfficialRequestCache.get().setLoginCallback(callback);

        Application app = BraveLinSDK.getApp();
        if (app != null) {
            OfficialSession.get().init(app, BraveLinSDK.getAppId(), BraveLinSDK.getChannelId());
        }
        String token = OfficialSession.get().getToken();
        // Without a stored token the caller gets onCancel rather than an error, while the posted
        // event records code 2 with result "error".
        if (token == null || token.isEmpty()) {
            if (callback != null) {
                callback.onCancel();
            }
            SecureEventBus.post(new OfficialLoginEvent(2, "empty token", "", "",
                    OfficialLoginEvent.RESULT_ERROR,
                    OfficialLoginEvent.SOURCE_TOKEN));
            return;
        }
        String uid = OfficialSession.get().getUserId();
        Map<String, Object> pub = buildPublicLoginResult(0, "ok", uid, token);
        // cachedUser is set before the callback runs, so reading cached user info inside the
        // callback already returns this map.
        cachedUser = pub;
        OfficialSession.get().updateLogin(uid, token);
        OfficialSession.get().markRuntimeLoginSucceeded();
        OfficialSdk.startTokenRefresh(app);
        if (callback != null) {
            callback.onSuccess(pub);
        }
        SecureEventBus.post(new OfficialLoginEvent(0, "ok", uid, token,
                OfficialLoginEvent.RESULT_SUCCESS,
                OfficialLoginEvent.SOURCE_TOKEN));
    }

    @Override
    protected void doLogout(IAuthService.LogoutCallback callback) {
        cachedUser = null;
        OfficialFloatingWindowManager.get().destroy();
        Application app = BraveLinSDK.getApp();
        // Without an application the remote logout is skipped and only the local session is
        // cleared, reported to the caller as success.
        if (app == null) {
            OfficialSession.get().clearLogin();
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        OfficialSdk.stopOnlineReport();
        OfficialSdk.stopTokenRefresh();
        // The session is cleared whether the remote call succeeds or fails; only the callback the
        // caller receives differs.
        OfficialSdk.logout(app, null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                OfficialSession.get().clearLogin();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                OfficialSession.get().clearLogin();
                if (callback != null) {
                    callback.onError(code, message, tr);
                }
            }
        });
    }

    @Override
    protected boolean doIsLoggedIn() {
        String token = OfficialSession.get().getToken();
        // Login state depends only on a non-empty session token, not on cachedUser.
        return token != null && !token.isEmpty();
    }

    @Override
    protected Map<String, Object> doGetCachedUserInfo() {
        return cachedUser == null ? Collections.<String, Object>emptyMap() : cachedUser;
    }

    @Override
    protected String doGetLtoken() {
        String token = OfficialSession.get().getToken();
        return token == null ? "" : token;
    }

    @Override
    public boolean contactCustomerService(Activity activity) {
        return OfficialCustomerServiceHelper.openCustomerService(activity, "account_center");
    }

    private void startLoginActivity() {
        Application app = BraveLinSDK.getApp();
        if (app == null) {
            return;
        }
        OfficialUiOrientation.updateFromContext(app);
        Intent intent = OfficialLoginActivity.createIntent(app, "login");
        // NEW_TASK is required because the start uses the application context; CLEAR_TOP and
        // SINGLE_TOP reuse an existing login screen instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.startActivity(intent);
    }

    private Map<String, Object> buildPublicLoginResult(int code, String message, String userId, String token) {
        return OfficialLoginResult.of(code, message, userId, token).toPublicMap();
    }
}
