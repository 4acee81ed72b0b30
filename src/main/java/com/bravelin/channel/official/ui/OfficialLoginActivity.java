/*
 * Hosts the official login, account and payment screens as fragments inside one full-screen
 * activity, with each screen named by a scene string. The starting scene comes from the launch
 * intent, or from saved state after recreation, and selects the first fragment with no animation.
 * Fragments then call the package-private show methods, which route through navigateTo or
 * showWebInContainer to replaceFragment and update currentScene. Orientation and immersive window
 * flags are reapplied at most of these points. When the activity is destroyed without finishFlow
 * having run, it reports a pay or login cancel to OfficialUiDispatcher.
 */
package com.bravelin.channel.official.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bravelin.channel.official.core.OfficialRequestCache;
import com.bravelin.channel.official.core.OfficialUiOrientation;
import com.bravelin.core.util.ResourcesUtil;

public class OfficialLoginActivity extends Activity {
    /**
     * Implemented by fragments that want the back key first; returning true consumes it, while
     * false lets the activity finish itself.
     */
    interface BackPressHandler {
        boolean onBackPressed();
    }

    /**
     * Intent and saved-state keys; EXTRA_SCENE is used for both the launch intent and
     * onSaveInstanceState.
     */
    public static final String EXTRA_SCENE = "official_scene";
    public static final String EXTRA_USER_ID = "official_user_id";
    public static final String EXTRA_TOKEN = "official_token";
    public static final String EXTRA_SOURCE = "official_source";
    public static final String EXTRA_VERIFY_TOKEN = "official_verify_token";
    public static final String EXTRA_PHONE = "official_phone";
    public static final String EXTRA_RETURN_SCENE = "official_return_scene";
    public static final String EXTRA_WEB_TITLE = "official_web_title";
    public static final String EXTRA_WEB_URL = "official_web_url";
    /**
     * Scene names used as EXTRA_SCENE values and as the currentScene state that drives animation
     * choice and the cancel report in onDestroy.
     */
    public static final String SCENE_LOGIN = "login";
    public static final String SCENE_ACCOUNT = "account";
    public static final String SCENE_REGISTER = "register";
    public static final String SCENE_REAL_NAME = "real_name";
    public static final String SCENE_PAY = "pay";
    public static final String SCENE_BIND_PHONE = "bind_phone";
    public static final String SCENE_PHONE = "phone";
    public static final String SCENE_PHONE_CODE = "phone_code";
    public static final String SCENE_SWITCH_ACCOUNT = "switch_account";
    public static final String SCENE_FIND_PASSWORD = "find_password";
    public static final String SCENE_ACCOUNT_CENTER = "account_center";
    public static final String SCENE_BIND_ACTION = "bind_action";
    public static final String SCENE_UNBIND_VERIFY = "unbind_verify";
    public static final String SCENE_MODIFY_PASSWORD_VERIFY = "modify_password_verify";
    public static final String SCENE_MODIFY_PASSWORD = "modify_password";
    public static final String SCENE_BINDING_PHONE = "binding_phone";
    public static final String SCENE_CHANGE_PHONE_VERIFY = "change_phone_verify";
    public static final String SCENE_ACCOUNT_MANAGER = "account_manager";
    public static final String SCENE_WEB = "web";
    public static final String SCENE_MY_DEVICE = "my_device";

    /**
     * Animation modes for resolveAnimMode and replaceFragment; ANIM_NONE applies no custom
     * animators.
     */
    private static final int ANIM_NONE = 0;
    private static final int ANIM_FORWARD = 1;
    private static final int ANIM_BACK = 2;
    private static final int ANIM_BOTTOM = 3;

    /**
     * Id of the FrameLayout that holds every fragment; it must stay the same across calls because
     * findFragmentById and replace both use it.
     */
    private int containerId;
    /**
     * Set once a cancel has been reported or the flow was finished on purpose, so onDestroy sends
     * at most one cancel notification.
     */
    private boolean flowHandled;
    private FrameLayout rootContainer;
    /**
     * Scene shown now; it is compared against the target in resolveAnimMode and decides which
     * cancel onDestroy reports.
     */
    private String currentScene = SCENE_LOGIN;

