/*
 * Builds the official channel's login chooser screen in code and starts each login path from it.
 * onCreateView lays out a welcome bar and a grid of login-mode buttons that only work once the
 * agreement checkbox is ticked. It then calls applyInitialUiState, which either schedules a silent
 * token login after a delay or shows the manual controls. Third-party buttons launch an external
 * authorization, record the pending source and arm a timeout; the result comes back as an
 * OfficialThirdPartyAuthEvent over SecureEventBus, registered only between onStart and onStop.
 * Every remote login goes through doRemoteLogin, whose callbacks run on the main thread and hand a
 * token to onLoginTokenReady, which either reports success or asks the host activity for a
 * real-name step.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialAccountHistory;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.core.OfficialThirdPartyAuthLauncher;
import com.bravelin.channel.official.core.OfficialWechatSdkBridge;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.channel.official.model.OfficialThirdPartyAuthEvent;
import com.bravelin.core.api.Subscribe;
import com.bravelin.core.event.SecureEventBus;
import com.bravelin.core.service.DynamicConfigCenter;
import com.bravelin.core.util.IntentUtil;
import com.bravelin.core.util.ResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Navigation (account, phone, switch account, web page, real-name, finish) is delegated to the
 * host through instanceof checks. When the fragment is hosted by anything other than
 * OfficialLoginActivity, those actions silently do nothing.
 */
public final class OfficialLoginFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {

    /**
     * Argument key read by shouldSkipAutoLogin; newInstance is the only place in this class that
     * writes it.
     */
    private static final String ARG_SKIP_AUTO_LOGIN = "skip_auto_login";
    private static final String UI_SP_NAME = "bravelin_official_ui";

    /**
     * Main-looper handler that carries the delayed auto-login, the third-party timeout and every
     * remote callback hop. It is shared, so each removeCallbacks call targets one specific
     * Runnable and never clears the whole queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Set while an external authorization is in flight. It blocks a second launch in
     * doThirdPartyLogin and is cleared by the timeout, the auth event, any remote login result and
     * onDestroyView.
     */
    private boolean thirdPartyAuthorizing;
    /**
     * Source of the authorization in flight, or empty when there is none. onThirdPartyAuthEvent
     * drops events whose source does not match it, so a late event after the timeout has fired is
     * ignored.
     */
    private String pendingThirdPartySource = "";
      /**
       * Fires 8 seconds after a successful launch, or after the screen starts again, if no matching
       * event has arrived. It is removed while the screen is stopped. It clears the pending state
       * before reporting a timeout error, so the same source cannot be reported twice.
       */
      private final Runnable thirdPartyTimeout = () -> {
        String src = pendingThirdPartySource;
        // An empty source means the event handler or a login result already finished this attempt,
        // so the timeout does nothing.
        if (TextUtils.isEmpty(src)) return;
        thirdPartyAuthorizing = false;
        pendingThirdPartySource = "";
        OfficialUiDispatcher.notifyLoginError(src, "授权超时，请重试");
    };

    /**
     * Mirrors the checkbox; every mode button click checks it first. It starts false and is reset
     * on each onStart, so consent has to be given again whenever the screen comes back to the
     * foreground.
     */
    private boolean agreed;
    private ImageView agreementCheckView;
    private static final long AUTO_LOGIN_DELAY_MS = 2000L;
    private boolean autoLoginCanceled;
    /**
     * Pending delayed auto-login. The field is kept so that a reschedule or onDestroyView can
     * remove exactly this callback from the shared handler.
     */
    private Runnable autoLoginRunnable;

    /**
     * Safe to call before the view exists: only the flag changes until agreementCheckView has been
     * assigned in onCreateView.
     */
    private void resetAgreementCheckState() {
        agreed = false;
        if (agreementCheckView != null) {
            applyImage(agreementCheckView, "bravelin_icon_check");
        }
    }

    /**
     * Chooses between the two start-up modes. When a session token exists and the arguments do not
     * ask to skip, only the welcome bar is shown and a token login is posted after
     * AUTO_LOGIN_DELAY_MS. Otherwise the manual controls are shown at once. For example, with a
     * stored token and skip_auto_login=false, the buttons stay hidden for 2000 ms and the user can
     * still tap the switch-account text during that time.
     */
    private void applyInitialUiState(Context context,
                                     View topHintContainer,
                                     View topSwitchUser,
                                     View loginButtons,
                                     View agreement,
                                     View loginHistory,
                                     View ageLevel,
                                     TextView hintText) {
        // The history is loaded once here; its emptiness decides whether the "recent accounts"
        // link is visible in manual mode, including any fallback from a failed auto-login later
        // on.
        List<OfficialAccountHistory.Item> items = OfficialAccountHistory.load(context);
        boolean hasHistory = items != null && !items.isEmpty();
        boolean hasToken = !TextUtils.isEmpty(OfficialSession.get().getToken());
        boolean shouldAutoLogin = hasToken && !shouldSkipAutoLogin();
        // Re-armed on every call so an earlier cancellation from onDestroyView does not block a
        // freshly built view.
        autoLoginCanceled = false;

        if (hintText != null) {
            hintText.setText("欢迎回来，" + latestAccount(context));
        }

        if (shouldAutoLogin) {
            if (topSwitchUser != null) topSwitchUser.setVisibility(View.VISIBLE);
            if (topHintContainer != null) topHintContainer.setVisibility(View.VISIBLE);

            if (loginButtons != null) loginButtons.setVisibility(View.GONE);
            if (agreement != null) agreement.setVisibility(View.GONE);
            if (loginHistory != null) loginHistory.setVisibility(View.GONE);
            if (ageLevel != null) ageLevel.setVisibility(View.GONE);

            // Drops any auto-login that is still queued, so building the view again never leaves
            // two silent logins running.
            if (autoLoginRunnable != null) {
                main.removeCallbacks(autoLoginRunnable);
            }
            // The Runnable clears its own field first, so later cleanup does not try to remove a
            // callback that has already run.
            autoLoginRunnable = () -> {
                autoLoginRunnable = null;
                // The view may have been torn down during the delay; isAdded and the cancel flag
                // stop a login from starting for a fragment that has gone away.
                if (!isAdded() || autoLoginCanceled) {
                    return;
                }
                // The token is read again at run time instead of being captured, because the
                // session may have been cleared or replaced during the 2-second wait. If it is now
                // empty, the user goes straight to the manual controls.
                String token = OfficialSession.get().getToken();
                if (TextUtils.isEmpty(token)) {
                    showManualLoginMode(topHintContainer, loginButtons, agreement, loginHistory, ageLevel, hasHistory);
                    return;
                }
                if (topHintContainer != null) topHintContainer.setVisibility(View.GONE);
                // Silent mode reports no error. Any failure, empty token or error response instead
                // runs the fallback, which shows the manual buttons with the same history flag.
                doTokenLogin(context, token, true, () -> showManualLoginMode(topHintContainer, loginButtons, agreement, loginHistory, ageLevel, hasHistory));
            };
            main.postDelayed(autoLoginRunnable, AUTO_LOGIN_DELAY_MS);
            return;
        }

        if (topSwitchUser != null) topSwitchUser.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
        showManualLoginMode(topHintContainer, loginButtons, agreement, loginHistory, ageLevel, hasHistory);
    }

    /**
     * The manual layout: hides the welcome bar, shows the mode buttons and the agreement row, and
     * shows the history link only when saved accounts exist. The age badge stays hidden in both
     * modes.
     */
    private void showManualLoginMode(View topHintContainer,
                                     View loginButtons,
                                     View agreement,
                                     View loginHistory,
                                     View ageLevel,
                                     boolean hasHistory) {
        if (topHintContainer != null) topHintContainer.setVisibility(View.GONE);
        if (loginButtons != null) loginButtons.setVisibility(View.VISIBLE);
        if (agreement != null) agreement.setVisibility(View.VISIBLE);
        if (loginHistory != null) loginHistory.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
        if (ageLevel != null) ageLevel.setVisibility(View.GONE);
    }

    /**
     * With no arguments, for example when the fragment was created without newInstance, auto-login
     * is not skipped.
     */
    private boolean shouldSkipAutoLogin() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_SKIP_AUTO_LOGIN, false);
    }
    /**
     * Factory that stores the skip flag in the arguments Bundle, so the flag is available through
     * getArguments on every instance created here.
     */
    static OfficialLoginFragment newInstance(boolean skipAutoLogin) {
        OfficialLoginFragment fragment = new OfficialLoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SKIP_AUTO_LOGIN, skipAutoLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an attached activity no login screen can be built, so a blank View from the
        // inflater's context is returned and no auto-login is scheduled.
        Context context = getActivity();
        if (context == null) {
            return new View(inflater.getContext());
        }
        OfficialRunLogCollector.get().reportSdk("login", "show_login_view", 1, "");
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Translucent dark overlay filling the window behind the whole login screen.
        root.setBackgroundColor(0xB3000000);

        /*
         * Layout adapts to portrait/landscape orientation.
         */
        int orientation = context.getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // In landscape only, side padding narrows the content column; portrait uses the full
        // width.
        if (landscape) {
            parent.setPadding(dp(context, 30), 0, dp(context, 30), 0);
        }
        root.addView(parent);

        RelativeLayout topArea = new RelativeLayout(context);
        // In portrait the top and bottom areas both have weight 1 and split the height equally. In
        // landscape the top area wraps its bar and the bottom area takes all the remaining height.
        LinearLayout.LayoutParams topAreaLp = landscape
            ? new LinearLayout.LayoutParams(-1, -2)
            : new LinearLayout.LayoutParams(-1, 0, 1.0f);
        parent.addView(topArea, topAreaLp);

        LinearLayout top = new LinearLayout(context);
        top.setId(View.generateViewId());
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER);
        applyDrawable(top, "bravelin_tx_bg_black");
        top.setPadding(dp(context, 24), 0, dp(context, 24), 0);
        RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(-2, dp(context, 40));
        topLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The status bar height is reserved only when the window is not in FLAG_FULLSCREEN mode.
        // For example, at density 3 with a 72 px status bar, portrait gives max(dp 20 = 60, 72) =
        // 72 px of top margin; in fullscreen it gives 60.
        int safeTopInset = isImmersiveFullscreen() ? 0 : getStatusBarHeight(context);
        topLp.topMargin = landscape ? Math.max(dp(context, 8), safeTopInset) : Math.max(dp(context, 20), safeTopInset);
        topArea.addView(top, topLp);

        TextView hint = new TextView(context);
        hint.setText("欢迎回来，" + latestAccount(context));
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(16f);
        top.addView(hint);

        TextView switchUser = new TextView(context);
        switchUser.setText("切换账号");
        switchUser.setTextColor(0xFFFF912A);
        switchUser.setTextSize(14f);
        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(-2, -2);
        switchLp.leftMargin = dp(context, 16);
        top.addView(switchUser, switchLp);
        // This text sits inside the welcome bar, so it disappears whenever showManualLoginMode
        // hides that bar.
        switchUser.setOnClickListener(v -> showSwitchAccount());

        RelativeLayout bottomArea = new RelativeLayout(context);
        LinearLayout.LayoutParams bottomAreaLp = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        parent.addView(bottomArea, bottomAreaLp);

        // Ids are generated for the grid, agreement row and history link because the
        // RelativeLayout BELOW rules further down refer to them.
        GridLayout buttons = new GridLayout(context);
        buttons.setId(View.generateViewId());
        buttons.setAlignmentMode(GridLayout.ALIGN_MARGINS);
        RelativeLayout.LayoutParams buttonsLp = new RelativeLayout.LayoutParams(-1, -2);
        buttonsLp.leftMargin = dp(context, 10);
        buttonsLp.rightMargin = dp(context, 10);
        buttonsLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomArea.addView(buttons, buttonsLp);

        List<View> modeButtons = buildModeButtons(context);
        // Rows and columns are set from the button count before any child is added, so GridLayout
        // places the children in that shape.
        configureGrid(context, buttons, modeButtons.size());
        for (View btn : modeButtons) {
            buttons.addView(btn);
        }

        LinearLayout agreement = new LinearLayout(context);
        agreement.setId(View.generateViewId());
        agreement.setOrientation(LinearLayout.HORIZONTAL);
        agreement.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams agreementLp = new RelativeLayout.LayoutParams(-1, -2);
        agreementLp.addRule(RelativeLayout.BELOW, buttons.getId());
        agreementLp.topMargin = dp(context, landscape ? 6 : 10);
        bottomArea.addView(agreement, agreementLp);

        ImageView agreementCheck = new ImageView(context);
        // Kept in a field so resetAgreementCheckState can repaint the box from onStart without
        // rebuilding the view.
        agreementCheckView = agreementCheck;
        applyImage(agreementCheck, "bravelin_icon_check");
        LinearLayout.LayoutParams checkLp = new LinearLayout.LayoutParams(dp(context, 23), dp(context, 23));
        agreement.addView(agreementCheck, checkLp);

        TextView agreeText = new TextView(context);
        agreeText.setText("我已详细阅读并同意");
        agreeText.setTextColor(0xFFBFBFBF);
        agreeText.setTextSize(14f);
        LinearLayout.LayoutParams agreeTextLp = new LinearLayout.LayoutParams(-2, -2);
        agreeTextLp.leftMargin = dp(context, 3);
        agreement.addView(agreeText, agreeTextLp);

        TextView protocol = new TextView(context);
        protocol.setText("游戏用户服务协议");
        protocol.setTextColor(0xFF0C7DD3);
        protocol.setTextSize(14f);
        agreement.addView(protocol);

        TextView andText = new TextView(context);
        andText.setText("和");
        andText.setTextColor(0xFFBFBFBF);
        andText.setTextSize(14f);
        agreement.addView(andText);

        TextView privacy = new TextView(context);
        privacy.setText("隐私政策");
        privacy.setTextColor(0xFF0C7DD3);
        privacy.setTextSize(14f);
        agreement.addView(privacy);

        // The doc type keys passed here choose both the URL lookup in resolveDocUrl and the page
        // title in docTitle.
        protocol.setOnClickListener(v -> openDocPage(context, "xieyi"));
        privacy.setOnClickListener(v -> openDocPage(context, "yinsi"));

        // Runs after agreementCheckView is assigned, so both the flag and the icon start
        // unchecked.
        resetAgreementCheckState();
        // Toggling the checkbox flips the flag and swaps the icon in one step, so the two never
        // disagree.
        agreementCheck.setOnClickListener(v -> {
            agreed = !agreed;
            applyImage(agreementCheck, agreed ? "bravelin_icon_checked" : "bravelin_icon_check");
        });

        TextView loginHistory = new TextView(context);
        loginHistory.setId(View.generateViewId());
        loginHistory.setText("最近登录账号");
        loginHistory.setTextColor(0xFFFF912A);
        loginHistory.setTextSize(14f);
        loginHistory.setGravity(Gravity.CENTER_HORIZONTAL);
        // Underlines the "recent accounts" text by adding the paint flag without clearing any
        // flags already set.
        TextPaint paint = loginHistory.getPaint();
        if (paint != null) {
            paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            paint.setAntiAlias(true);
        }
        RelativeLayout.LayoutParams historyLp = new RelativeLayout.LayoutParams(-2, -2);
        historyLp.addRule(RelativeLayout.BELOW, agreement.getId());
        historyLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        historyLp.topMargin = dp(context, landscape ? 8 : 14);
        bottomArea.addView(loginHistory, historyLp);
        loginHistory.setOnClickListener(v -> showSwitchAccount());

        // Built hidden. Both start-up modes keep it GONE, so its click handler is reachable only
        // if other code makes it visible.
        ImageView age = new ImageView(context);
        age.setVisibility(View.GONE);
        applyImage(age, "bravelin_age_level_12");
        RelativeLayout.LayoutParams ageLp = new RelativeLayout.LayoutParams(dp(context, 25), dp(context, 30));
        ageLp.addRule(RelativeLayout.BELOW, loginHistory.getId());
        ageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ageLp.topMargin = dp(context, landscape ? 8 : 14);
        ageLp.bottomMargin = dp(context, landscape ? 8 : 14);
        bottomArea.addView(age, ageLp);
        age.setOnClickListener(v -> openDocPage(context, "age"));

        // Runs last, after every view it toggles has been created and attached.
        applyInitialUiState(context, top, switchUser, buttons, agreement, loginHistory, age, hint);
        return root;
    }

    /**
     * Consumes every back press. It reports a cancel with source "unknown", because the chooser
     * itself has no login source, then ends the flow through the host.
     */
    @Override
    public boolean onBackPressed() {
        OfficialUiDispatcher.notifyLoginCancel("unknown");
        finishFlow();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing only while started means auth events posted between onStop and the next
        // onStart are not delivered to this fragment.
        SecureEventBus.register(this);
        // Clears consent each time the fragment becomes visible again, for example on return from
        // a web page or an external authorization app.
        resetAgreementCheckState();
        // The wait for an authorization still pending starts again on return from its app.
        if (thirdPartyAuthorizing) {
            main.postDelayed(thirdPartyTimeout, 8000L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SecureEventBus.unregister(this);
        // Time spent in the authorizing app does not count towards the wait.
        main.removeCallbacks(thirdPartyTimeout);
    }

    /**
     * Builds one grid cell: a background panel holding an icon and a bold label, with an optional
     * badge in the top corner. The cell only forwards clicks to the given listener after the
     * agreement is ticked.
     */
    private View buildModeButton(Context context,
                                 String text,
                                 String iconNormal,
                                 String iconPressed,
                                 String bgName,
                                 String badgeName,
                                 View.OnClickListener listener) {
        FrameLayout container = new FrameLayout(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER);
        applyDrawable(panel, bgName);
        panel.setPadding(dp(context, 11), dp(context, 11), dp(context, 11), dp(context, 11));
        container.addView(panel, new FrameLayout.LayoutParams(-1, -2));

        ImageView icon = new ImageView(context);
        int normalId = ResourcesUtil.getDrawableId(context, iconNormal);
        int pressedId = ResourcesUtil.getDrawableId(context, iconPressed);
        if (normalId != 0) icon.setImageResource(normalId);
        panel.addView(icon, new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));

        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(14f);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
        labelLp.leftMargin = dp(context, 4);
        panel.addView(label, labelLp);

        // The outer FrameLayout is the touch and click target, so taps on the badge or the padding
        // also count as a press.
        View clickTarget = container;
        // A null or empty badge name adds no badge view at all.
        if (!TextUtils.isEmpty(badgeName)) {
            ImageView badge = new ImageView(context);
            applyImage(badge, badgeName);
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(dp(context, 25), dp(context, 25));
            badgeLp.gravity = Gravity.END | Gravity.TOP;
            container.addView(badge, badgeLp);
        }

        // Swap the icon while pressed; the click itself is handled below.
        clickTarget.setOnTouchListener((v, event) -> {
            // A pressed icon id of 0 (drawable not found) leaves the normal icon in place. The
            // icon is restored on both UP and CANCEL, so dragging off the button does not leave it
            // stuck in the pressed look.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (pressedId != 0) icon.setImageResource(pressedId);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                if (normalId != 0) icon.setImageResource(normalId);
            }
            // Returning false leaves the event unconsumed, so the click listener set below still
            // fires.
            return false;
        });
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Width 0 with a column weight of 1 makes every column take an equal share of the grid's
        // width.
        lp.width = 0;
        lp.height = -2;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setMargins(dp(context, 5), dp(context, 5), dp(context, 5), dp(context, 5));
        clickTarget.setLayoutParams(lp);

        clickTarget.setOnClickListener(v -> {
            // Without consent a long toast asks the user to read and accept the service agreement
            // and privacy policy, and the mode's listener is never called.
            if (!agreed) {
                Toast.makeText(context, "请先阅读并同意游戏用户服务协议和隐私政策", Toast.LENGTH_LONG).show();
                return;
            }
            listener.onClick(v);
        });
        return clickTarget;
    }

    /**
     * Maps the button count to a grid shape: 0 gives 1x1, 1 to 3 give a single row, 4 gives one
     * row in landscape or 2x2 in portrait, and 5 or more give three columns in two rows. Five
     * buttons, for example, fill the first row and leave two cells in the second.
     */
    private void configureGrid(Context context, GridLayout grid, int size) {
        if (size <= 0) {
            grid.setColumnCount(1);
            grid.setRowCount(1);
            return;
        }
        if (size <= 3) {
            grid.setColumnCount(size);
            grid.setRowCount(1);
            return;
        }
        if (size == 4) {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                grid.setColumnCount(4);
                grid.setRowCount(1);
            } else {
                grid.setColumnCount(2);
                grid.setRowCount(2);
            }
            return;
        }
        grid.setColumnCount(3);
        grid.setRowCount(2);
    }

    /**
     * Leaves the current image unchanged when the drawable name cannot be resolved (id 0).
     */
    private void applyImage(ImageView view, String name) {
        int id = ResourcesUtil.getDrawableId(view.getContext(), name);
        if (id != 0) {
            view.setImageResource(id);
        }
    }

    private void applyDrawable(View view, String name) {
        OfficialUiStyle.applyBackground(view, name);
    }

    /**
     * Combines the merged config with the login_type list. An absent or empty list shows the
     * account mode, and the douyin mode when a client key exists. The phone mode is always added.
     * The wechat mode follows the same rule as douyin, with an app id as its key. With login_type
     * ["douyin"] and no keys, for example, only the phone button appears.
     */
    private List<View> buildModeButtons(Context context) {
        /*
         * Login modes are filtered by the configured login types and available app keys;
         * account login is the fallback when nothing else is shown.
         */
        List<View> buttons = new ArrayList<>();
        // The merge is shallow: a top-level key in the channel config replaces the whole value
        // from init data, nested maps included.
        Map<String, Object> data = mergeConfigData();
        // The list may arrive as a real List or as text; an empty result means "no restriction" to
        // the checks below.
        Set<String> loginTypes = parseLoginTypes(data.get("login_type"));
        boolean hasLoginTypeConfig = !loginTypes.isEmpty();
        // The first non-empty value wins, so the order of these paths sets the priority between
        // the nested and flat config layouts.
        String wxAppId = firstNonEmpty(
                readNestedString(data, "app_cfg", "wechat", "appid"),
                readNestedString(data, "app_cfg", "wechat", "app_id"),
                readNestedString(data, "wechat", "appid"),
                readNestedString(data, "wechat", "app_id"),
                readNestedString(data, "channel_conf", "wx_app_id"),
                readNestedString(data, "wx_app_id"),
                readNestedString(data, "wx_appid"),
                readNestedString(data, "wechat_appid")
        );
        String douyinClientKey = firstNonEmpty(
                readNestedString(data, "app_cfg", "douyin", "client_key"),
                readNestedString(data, "douyin", "client_key"),
                readNestedString(data, "douyin_client_key")
        );

        boolean showAccountMode = !hasLoginTypeConfig || loginTypes.contains("account");
        boolean showPhoneMode = true;
        boolean showWechatMode = (!hasLoginTypeConfig || containsAnyLoginType(loginTypes, "wechat"))
                && !TextUtils.isEmpty(wxAppId);
        boolean showDouyinMode = (!hasLoginTypeConfig || loginTypes.contains("douyin"))
                && !TextUtils.isEmpty(douyinClientKey);

        if (showAccountMode) {
            buttons.add(buildModeButton(context, "账号登录",
                    "bravelin_login_account_user", "bravelin_login_account_user", "bravelin_button_bg_yellow",
                    null, v -> showAccountFragment()));
        }
        if (showPhoneMode) {
            buttons.add(buildModeButton(context, "手机登录",
                    "bravelin_login_phone", "bravelin_login_phone", "bravelin_button_bg_blue",
                    "bravelin_login_tuijian", v -> showPhoneLogin()));
        }
        if (showWechatMode) {
            buttons.add(buildModeButton(context, "微信登录",
                    "bravelin_login_wx", "bravelin_login_wx", "bravelin_button_bg_green", null,
                    v -> doThirdPartyLogin(context, "wechat")));
        }
        if (showDouyinMode) {
            buttons.add(buildModeButton(context, "抖音登录",
                    "bravelin_login_douyin", "bravelin_login_douyin", "bravelin_button_bg_black", null,
                    v -> doThirdPartyLogin(context, "douyin")));
        }

        if (buttons.isEmpty()) {
            buttons.add(buildModeButton(context, "账号登录",
                    "bravelin_login_account_user", "bravelin_login_account_user", "bravelin_button_bg_yellow",
                    null, v -> showAccountFragment()));
        }
        return buttons;
    }

    /**
     * Accepts either a List, whose non-null items are turned into trimmed strings, or a String,
     * which may be wrapped in brackets and contain quoted items. For example, the text ["account",
     * "douyin"] loses its brackets, is split on commas, and each trimmed item loses its quotes,
     * giving {account, douyin}. Any other type, or null, gives an empty set.
     */
    private Set<String> parseLoginTypes(Object raw) {
        Set<String> out = new HashSet<>();
        if (raw instanceof List<?>) {
            List<?> items = (List<?>) raw;
            for (Object item : items) {
                if (item == null) continue;
                String value = String.valueOf(item).trim();
                if (!value.isEmpty()) out.add(value);
            }
            return out;
        }
        if (!(raw instanceof String)) {
            return out;
        }
        String text = ((String) raw).trim();
        if (text.isEmpty()) return out;
        // Only one outer pair of brackets is removed; items are split on plain commas without
        // quote handling, so a quoted value that contains a comma gets split.
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        String[] parts = text.split(",");
        for (String part : parts) {
            if (part == null) continue;
            String value = part.trim();
            // The length check stops a lone quote character from being treated as an opening and
            // closing pair; such a value is kept as it is.
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    private boolean containsAnyLoginType(Set<String> loginTypes, String... aliases) {
        if (loginTypes == null || loginTypes.isEmpty() || aliases == null || aliases.length == 0) {
            return false;
        }
        for (String type : loginTypes) {
            if (TextUtils.isEmpty(type)) continue;
            for (String alias : aliases) {
                if (!TextUtils.isEmpty(alias) && alias.equalsIgnoreCase(type.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the keys through nested Maps, for example data → "app_cfg" → "wechat" → "appid". It
     * returns the last value as trimmed text, or "" when the root is null, a key is missing, or
     * any step before the last is not a Map. A non-string leaf such as the number 123 comes back
     * as "123".
     */
    private String readNestedString(Map<String, Object> root, String...keys) {
        if (root == null || keys == null || keys.length == 0) return "";
        Object current = root;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map)) return "";
            Object next = ((Map<?, ?>) current).get(keys[i]);
            if (i == keys.length - 1) {
                return next == null ? "" : String.valueOf(next).trim();
            }
            current = next;
        }
        return "";
    }

    /**
     * Returns the first argument that is neither null nor empty, or "" when there is none.
     */
    private String firstNonEmpty(String...values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Starts from the session's init data and then overlays the channel config, so the channel
     * config wins on any top-level key present in both. A fresh HashMap is returned each time, so
     * callers can read it without touching either source.
     */
    private Map<String, Object> mergeConfigData() {
        Map<String, Object> merged = new HashMap<>();
        Map<String, Object> initData = OfficialSession.get().getInitData();
        if (initData != null && !initData.isEmpty()) {
            merged.putAll(initData);
        }
        Map<String, Object> channelConf = DynamicConfigCenter.getChannelConfData();
        if (channelConf != null && !channelConf.isEmpty()) {
            merged.putAll(channelConf);
        }
        return merged;
    }

    private void showAccountFragment() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showAccountLogin();
        }
    }

    private void showPhoneLogin() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showPhoneLogin();
        }
    }
    private void showSwitchAccount() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showSwitchAccount();
        }
    }

    /**
     * Starts an external authorization for the given source. It refuses while another one is
     * pending and when the source's client app package is not installed. The pending source is
     * recorded before the launch so the returned event can be matched to it.
     */
    private void doThirdPartyLogin(Context context, String source) {
        if (thirdPartyAuthorizing) {
            Toast.makeText(context, "请稍候", Toast.LENGTH_LONG).show();
            return;
        }
        // The install check uses only the package name; any failure to look up the package counts
        // as not installed.
        if ("wechat".equals(source) && !isPackageInstalled(context, "com.tencent.mm")) {
            Toast.makeText(context, "未安装微信客户端，请安装后再登录", Toast.LENGTH_LONG).show();
            return;
        }
        if ("douyin".equals(source) && !isPackageInstalled(context, "com.ss.android.ugc.aweme")) {
            Toast.makeText(context, "未安装抖音客户端，请安装后再登录", Toast.LENGTH_LONG).show();
            return;
        }
        // State is set before launch, and any old timeout is removed, so a timeout left from an
        // earlier attempt cannot cancel this one.
        thirdPartyAuthorizing = true;
        pendingThirdPartySource = source;
        main.removeCallbacks(thirdPartyTimeout);
        boolean ok = OfficialThirdPartyAuthLauncher.launch(context, source);
                // If the launcher reports failure, the pending state is rolled back right away and
                // no timeout is armed, so the user can tap again at once.
                if (!ok) {
            thirdPartyAuthorizing = false;
            pendingThirdPartySource = "";
            Toast.makeText(context, "授权拉起失败，请稍后重试", Toast.LENGTH_LONG).show();
            return;
        }
        // The timeout is armed only after a successful launch.
        main.postDelayed(thirdPartyTimeout, 8000L);
    }

    /**
     * getPackageInfo throws when the package is absent; catching Throwable also turns any other
     * lookup error into false.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Opens a policy page, preferring the host activity's in-app web view with a matching title.
     * The system URL opener is used only when the host is some other activity. A blank URL, or a
     * failed open, shows the same "address is empty" toast.
     */
    private void openDocPage(Context context, String type) {
        String url = resolveDocUrl(type);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "地址为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showWeb(docTitle(type), url);
            return;
        }
        if (!IntentUtil.openUrl(context, url)) {
            Toast.makeText(context, "地址为空", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Page titles for the three doc types; any other type gets an empty title.
     */
    private String docTitle(String type) {
        if ("xieyi".equals(type)) return "游戏用户服务协议";
        if ("yinsi".equals(type)) return "隐私政策";
        if ("age".equals(type)) return "适龄提示";
        return "";
    }

    /**
     * Looks up a type-specific URL in the init data, trying the nested paths first for the user
     * agreement, privacy policy and age terms. If none is found, it builds one from a shared base
     * URL, using "&" when the base already has a query. For example, a base of host/p?x=1 with
     * type yinsi gives host/p?x=1&fw_doc_type=yinsi&os=1. With no base at all, the result is "".
     */
    private String resolveDocUrl(String type) {
        // Only the session's init data is used here, not the channel overlay merged for the button
        // config.
        Map<String, Object> data = OfficialSession.get().getInitData();
        if ("xieyi".equals(type)) {
            String gameProtocol = firstNonEmpty(
                    readNestedString(data, "api_cfg", "policy", "user_agreement", "url"),
                    readNestedString(data, "policy", "user_agreement", "url"),
                    readNestedString(data, "user_agreement", "url")
            );
            if (!TextUtils.isEmpty(gameProtocol)) {
                return gameProtocol;
            }
        } else if ("yinsi".equals(type)) {
            String privacy = firstNonEmpty(
                    readNestedString(data, "api_cfg", "policy", "privacy_policy", "url"),
                    readNestedString(data, "policy", "privacy_policy", "url"),
                    readNestedString(data, "privacy_policy", "url")
            );
            if (!TextUtils.isEmpty(privacy)) {
                return privacy;
            }
        } else if ("age".equals(type)) {
            String age = firstNonEmpty(
                    readNestedString(data, "api_cfg", "policy", "age_terms"),
                    readNestedString(data, "policy", "age_terms"),
                    readNestedString(data, "age_terms")
            );
            if (!TextUtils.isEmpty(age)) {
                return age;
            }
        }
        String base = firstNonEmpty(
                readNestedString(data, "help_cfg", "user_privacy_url"),
                readNestedString(data, "user_privacy_url")
        );
        if (TextUtils.isEmpty(base)) return "";
        String sep = base.contains("?") ? "&" : "?";
        return base + sep + "fw_doc_type=" + type + "&os=1";
    }

    private void doPhoneOneClick(Context context) { Map<String, Object> data = new HashMap<>();
        data.put("token", "oneclick_token_placeholder");
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.login(context, "phoneOneclick", data, null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialLoginFragment.this);
                    thirdPartyAuthorizing = false;
                    pendingThirdPartySource = "";
                    main.removeCallbacks(thirdPartyTimeout);
                    OfficialSession.get().updateLoginProfile(response.data);
                    OfficialRegisterReportHelper.reportIfRegisterLogin("phone", response.data);
                    String userId = takeFirstString(response.data, "open_id", "user_id", "uid");
                    String token = takeFirstString(response.data, "ltoken", "token");
                    if (TextUtils.isEmpty(userId)) userId = "user_remote";
                    if (TextUtils.isEmpty(token)) {
                        showPhoneLogin();
                        return;
                    }
                    onLoginTokenReady(userId, token, "phone");
                });
            }

            @Override
            public void onError(int code, String message, Throwable throwable) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialLoginFragment.this);
                    thirdPartyAuthorizing = false;
                    pendingThirdPartySource = "";
                    main.removeCallbacks(thirdPartyTimeout);
                    showPhoneLogin();
                });
            }
        });
    }

    private void doTokenLogin(Context context, String token) {
        doTokenLogin(context, token, false, null);
    }

    /**
     * Token login. An empty token either shows a toast and reports an error, or, in silent mode,
     * only runs the fallback. Otherwise it sends the token as ltoken together with the session's
     * login id type.
     */
    private void doTokenLogin(Context context, String token, boolean silent, Runnable onSilentFail) {
        if (TextUtils.isEmpty(token)) {
            if (!silent) {
                Toast.makeText(context, "本地无 token", Toast.LENGTH_LONG).show();
                OfficialUiDispatcher.notifyLoginError("token", "empty token");
            } else if (onSilentFail != null) {
                onSilentFail.run();
            }
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("ltoken", token);
        int loginIdType = OfficialSession.get().getLoginIdType();
        // When the session has no positive login id type but a bound phone exists, the id type
        // falls back to 2.
        if (loginIdType <= 0 && !TextUtils.isEmpty(OfficialSession.get().getBoundPhone())) {
            loginIdType = 2;
        }
        data.put("loginid_type", loginIdType);
        // Results are reported under the source "token", whichever original login produced the
        // token.
        doRemoteLogin(context, "ltoken", data, "token", silent, onSilentFail);
    }

    private void doRemoteLogin(Context context, String mod, Map<String, Object> data, String source) {
        doRemoteLogin(context, mod, data, source, false, null);
    }

    /**
     * Shared remote login. It shows the loading dialog, calls OfficialSdk.login with the given mod
     * and payload, and handles both outcomes on the main looper. The silent flag chooses between
     * reporting errors to the dispatcher and running the fallback Runnable.
     */
    private void doRemoteLogin(Context context, String mod, Map<String, Object> data, String source, boolean silent, Runnable onSilentFail) {
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.login(context, mod, data, null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                // Posting to the main looper means views, the loading dialog and the pending-state
                // fields are touched on the UI thread, whichever thread runs the SDK callback.
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialLoginFragment.this);
                    // Any success or failure also ends a pending third-party attempt, so its
                    // timeout cannot fire after the result is known.
                    thirdPartyAuthorizing = false;
                    pendingThirdPartySource = "";
                    main.removeCallbacks(thirdPartyTimeout);
                    // The profile is stored and the register report is sent before the token
                    // check, so both happen even when the response carries no usable token.
                    OfficialSession.get().updateLoginProfile(response.data);
                    OfficialRegisterReportHelper.reportIfRegisterLogin(source, response.data);
                    String userId = takeFirstString(response.data, "open_id", "user_id", "uid");
                    String token = takeFirstString(response.data, "ltoken", "token");
                    if (TextUtils.isEmpty(userId)) userId = "user_remote";
                    // A response without ltoken or token is a failure. A missing user id is not:
                    // it falls back to "user_remote".
                    if (TextUtils.isEmpty(token)) {
                        if (!silent) {
                            OfficialUiDispatcher.notifyLoginError(source, "empty token");
                        } else if (onSilentFail != null) {
                            onSilentFail.run();
                        }
                        return;
                    }
                    onLoginTokenReady(userId, token, source);
                });
            }

            @Override
            public void onError(int code, String message, Throwable throwable) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialLoginFragment.this);
                    thirdPartyAuthorizing = false;
                    pendingThirdPartySource = "";
                    main.removeCallbacks(thirdPartyTimeout);
                    // Non-silent failures report the message from OfficialErrorMessageResolver,
                    // which falls back to a generic "login failed" text.
                    if (!silent) {
                        OfficialUiDispatcher.notifyLoginError(source,
                                OfficialErrorMessageResolver.resolveToastMessage(code, message, throwable, "登录失败"));
                    } else if (onSilentFail != null) {
                        onSilentFail.run();
                    }
                });
            }
        });
    }

    /**
     * Bus callback for a finished external authorization. The pending state is cleared first, and
     * only then does it branch into cancel, failure, or a remote login for the returned code or
     * token.
     */
    @Subscribe
    public void onThirdPartyAuthEvent(OfficialThirdPartyAuthEvent event) {
        if (event == null || !isAdded()) return;
        // Events arriving when nothing is pending, or for a different source, are dropped. This
        // also covers events that arrive after the timeout has already reported an error.
        if (TextUtils.isEmpty(pendingThirdPartySource)) return;
        if (!TextUtils.equals(pendingThirdPartySource, event.source)) return;
        thirdPartyAuthorizing = false;
        pendingThirdPartySource = "";
        // The pending state and timeout are cleared before the activity check, so an event that
        // arrives while no activity is attached still ends the attempt.
        main.removeCallbacks(thirdPartyTimeout);
        Context context = getActivity();
        if (context == null) return;

        if (event.canceled) {
            OfficialUiDispatcher.notifyLoginCancel(event.source);
            return;
        }

        // An empty auth value is a failure; the event's own message is used if it has one,
        // otherwise a generic "authorization failed" text.
        if (TextUtils.isEmpty(event.authValue)) {
            if (!TextUtils.isEmpty(event.message)) {
                OfficialUiDispatcher.notifyLoginError(event.source, event.message);
            } else {
                OfficialUiDispatcher.notifyLoginError(event.source, "授权失败");
            }
            return;
        }

        // The wechat auth state is cached before buildThirdPartyLoginData reads the state back
        // through getLastAuthState.
        if ("wechat".equals(event.source) && !TextUtils.isEmpty(event.authState)) {
            OfficialWechatSdkBridge.cacheAuthState(event.authState);
        }
        // A null or empty payload is reported with the event's message, which may itself be empty
        // here.
        Map<String, Object> data = buildThirdPartyLoginData(event.source, event.authValue);
        if (data == null || data.isEmpty()) {
            OfficialUiDispatcher.notifyLoginError(event.source, event.message);
            return;
        }
        // The remote mod comes from modFromSource, and this call is never silent, so failures
        // always reach the dispatcher.
        doRemoteLogin(context, modFromSource(event.source), data, event.source);
    }

    /**
     * Shapes the login payload for each source. qq sends its value as token. wechat sends it as
     * code, adding appid and state when they are known. douyin sends only code. Any other source
     * is wrapped as channel_login_data holding that source and its token. An empty auth value
     * returns null.
     */
    private Map<String, Object> buildThirdPartyLoginData(String source, String authValue) {
        if (TextUtils.isEmpty(authValue)) return null;
        Map<String, Object> data = new HashMap<>();
        if ("qq".equals(source)) {
            data.put("token", authValue);
            return data;
        }
        if ("wechat".equals(source)) {
            String appId = OfficialWechatSdkBridge.resolveWxAppIdFromConfig();
            String state = OfficialWechatSdkBridge.getLastAuthState();
            data.put("code", authValue);
            if (!TextUtils.isEmpty(appId)) {
                data.put("appid", appId);
            }
            if (!TextUtils.isEmpty(state)) {
                data.put("state", state);
            }
            return data;
        }
        if ("douyin".equals(source)) {
            data.put("code", authValue);
            return data;
        }
        Map<String, Object> channelLoginData = new HashMap<>();
        channelLoginData.put("source", source);
        channelLoginData.put("token", authValue);
        data.put("channel_login_data", channelLoginData);
        return data;
    }

    /**
     * Cancels everything tied to this view: pending third-party state, the queued auto-login, the
     * timeout and the loading dialog. Callbacks that are already queued therefore find nothing
     * pending and no live view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        thirdPartyAuthorizing = false;
        pendingThirdPartySource = "";
        // The flag makes an auto-login Runnable that still runs return early, in addition to
        // removing it from the queue.
        autoLoginCanceled = true;
        if (autoLoginRunnable != null) {
            main.removeCallbacks(autoLoginRunnable);
            autoLoginRunnable = null;
        }
        main.removeCallbacks(thirdPartyTimeout);
        OfficialLoadingDialogHelper.dismiss(this);
    }
    /**
     * Stores the new credentials in the session before checking real-name status. A verified
     * account reports success and closes the flow. Any other account goes to the host's real-name
     * step with the same user id, token and source.
     */
    private void onLoginTokenReady(String userId, String token, String source) {
        OfficialSession.get().updateLogin(userId, token);
        if (OfficialSession.get().isRealNameVerified()) {
            OfficialUiDispatcher.dispatchLoginSuccess(getActivity(), userId, token, source);
            finishFlow();
            return;
        }
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showRealName(userId, token, source);
        }
    }

    private void finishFlow() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).finishFlow();
        }
    }

    /**
     * Maps an auth source to the SDK login mod; any unrecognised source falls back to
     * "accountPassword".
     */
    private String modFromSource(String source) {
        if ("wechat".equals(source)) return "snsWechat";
        if ("douyin".equals(source)) return "douyin";
        if ("qq".equals(source)) return "snsQQ";
        return "accountPassword";
    }

    /**
     * Returns the first key whose value is non-null, turned into a string, even when that string
     * is empty. For example, open_id "" beats a non-empty user_id, and the caller then replaces
     * the empty user id with "user_remote".
     */
    private String takeFirstString(Map<String, Object> data, String... keys) {
        if (data == null || keys == null) return "";
        for (String key : keys) {
            Object value = data.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, 20 dp at density 2.75
     * gives 55 + 0.5 = 55.5, which truncates to 55.
     */
    private int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    /**
     * Reads the platform's status bar height dimension; returns 0 when that resource cannot be
     * found.
     */
    private int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id <= 0) return 0;
        return context.getResources().getDimensionPixelSize(id);
    }

    private boolean isImmersiveFullscreen() {
        if (getActivity() == null || getActivity().getWindow() == null) return false;
        int flags = getActivity().getWindow().getAttributes().flags;
        // Checks only the legacy FLAG_FULLSCREEN window flag.
        return (flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Welcome-bar name, tried in this order: the session user name, then the account of the first
     * history item, then the session user id, and finally the guest label "游客" when all are empty.
     */
    private String latestAccount(Context context) {
        String session = OfficialSession.get().getUserName();
        if (!TextUtils.isEmpty(session)) return session;
        List<OfficialAccountHistory.Item> items = OfficialAccountHistory.load(context);
        if (items != null && !items.isEmpty() && !TextUtils.isEmpty(items.get(0).account)) {
            return items.get(0).account;
        }
        String userId = OfficialSession.get().getUserId();
        return TextUtils.isEmpty(userId) ? "游客" : userId;
    }
}