    /**
     * A null scene falls back to SCENE_LOGIN so the activity always opens on a known screen.
     */
    public static Intent createIntent(Context context, String scene) {
        Intent intent = new Intent(context, OfficialLoginActivity.class);
        intent.putExtra(EXTRA_SCENE, scene == null ? SCENE_LOGIN : scene);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyImmersiveFullscreen();
        // Saved state is read before the intent, so a recreated activity keeps the scene it last
        // showed; this value survives only when a fragment was restored and showInitialScene is
        // skipped.
        currentScene = resolveStartupScene(savedInstanceState, getIntent());
        applyOrientationByScene(currentScene);
        FrameLayout root = new FrameLayout(this);
        rootContainer = root;
        containerId = resolveContainerId();
        root.setId(containerId);
        setContentView(root);
        overrideBottomEnter();
        // After recreation the fragment manager restores the old fragment into the container, so a
        // new one is added only on a fresh start or when nothing was restored.
        if (savedInstanceState == null || getFragmentManager().findFragmentById(containerId) == null) {
            showInitialScene(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        // Storing the new intent makes later getIntent calls see it; showInitialScene then
        // replaces whatever fragment is showing, with no animation and no back-stack entry.
        setIntent(intent);
        applyImmersiveFullscreen();
        showInitialScene(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate through resolveStartupScene.
        outState.putString(EXTRA_SCENE, currentScene);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        applyImmersiveFullscreen();
        // Coming back from the stopped state, the root gets a background matching the current
        // orientation before the fragment redraws.
        applyRestartBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyImmersiveFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveFullscreen();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any tips dialog before the window is torn down.
        OfficialTipsDialogHelper.dismissCurrent();
        super.onDestroy();
        // A rotation or other configuration change also destroys the activity, so
        // isChangingConfigurations keeps it from being reported as a cancel.
        if (!flowHandled && !isChangingConfigurations()) {
            flowHandled = true;
            if (SCENE_PAY.equals(currentScene)) {
                // The pay cancel carries the prepare_id from the cached pay parameters; a missing
                // id is sent as an empty string.
                String prepareId = OfficialRequestCache.get().getPayParams().get("prepare_id");
                OfficialUiDispatcher.notifyPayCancel(prepareId == null ? "" : prepareId);
            } else {
                // Every scene other than SCENE_PAY is reported as a login cancel with the reason
                // "unknown".
                OfficialUiDispatcher.notifyLoginCancel("unknown");
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(containerId);
        // The current fragment gets the first chance to handle the key, for example to step back
        // to an earlier screen.
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).onBackPressed()) {
            return;
        }
        // Unhandled back finishes the whole activity instead of popping the back stack, and
        // onDestroy then reports a cancel.
        finishSelf();
    }

    void showLogin() {
        showLogin(false);
    }

    /**
     * skipAutoLogin is passed through to the login fragment; returns from web use true.
     */
    void showLogin(boolean skipAutoLogin) {
        navigateTo(SCENE_LOGIN, OfficialLoginFragment.newInstance(skipAutoLogin));
    }

    void showAccountLogin() {
        navigateTo(SCENE_ACCOUNT, new OfficialAccountLoginFragment());
    }

    void showRealName(String userId, String token, String source) {
        navigateTo(SCENE_REAL_NAME, OfficialRealNameFragment.newInstance(userId, token, source));
    }

    void showRegister() {
        navigateTo(SCENE_REGISTER, new OfficialRegisterFragment());
    }

    void showPay() {
        navigateTo(SCENE_PAY, new OfficialPayFragment());
    }

    void showPhoneLogin() {
        navigateTo(SCENE_PHONE, new OfficialPhoneLoginFragment());
    }

    void showPhoneCode(String phone) {
        navigateTo(SCENE_PHONE_CODE, OfficialPhoneCodeFragment.newInstance(phone));
    }

    void showPhoneCode(String phone, String smsVerifyToken) {
        navigateTo(SCENE_PHONE_CODE, OfficialPhoneCodeFragment.newInstance(phone, smsVerifyToken));
    }

    void showSwitchAccount() {
        navigateTo(SCENE_SWITCH_ACCOUNT, new OfficialSwitchAccountFragment());
    }

    void showFindPassword() {
        navigateTo(SCENE_FIND_PASSWORD, new OfficialFindPasswordFragment());
    }

    /**
     * These one-argument overloads default the return scene to SCENE_ACCOUNT_MANAGER.
     */
    void showBindPhone() {
        showBindPhone(SCENE_ACCOUNT_MANAGER);
    }

    void showAccountCenter() {
        navigateTo(SCENE_ACCOUNT_CENTER, new OfficialAccountCenterFragment());
    }

    void showBindAction() {
        showBindAction(SCENE_ACCOUNT_MANAGER);
    }

    void showUnbindVerify() {
        showUnbindVerify(SCENE_ACCOUNT_MANAGER);
    }

    void showModifyPasswordVerify() {
        navigateTo(SCENE_MODIFY_PASSWORD_VERIFY, new OfficialModifyPasswordVerifyFragment());
    }

    void showModifyPassword(String verifyToken) {
        navigateTo(SCENE_MODIFY_PASSWORD, OfficialModifyPasswordFragment.newInstance(verifyToken));
    }

    void showBindingPhone() {
        showBindingPhone(SCENE_ACCOUNT_MANAGER);
    }

    void showChangePhoneVerify(String phone) {
        showChangePhoneVerify(phone, SCENE_ACCOUNT_MANAGER);
    }

    void showAccountManager() {
        navigateTo(SCENE_ACCOUNT_MANAGER, new OfficialAccountManagerFragment());
    }

    /**
     * Opens the page in a separate OfficialWebActivity, leaving this activity's fragment and scene
     * unchanged.
     */
    void showWeb(String title, String url) {
        startActivity(OfficialWebActivity.createIntent(this, title, url));
    }

    /**
     * Unlike navigateTo, this adds the web fragment to the back stack so returnFromWeb can pop
     * back to the screen that opened it.
     */
    void showWebInContainer(String title, String url, String returnScene) {
        String fromScene = currentScene;
        currentScene = SCENE_WEB;
        applyOrientationByScene(currentScene);
        int anim = resolveAnimMode(fromScene, SCENE_WEB);
        replaceFragment(OfficialWebFragment.newInstance(title, url, returnScene), true, anim);
    }

    /**
     * Returns to the scene that opened the web page, popping the back stack if that works;
     * otherwise it builds a new fragment, and any scene not listed, including null, falls back to
     * the login screen with auto login skipped.
     */
    void returnFromWeb(String returnScene) {
        if (popWebBackStackIfPossible(returnScene)) {
            return;
        }
        if (SCENE_ACCOUNT.equals(returnScene)) {
            showAccountLogin();
            return;
        }
        if (SCENE_ACCOUNT_CENTER.equals(returnScene)) {
            showAccountCenter();
            return;
        }
        if (SCENE_ACCOUNT_MANAGER.equals(returnScene)) {
            showAccountManager();
            return;
        }
        if (SCENE_LOGIN.equals(returnScene)) {
            showLogin(true);
            return;
        }
        if (SCENE_WEB.equals(returnScene)) {
            showLogin(true);
            return;
        }
        showLogin(true);
    }

    /**
     * Only account center, account manager and login are returned to by popping; other scenes are
     * rebuilt by returnFromWeb.
     */
    private boolean popWebBackStackIfPossible(String returnScene) {
        if (!SCENE_ACCOUNT_CENTER.equals(returnScene)
                && !SCENE_ACCOUNT_MANAGER.equals(returnScene)
                && !SCENE_LOGIN.equals(returnScene)) {
            return false;
        }
        // With an empty back stack, as when the web scene came straight from the intent, there is
        // nothing to pop.
        if (getFragmentManager().getBackStackEntryCount() <= 0) {
            return false;
        }
        // The pop runs synchronously, so the earlier fragment is back in the container before
        // currentScene is reset.
        boolean popped = getFragmentManager().popBackStackImmediate();
        if (!popped) {
            return false;
        }
        currentScene = returnScene;
        applyOrientationByScene(currentScene);
        return true;
    }

    void showMyDevice() {
        navigateTo(SCENE_MY_DEVICE, new OfficialMyDeviceFragment());
    }

    void showBindPhone(String returnScene) {
        navigateTo(SCENE_BIND_PHONE, OfficialBindPhoneFragment.newInstance(returnScene));
    }

    void showBindAction(String returnScene) {
        navigateTo(SCENE_BIND_ACTION, OfficialSelectBindActionFragment.newInstance(returnScene));
    }

    void showUnbindVerify(String returnScene) {
        navigateTo(SCENE_UNBIND_VERIFY, OfficialUnbindPhoneVerifyFragment.newInstance(returnScene));
    }

    void showBindingPhone(String returnScene) {
        navigateTo(SCENE_BINDING_PHONE, OfficialBindingPhoneFragment.newInstance(returnScene));
    }

    void showChangePhoneVerify(String phone, String returnScene) {
        navigateTo(SCENE_CHANGE_PHONE_VERIFY, OfficialChangePhoneVerifyFragment.newInstance(phone, returnScene));
    }

    /**
     * Marks the flow as handled before finishing so onDestroy sends no cancel notification.
     */
    void finishFlow() {
        flowHandled = true;
        finishSelf();
    }

    /**
     * Maps the intent's scene to its first fragment, always with no animation and no back-stack
     * entry; a null intent or missing extra shows the login fragment.
     */
    private void showInitialScene(Intent intent) {
        // A null intent yields SCENE_LOGIN, while a missing extra yields null; both end in the
        // final login branch below.
        String scene = intent == null ? SCENE_LOGIN : intent.getStringExtra(EXTRA_SCENE);
        currentScene = scene == null ? SCENE_LOGIN : scene;
        applyOrientationByScene(currentScene);
        if (SCENE_ACCOUNT.equals(scene)) {
            replaceFragment(new OfficialAccountLoginFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_REAL_NAME.equals(scene)) {
            // Each of these extras is passed on as read, so a missing extra on a non-null intent
            // reaches the fragment as null.
            String userId = intent == null ? "" : intent.getStringExtra(EXTRA_USER_ID);
            String token = intent == null ? "" : intent.getStringExtra(EXTRA_TOKEN);
            String source = intent == null ? "" : intent.getStringExtra(EXTRA_SOURCE);
            replaceFragment(OfficialRealNameFragment.newInstance(userId, token, source), false, ANIM_NONE);
            return;
        }
        if (SCENE_REGISTER.equals(scene)) {
            replaceFragment(new OfficialRegisterFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_PAY.equals(scene)) {
            replaceFragment(new OfficialPayFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_PHONE.equals(scene)) {
            replaceFragment(new OfficialPhoneLoginFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_PHONE_CODE.equals(scene)) {
            replaceFragment(OfficialPhoneCodeFragment.newInstance(intent == null ? "" : intent.getStringExtra(EXTRA_PHONE)), false, ANIM_NONE);
            return;
        }
        if (SCENE_SWITCH_ACCOUNT.equals(scene)) {
            replaceFragment(new OfficialSwitchAccountFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_FIND_PASSWORD.equals(scene)) {
            replaceFragment(new OfficialFindPasswordFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_BIND_PHONE.equals(scene)) {
            // Bind-related scenes opened from the intent always return to SCENE_ACCOUNT_MANAGER.
            replaceFragment(OfficialBindPhoneFragment.newInstance(SCENE_ACCOUNT_MANAGER), false, ANIM_NONE);
            return;
        }
        if (SCENE_ACCOUNT_CENTER.equals(scene)) {
            replaceFragment(new OfficialAccountCenterFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_BIND_ACTION.equals(scene)) {
            replaceFragment(OfficialSelectBindActionFragment.newInstance(SCENE_ACCOUNT_MANAGER), false, ANIM_NONE);
            return;
        }
        if (SCENE_UNBIND_VERIFY.equals(scene)) {
            replaceFragment(OfficialUnbindPhoneVerifyFragment.newInstance(SCENE_ACCOUNT_MANAGER), false, ANIM_NONE);
            return;
        }
        if (SCENE_MODIFY_PASSWORD_VERIFY.equals(scene)) {
            replaceFragment(new OfficialModifyPasswordVerifyFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_MODIFY_PASSWORD.equals(scene)) {
            String verifyToken = intent == null ? "" : intent.getStringExtra(EXTRA_VERIFY_TOKEN);
            replaceFragment(OfficialModifyPasswordFragment.newInstance(verifyToken), false, ANIM_NONE);
            return;
        }
        if (SCENE_BINDING_PHONE.equals(scene)) {
            replaceFragment(OfficialBindingPhoneFragment.newInstance(SCENE_ACCOUNT_MANAGER), false, ANIM_NONE);
            return;
        }
        if (SCENE_CHANGE_PHONE_VERIFY.equals(scene)) {
            String phone = intent == null ? "" : intent.getStringExtra(EXTRA_PHONE);
            replaceFragment(OfficialChangePhoneVerifyFragment.newInstance(phone, SCENE_ACCOUNT_MANAGER), false, ANIM_NONE);
            return;
        }
        if (SCENE_ACCOUNT_MANAGER.equals(scene)) {
            replaceFragment(new OfficialAccountManagerFragment(), false, ANIM_NONE);
            return;
        }
        if (SCENE_WEB.equals(scene)) {
            String title = intent == null ? "" : intent.getStringExtra(EXTRA_WEB_TITLE);
            String url = intent == null ? "" : intent.getStringExtra(EXTRA_WEB_URL);
            // A missing return-scene extra gives null, which returnFromWeb later treats as a
            // return to login.
            String returnScene = intent == null ? SCENE_LOGIN : intent.getStringExtra(EXTRA_RETURN_SCENE);
            replaceFragment(OfficialWebFragment.newInstance(title, url, returnScene), false, ANIM_NONE);
            return;
        }
        if (SCENE_MY_DEVICE.equals(scene)) {
            replaceFragment(new OfficialMyDeviceFragment(), false, ANIM_NONE);
            return;
        }
        // Any unknown scene, including SCENE_LOGIN itself, shows the login fragment with auto
        // login allowed.
        replaceFragment(OfficialLoginFragment.newInstance(false), false, ANIM_NONE);
    }

    /**
     * currentScene is updated before the transaction, so resolveAnimMode compares the previous
     * scene with the target.
     */
    private void navigateTo(String targetScene, Fragment fragment) {
        String fromScene = currentScene;
        currentScene = targetScene;
        applyOrientationByScene(targetScene);
        int anim = resolveAnimMode(fromScene, targetScene);
        replaceFragment(fragment, false, anim);
    }

    /**
     * Picks the transition for a scene change: pay always slides from the bottom, a null target or
     * unchanged scene has none, login and the listed child-to-parent pairs play the back
     * transition, and everything else plays forward.
     */
    private int resolveAnimMode(String fromScene, String toScene) {
        // Checked first, so moving from pay to pay still uses the bottom animation.
        if (SCENE_PAY.equals(toScene)) {
            return ANIM_BOTTOM;
        }
        if (toScene == null || toScene.equals(fromScene)) {
            return ANIM_NONE;
        }
        // Any move to login counts as going back, whatever the source scene.
        if (SCENE_LOGIN.equals(toScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_CENTER.equals(toScene) && SCENE_BIND_ACTION.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_BIND_ACTION.equals(toScene) && SCENE_UNBIND_VERIFY.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_CENTER.equals(toScene) && SCENE_BIND_PHONE.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_BIND_ACTION.equals(toScene) && SCENE_BINDING_PHONE.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_BINDING_PHONE.equals(toScene) && SCENE_CHANGE_PHONE_VERIFY.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_MANAGER.equals(toScene) && SCENE_CHANGE_PHONE_VERIFY.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_CENTER.equals(toScene) && SCENE_ACCOUNT_MANAGER.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_MANAGER.equals(toScene) && SCENE_BIND_ACTION.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_MANAGER.equals(toScene) && SCENE_BIND_PHONE.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_MANAGER.equals(toScene) && SCENE_UNBIND_VERIFY.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_MANAGER.equals(toScene) && SCENE_MODIFY_PASSWORD_VERIFY.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_MANAGER.equals(toScene) && SCENE_MODIFY_PASSWORD.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_CENTER.equals(toScene) && SCENE_WEB.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_ACCOUNT_CENTER.equals(toScene) && SCENE_MY_DEVICE.equals(fromScene)) {
            return ANIM_BACK;
        }
        if (SCENE_MODIFY_PASSWORD_VERIFY.equals(toScene) && SCENE_MODIFY_PASSWORD.equals(fromScene)) {
            return ANIM_BACK;
        }
        // For example phone_code to phone returns ANIM_BACK, while phone to phone_code falls
        // through to ANIM_FORWARD.
        if (SCENE_PHONE.equals(toScene) && SCENE_PHONE_CODE.equals(fromScene)) {
            return ANIM_BACK;
        }
        return ANIM_FORWARD;
    }

    /**
     * Replaces the container's fragment; the four animator ids are enter, exit, pop enter and pop
     * exit, and the pop pair only plays if the transaction was added to the back stack.
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack, int animMode) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (animMode == ANIM_FORWARD) {
            // Forward slides use the back animators for a later pop, so popping looks like going
            // back.
            transaction.setCustomAnimations(
                    getAnimatorId("bravelin_fragment_enter_forward"),
                    getAnimatorId("bravelin_fragment_exit_forward"),
                    getAnimatorId("bravelin_fragment_enter_back"),
                    getAnimatorId("bravelin_fragment_exit_back")
            );
        } else if (animMode == ANIM_BACK) {
            // Back mode mirrors forward: the back animators play now and the forward ones on a
            // pop.
            transaction.setCustomAnimations(
                    getAnimatorId("bravelin_fragment_enter_back"),
                    getAnimatorId("bravelin_fragment_exit_back"),
                    getAnimatorId("bravelin_fragment_enter_forward"),
                    getAnimatorId("bravelin_fragment_exit_forward")
            );
        } else if (animMode == ANIM_BOTTOM) {
            // The bottom animators serve both for the change and for a pop.
            transaction.setCustomAnimations(
                    getAnimatorId("bravelin_fragment_enter_bottom"),
                    getAnimatorId("bravelin_fragment_exit_bottom"),
                    getAnimatorId("bravelin_fragment_enter_bottom"),
                    getAnimatorId("bravelin_fragment_exit_bottom")
            );
        }
        transaction.replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Commit is allowed after state has been saved, so a navigation triggered late by a
        // fragment callback does not throw; such a change may be lost if the activity is then
        // recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Both checks keep a second call, from back press or finishFlow, from running finish and the
     * exit transition twice.
     */
    private void finishSelf() {
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        finish();
        // Must follow finish so it sets the transition for this activity's exit.
        overrideBottomExit();
    }

    /**
     * Any failure while looking up or applying the bottom animations is swallowed so opening and
     * closing never break on it.
     */
    private void overrideBottomEnter() {
        try {
            overridePendingTransition(getAnimId("bravelin_dialog_enter_bottom"), getAnimId("bravelin_dialog_exit_bottom"));
        } catch (Throwable ignored) {
        }
    }

    private void overrideBottomExit() {
        try {
            overridePendingTransition(getAnimId("bravelin_dialog_enter_bottom"), getAnimId("bravelin_dialog_exit_bottom"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * On API 26 with a target SDK of 27 or higher, orientation is left to the activity behind;
     * otherwise it is locked to sensor landscape or portrait according to OfficialUiOrientation.
     */
    private void applyOrientationLikeKkk() {
        if (Build.VERSION.SDK_INT == 26 && getApplicationInfo() != null && getApplicationInfo().targetSdkVersion >= 27) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
            return;
        }
        if (OfficialUiOrientation.isLandscape(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Every scene gets the same orientation rule.
     */
    private void applyOrientationByScene(String scene) {
        applyOrientationLikeKkk();
    }

    /**
     * An empty saved or intent value is treated like a missing one, so the result is never null or
     * empty; without either, it is SCENE_LOGIN.
     */
    private String resolveStartupScene(Bundle savedInstanceState, Intent intent) {
        String scene = null;
        if (savedInstanceState != null) {
            scene = savedInstanceState.getString(EXTRA_SCENE);
        }
        if (TextUtils.isEmpty(scene) && intent != null) {
            scene = intent.getStringExtra(EXTRA_SCENE);
        }
        return TextUtils.isEmpty(scene) ? SCENE_LOGIN : scene;
    }

    /**
     * Uses the named id resource if the app defines one, where 0 means not found, and otherwise
     * generates a fresh view id.
     */
    private int resolveContainerId() {
        int id = ResourcesUtil.getIdId(this, "bravelin_official_login_container");
        return id != 0 ? id : View.generateViewId();
    }

    /**
     * A drawable id of 0 means the resource is absent, and the existing background is then left
     * unchanged.
     */
    private void applyRestartBackground() {
        if (rootContainer == null) {
            return;
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        String name = landscape ? "bravelin_restart_bg_land" : "bravelin_restart_bg";
        int drawableId = ResourcesUtil.getDrawableId(this, name);
        if (drawableId != 0) {
            rootContainer.setBackgroundResource(drawableId);
        }
    }

    private int getAnimatorId(String name) {
        return ResourcesUtil.getAnimatorId(this, name);
    }

    private int getAnimId(String name) {
        return ResourcesUtil.getAnimId(this, name);
    }

    /**
     * Hides the status bar and lays content under it and into short-edge cutouts; it is reapplied
     * on create, resume, restart, focus gain and new intents so the full-screen state is restored
     * whenever the window returns.
     */
    private void applyImmersiveFullscreen() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The cutout mode field is only available from Android P, so older versions just get the
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
    }
}
