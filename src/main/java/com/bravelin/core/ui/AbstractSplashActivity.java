/*
 * Shows a fullscreen splash screen with an optional asset image, a title and a waiting text, and
 * enters the subclass's main activity once every gate below has passed. It starts a shared SDK
 * init preload and waits for it to succeed or fail, then checks the subclass's readiness hook, the
 * stored privacy agreement and a minimum display time. Agreement is read from SharedPreferences
 * and tied to a version signature built from the latest init data. When agreement is missing or
 * that signature has changed, a WebView privacy dialog appears; declining opens a second dialog
 * that offers exit or agree. The checker runnable is the single entry gate and runs only when
 * posted, from onResume, requestMainCheck, the init callbacks and the agree handler.
 */
package com.bravelin.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractSplashActivity extends Activity {

    // 加载本地隐私页时使用的基础地址。
    private static final String LOCAL_PRIVACY_BASE_URL = "https://appassets.androidplatform.net/";

    /**
     * Ensures the preload is requested at most once per activity instance; it is volatile because
     * it is read and written alongside the init callback state.
     */
    private volatile boolean sdkInitRequested;
    /**
     * Set true when the preload succeeds or fails, or immediately when auto init is disabled, so
     * an init error never blocks entry on its own.
     */
    private volatile boolean sdkInitFinished;
    /**
     * Cached result of refreshPrivacyAgreementState, recomputed before every decision that depends
     * on it; it is forced true when the privacy dialog is disabled.
     */
    private boolean privacyAgreed;
    /**
     * Empty when there is no init data or no policy versions; it is stored next to the agreed flag
     * so a later version change invalidates the agreement.
     */
    private String currentPolicyVersionSignature = "";
    /**
     * Drops a second agree click while the first is being processed; it is reset in a finally
     * block so a failed save does not lock the button.
     */
    private boolean privacyAgreeHandling;
    /**
     * Set once by the exit path; after that, both dialogs ignore their buttons and no new dialog
     * opens.
     */
    private boolean privacyExitRequested;
    private Dialog privacyDialog;
    private Dialog disagreeDialog;
    /**
     * Bound to the main looper so the checker and the delayed entry run on the UI thread whichever
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable goMainRunnable = this::goMain;
    /**
     * Wall-clock start time, used with getMinSplashDurationMs to compute how long entry must still
     * wait.
     */
    private long splashStartAt;
    /**
     * Once true, the checker and requestMainCheck do nothing, so the main activity is started at
     * most once.
     */
    private boolean startedMain;
    private TextView statusView;

    /**
     * These two flags make the privacy "start" (1) and "done" (4) reports fire at most once per
     * activity instance.
     */
    private boolean privacyStartReported;
    private boolean privacyDoneReported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start time is recorded first, so the minimum splash time counts from creation and
        // not from first draw.
        splashStartAt = System.currentTimeMillis();

        applyFullscreen();

        // Privacy state is read before init is requested because, with auto init disabled,
        // requestSdkInitIfNeeded posts a main check straight away.
        refreshPrivacyAgreementState();
        requestSdkInitIfNeeded();

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.BLACK);

        String title = getSplashTitle();
        String subtitle = getWaitingText();
        String asset = buildImageAssetPath();

        // buildImageAssetPath returns null when no file name is configured, and then no image view
        // is created. If neither the named file nor the directory fallback decodes, only the black
        // background remains.
        if (!TextUtils.isEmpty(asset)) {
            ImageView iv = new ImageView(this);
            Bitmap bm = loadBitmapFromAssets(asset);
            if (bm == null) {
                // 兜底：在同一目录下找一张可用图片。
                String fallback = findFirstImageInAssetsDir(getSplashImageAssetDir());
                if (!TextUtils.isEmpty(fallback)) {
                    bm = loadBitmapFromAssets(fallback);
                }
            }
            if (bm != null) {
                iv.setImageBitmap(bm);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                iv.setLayoutParams(fp);
                root.addView(iv);
            }
        }

        // The text column is added to the FrameLayout after the image, so it draws on top of it,
        // centred on the full screen.
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView tv = new TextView(this);
        tv.setTextSize(22);
        tv.setText(title);
        ll.addView(tv);

        statusView = new TextView(this);
        statusView.setTextSize(14);
        statusView.setText(subtitle);
        statusView.setPadding(0, dp(12), 0, 0);
        ll.addView(statusView);
        root.addView(ll);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreen();
        // The dialog check and the entry check run on every resume, so entry is retried after
        // onPause removed any pending work.
        maybeShowPrivacyDialog();
        handler.post(checker);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyFullscreen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pending check and any delayed entry while paused. onResume posts the check
        // again.
        handler.removeCallbacks(checker);
        handler.removeCallbacks(goMainRunnable);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed here so their windows are not left attached to a destroyed
        // activity.
        super.onDestroy();
        safeDismiss(privacyDialog);
        safeDismiss(disagreeDialog);
    }

    protected String getSplashTitle() {
        return "";
    }

    protected String getWaitingText() {
        return "";
    }

    /**
     * A subclass that returns false here must call requestMainCheck when it becomes ready, because
     * the checker is not polled.
     */
    protected boolean isReadyToEnterMain() {
        return true;
    }

    /**
     * Removing the pending checker before posting collapses repeated calls into one queued run.
     * Posting through the main handler lets callers on other threads trigger it.
     */
    protected final void requestMainCheck() {
        if (startedMain || isFinishing()) {
            return;
        }
        handler.removeCallbacks(checker);
        handler.post(checker);
    }

    protected boolean shouldAutoRequestSdkInit() {
        return true;
    }

    /**
     * Ready means auto init is turned off or the preload has reported back, with either success or
     * error.
     */
    protected boolean isSdkInitReady() {
        return !shouldAutoRequestSdkInit() || sdkInitFinished;
    }

    /**
     * When auto init is disabled, init is marked finished and a check is posted, so the gate in
     * isSdkInitReady passes at once.
     */
    protected final void requestSdkInitIfNeeded() {
        if (!shouldAutoRequestSdkInit()) {
            sdkInitFinished = true;
            LogUtils.i("SplashActivity: auto init disabled, skip sdk init");
            requestMainCheck();
            return;
        }
        if (sdkInitRequested) {
            return;
        }
        sdkInitRequested = true;
        LogUtils.i("SplashActivity: preload shared sdk init data");
        // Both callbacks refresh privacy state before showing the dialog, because the version
        // signature is derived from the init data that has just arrived. A changed policy version
        // can therefore bring the dialog back for a user who had agreed.
        BraveLinSDK.preloadSdkInit(null, new IInitService.Callback() {
            @Override
            public void onSuccess(InitResult result) {
                sdkInitFinished = true;
                LogUtils.i("SplashActivity: shared sdk init preload success");
                refreshPrivacyAgreementState();
                maybeShowPrivacyDialog();
                requestMainCheck();
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                sdkInitFinished = true;
                LogUtils.i("SplashActivity: shared sdk init preload error code=" + code + ", message=" + message);
                refreshPrivacyAgreementState();
                maybeShowPrivacyDialog();
                requestMainCheck();
            }
        });
    }

    // ====== Privacy dialog ======

    /**
     * 是否启用适龄提示和隐私政策弹窗。
     *
     * <p>默认启用。子类可覆写为 false，关闭 Splash 内置隐私弹窗。</p>
     */
    protected boolean isPrivacyDialogEnabled() {
        return true;
    }

    /**
     * Agreement is read and written under this prefs file and these keys. Renaming any of them
     * makes the stored agreement unreadable, so the dialog shows again.
     */
    protected String getSplashPrefsName() {
        return "bravelin_splash";
    }

    protected String getPrivacyAgreedKey() {
        return "privacy_agreed";
    }

    protected String getPrivacyAgreedVersionKey() {
        return "privacy_agreed_version";
    }

    /**
     * resolvePrivacyBaseUrl reads this manifest meta-data key first and only then the shared key.
     */
    protected String getPrivacyMetaDataKey() {
        return "bravelin_splash_privacy_url";
    }

    protected String getPrivacyDialogTitle() {
        return "适龄提示和隐私政策";
    }

    protected String getPrivacyDisagreeTitle() {
        return "隐私政策";
    }

    protected String getPrivacyDisagreeMessage() {
        return "请同意用户协议和隐私政策的授权，" + "\n" + "同意才允许体验游戏。";
    }

    protected String getPrivacyAgreeButtonText() {
        return "同意";
    }

    protected String getPrivacyDisagreeButtonText() {
        return "不同意";
    }

    protected String getPrivacyExitButtonText() {
        return "退出游戏";
    }

    /**
     * These names are resolved by getIdentifier as drawables in the app package. A missing
     * background leaves the view's default, and a missing close icon is replaced by a drawn cross.
     */
    protected String getPrivacyDialogPanelBackground() {
        return "bravelin_fuse_login_account_act_bg_gray";
    }

    protected String getPrivacyDialogHeaderBackground() {
        return "bravelin_fuse_login_account_title_bg_black";
    }

    protected String getPrivacyDialogCancelButtonBackground() {
        return "bravelin_fuse_btn_cancel_bg";
    }

    protected String getPrivacyDialogConfirmButtonBackground() {
        return "bravelin_fuse_btn_bg_orange";
    }

    protected String getPrivacyDialogCloseIcon() {
        return "bravelin_fuse_header_close";
    }

    protected int getPrivacyDialogWidthDp() {
        return 350;
    }

    protected int getPrivacyDialogHeaderHeightDp() {
        return 35;
    }

    protected int getPrivacyDisagreeHeaderHeightDp() {
        return 40;
    }

    protected int getPrivacyDialogContentHeightDp() {
        return 350;
    }

    protected int getPrivacyDialogActionHeightDp() {
        return 35;
    }

    protected int getPrivacyDialogButtonHeightDp() {
        return 40;
    }

    protected int getPrivacyDialogCloseSizeDp() {
        return 29;
    }

    protected int getPrivacyDialogCloseRightMarginDp() {
        return 20;
    }

    protected int getPrivacyDialogBackIconSizeDp() {
        return 25;
    }

    protected int getPrivacyDialogBackIconLeftMarginDp() {
        return 20;
    }

    protected int getPrivacyDialogTipsHeightDp() {
        return 60;
    }

    protected int getPrivacyDialogTipsMarginDp() {
        return 16;
    }

    protected int getPrivacyDialogButtonSpacingDp() {
        return 6;
    }

    protected int getPrivacyDialogContentPaddingDp() {
        return 10;
    }

    protected int getPrivacyDialogActionsPaddingDp() {
        return 5;
    }

    /**
     * The width and height ratios are clamped to the range 0.30 to 1.0 where they are used; the
     * default landscape width is 0.625 of the screen.
     */
    protected float getPrivacyDialogLandscapeWidthRatio() {
        return 500f / 800f;
    }

    protected float getPrivacyDialogPortraitWidthRatio() {
        return 700f / 800f;
    }

    protected float getPrivacyDialogLandscapeHeightRatio() {
        return 640f / 800f;
    }

    protected String getPrivacyDocType() {
        return "yinsi";
    }

    /**
     * With true, a policy link whose URL is absent from init data shows a toast instead of falling
     * back to buildDocUrl.
     */
    protected boolean useInitPolicyUrlOnly() {
        return true;
    }

    /**
     * The asset is read as UTF-8 and loaded under LOCAL_PRIVACY_BASE_URL; an empty path or a
     * missing file gives a blank page.
     */
    protected String getPrivacyDialogHtmlAssetPath() {
        return "bravelin_splash/privacy_dialog.html";
    }

    /**
     * buildDocUrl appends these parameter names and the platform value as the query of the
     * fallback policy URL.
     */
    protected String getPrivacyDocTypeParamKey() {
        return "fw_doc_type";
    }

    protected String getPrivacyDocPlatformParamKey() {
        return "os";
    }

    protected String getPrivacyDocPlatformParamValue() {
        return "1";
    }

    // ====== UI timing / assets ======

    protected long getMinSplashDurationMs() {
        return 800;
    }

    protected String getSplashImageAssetDir() {
        return "bravelin_splash";
    }

    protected String getSplashImageFileName() {
        return "bravelin_splash.png";
    }

    /**
     * Both animations are passed to overridePendingTransition right after startActivity.
     */
    protected int getEnterAnim() {
        return android.R.anim.fade_in;
    }

    protected int getExitAnim() {
        return android.R.anim.fade_out;
    }

    /**
     * Resolved with Intent.setClassName against this app's package, so it must be a fully
     * qualified activity class name.
     */
    protected abstract String getMainActivityClassName();

    /**
     * Gates are checked in order: not already started or finishing, init reported, subclass ready,
     * then privacy inside goMainWithDelayIfNeeded. An early return schedules nothing, so a later
     * post must come from an init callback, agree, requestMainCheck or onResume.
     */
    private final Runnable checker = new Runnable() {
        @Override
        public void run() {
            if (startedMain || isFinishing()) {
                return;
            }
            if (!isSdkInitReady()) {
                return;
            }
            if (!isReadyToEnterMain()) {
                return;
            }
            goMainWithDelayIfNeeded();
        }
    };

    /**
     * Privacy is re-read here so a stale flag cannot let entry through. For example, with the 800
     * ms minimum and a check at 300 ms, the delay is 500 ms and entry is posted; at 900 ms the
     * delay is -100 and entry is immediate. The earlier delayed entry is removed first so only one
     * stays pending.
     */
    private void goMainWithDelayIfNeeded() {
        refreshPrivacyAgreementState();
        if (isPrivacyDialogEnabled() && !privacyAgreed) {
            return;
        }
        long min = getMinSplashDurationMs();
        long elapsed = System.currentTimeMillis() - splashStartAt;
        long delay = min - elapsed;
        handler.removeCallbacks(goMainRunnable);
        if (delay <= 0) {
            goMain();
        } else {
            handler.postDelayed(goMainRunnable, delay);
        }
    }

    private void goMain() {
        // The flag is set before startActivity so any checker already queued returns without
        // launching again.
        startedMain = true;
        Intent intent = new Intent();
        intent.setClassName(this, getMainActivityClassName());
        startActivity(intent);
        overridePendingTransition(getEnterAnim(), getExitAnim());
        finish();
    }

    /**
     * Rounds to the nearest pixel. For example, 12 dp at density 2.75 gives 33 + 0.5 = 33.5,
     * truncated to 33.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d + 0.5f);
    }

    /**
     * Called from onCreate, onResume and on regaining focus, so fullscreen and immersive flags are
     * applied again each time. Short-edge cutout mode exists only from API 28.
     */
    private void applyFullscreen() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setStatusBarColor(0x00000000);
    }

    /**
     * Any failure, including a missing asset, yields null; decodeStream itself also returns null
     * for data it cannot decode.
     */
    private Bitmap loadBitmapFromAssets(String assetPath) {
        AssetManager am = getAssets();
        try (InputStream is = am.open(assetPath)) {
            return BitmapFactory.decodeStream(is);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Returns the first entry, in AssetManager list order, whose lowercase name ends in png, jpg,
     * jpeg or webp, joined to dir with a single slash. It returns null for an empty dir, an empty
     * listing, no match or any exception.
     */
    private String findFirstImageInAssetsDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        AssetManager am = getAssets();
        try {
            String[] list = am.list(dir);
            if (list == null || list.length == 0) {
                return null;
            }
            for (String name : list) {
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")) {
                    return dir.endsWith("/") ? (dir + name) : (dir + "/" + name);
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * With the defaults, this yields "bravelin_splash/bravelin_splash.png". An empty dir returns
     * the file name alone, and an empty file name returns null.
     */
    private String buildImageAssetPath() {
        String dir = getSplashImageAssetDir();
        String file = getSplashImageFileName();
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        if (TextUtils.isEmpty(dir)) {
            return file;
        }
        return dir.endsWith("/") ? (dir + file) : (dir + "/" + file);
    }

    /**
     * This runs from onResume and from both init callbacks, so it may run several times. It
     * reports 1 only the first time, reports 4 once when no dialog is needed, and will not open a
     * dialog while either dialog is showing.
     */
    private void maybeShowPrivacyDialog() {
        if (!privacyStartReported) {
            privacyStartReported = true;
            com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 1, "");
        }

        refreshPrivacyAgreementState();
        if (!isPrivacyDialogEnabled() || privacyAgreed) {
            if (!privacyDoneReported) {
                privacyDoneReported = true;
                com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 4, "");
            }
            return;
        }
        if (privacyDialog != null && privacyDialog.isShowing()) {
            return;
        }
        if (disagreeDialog != null && disagreeDialog.isShowing()) {
            return;
        }
        showPrivacyDialog();
    }

    /**
     * A new dialog is built on each call and replaces the field; it cannot be cancelled by back or
     * an outside touch, so only its buttons close it. Report 2 is sent each time a show is
     * attempted.
     */
    private void showPrivacyDialog() {
        if (isActivityUnavailable()) {
            LogUtils.i("SplashPrivacy skip showPrivacyDialog: activity unavailable");
            return;
        }

        com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 2, "");

        privacyDialog = new Dialog(this);
        privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        applyBackground(panel, getPrivacyDialogPanelBackground());
        panel.setLayoutParams(new ViewGroup.LayoutParams(resolvePrivacyDialogWidthPx(), ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout title = new RelativeLayout(this);
        applyBackground(title, getPrivacyDialogHeaderBackground());
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(getPrivacyDialogHeaderHeightDp())));
        panel.addView(title);

        TextView titleText = new TextView(this);
        titleText.setText(getPrivacyDialogTitle());
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(16);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        title.addView(titleText, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView back = new ImageView(this);
        // The back icon is looked up by resource name; when absent, a white chevron drawn by
        // createBackDrawable is used.
        int backId = resId("bravelin_return_left_img", "drawable");
        if (backId == 0) {
            back.setImageDrawable(createBackDrawable());
        } else {
            back.setImageResource(backId);
        }
        back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(dp(getPrivacyDialogBackIconSizeDp()), dp(getPrivacyDialogBackIconSizeDp()));
        backLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        backLp.addRule(RelativeLayout.CENTER_VERTICAL);
        backLp.leftMargin = dp(getPrivacyDialogBackIconLeftMarginDp());
        title.addView(back, backLp);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(getPrivacyDialogContentPaddingDp());
        content.setPadding(pad, pad, pad, pad);
        // The content height is fixed per orientation. Inside it, the WebView has weight 1 and
        // takes the space left after the actions row.
        panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resolvePrivacyDialogContentHeightPx()));

        WebView web = new WebView(this);
        applyPrivacyWebTheme(web, true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Both overloads route through handlePrivacyLinkClick; a false result lets the WebView
        // load the URL itself.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return handlePrivacyLinkClick(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                return request != null && handlePrivacyLinkClick(view, request.getUrl() == null ? null : request.getUrl().toString());
            }
        });
        // A blank page is still loaded under the local base URL when the asset is missing, so the
        // back button has a home to return to.
        String htmlData = loadPrivacyHtmlFromAssets();
        if (!TextUtils.isEmpty(htmlData)) {
            loadLocalPrivacyHome(web, htmlData);
        } else {
            web.loadDataWithBaseURL(LOCAL_PRIVACY_BASE_URL, "", "text/html", "UTF-8", null);
        }
        // The captured HTML lets the back button rebuild the local home page once the WebView
        // history is exhausted.
        back.setOnClickListener(v -> navigatePrivacyDialogBack(web, htmlData));
        content.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(getPrivacyDialogActionHeightDp()));
        actionsLp.topMargin = dp(getPrivacyDialogContentPaddingDp());
        content.addView(actions, actionsLp);

        Button disagree = new Button(this);
        disagree.setAllCaps(false);
        disagree.setText(getPrivacyDisagreeButtonText());
        disagree.setTextColor(Color.WHITE);
        disagree.setTextSize(16);
        applyBackground(disagree, getPrivacyDialogCancelButtonBackground());
        styleDialogButton(disagree);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        p1.rightMargin = dp(getPrivacyDialogButtonSpacingDp());
        actions.addView(disagree, p1);

        Button agree = new Button(this);
        agree.setAllCaps(false);
        agree.setText(getPrivacyAgreeButtonText());
        agree.setTextColor(Color.WHITE);
        agree.setTextSize(16);
        applyBackground(agree, getPrivacyDialogConfirmButtonBackground());
        styleDialogButton(agree);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        p2.leftMargin = dp(getPrivacyDialogButtonSpacingDp());
        actions.addView(agree, p2);

        // Declining dismisses this dialog before opening the second one, and records report 3 with
        // the reason user_disagree.
        disagree.setOnClickListener(v -> {
            if (privacyExitRequested || isActivityUnavailable()) return;
            com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 3, "user_disagree");
            safeDismiss(privacyDialog);
            showDisagreeDialog();
        });
        agree.setOnClickListener(v -> onPrivacyAgreed());

        privacyDialog.setContentView(panel);
        // The transparent window background lets the panel drawable define the visible shape, and
        // WRAP_CONTENT sizes the window to the panel's computed width.
        Window window = privacyDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A failed show is logged and reported as 3; the splash then stays up without a dialog
        // until the next resume or init callback tries again.
        try {
            privacyDialog.show();
        } catch (Throwable tr) {
            LogUtils.i("SplashPrivacy showPrivacyDialog failed: " + tr.getMessage());
            com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 3, "show_dialog_failed");
        }
    }

    /**
     * The second dialog has no cancel path of its own. The close icon and the exit button both
     * call onPrivacyExitRequested, and its agree button shares the handler of the first dialog.
     */
    private void showDisagreeDialog() {
        if (privacyExitRequested || isActivityUnavailable()) {
            return;
        }
        disagreeDialog = new Dialog(this);
        disagreeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disagreeDialog.setCancelable(false);
        disagreeDialog.setCanceledOnTouchOutside(false);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        applyBackground(panel, getPrivacyDialogPanelBackground());
        panel.setLayoutParams(new ViewGroup.LayoutParams(resolvePrivacyDialogWidthPx(), ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout title = new RelativeLayout(this);
        applyBackground(title, getPrivacyDialogHeaderBackground());
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(getPrivacyDisagreeHeaderHeightDp())));
        panel.addView(title);

        TextView titleText = new TextView(this);
        titleText.setText(getPrivacyDisagreeTitle());
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(16);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        title.addView(titleText, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView close = new ImageView(this);
        int closeId = resId(getPrivacyDialogCloseIcon(), "drawable");
        if (closeId != 0) {
            close.setImageResource(closeId);
        } else {
            close.setImageDrawable(createCloseDrawable());
        }
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(dp(getPrivacyDialogCloseSizeDp()), dp(getPrivacyDialogCloseSizeDp()));
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        closeLp.rightMargin = dp(getPrivacyDialogCloseRightMarginDp());
        title.addView(close, closeLp);
        close.setOnClickListener(v -> onPrivacyExitRequested());

        TextView tips = new TextView(this);
        tips.setText(getPrivacyDisagreeMessage());
        tips.setTextColor(Color.WHITE);
        tips.setTextSize(16);
        tips.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(getPrivacyDialogTipsHeightDp()));
        int tipsMargin = dp(getPrivacyDialogTipsMarginDp());
        tipsLp.leftMargin = tipsMargin;
        tipsLp.rightMargin = tipsMargin;
        tipsLp.topMargin = tipsMargin;
        tipsLp.bottomMargin = tipsMargin;
        panel.addView(tips, tipsLp);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        int actionsPadding = dp(getPrivacyDialogActionsPaddingDp());
        actions.setPadding(actionsPadding, actionsPadding, actionsPadding, actionsPadding);
        panel.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button exit = new Button(this);
        exit.setAllCaps(false);
        exit.setText(getPrivacyExitButtonText());
        exit.setTextColor(Color.WHITE);
        exit.setTextSize(16);
        applyBackground(exit, getPrivacyDialogCancelButtonBackground());
        styleDialogButton(exit);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, dp(getPrivacyDialogButtonHeightDp()), 1);
        p1.rightMargin = dp(getPrivacyDialogButtonSpacingDp());
        actions.addView(exit, p1);

        Button agree = new Button(this);
        agree.setAllCaps(false);
        agree.setText(getPrivacyAgreeButtonText());
        agree.setTextColor(Color.WHITE);
        agree.setTextSize(16);
        applyBackground(agree, getPrivacyDialogConfirmButtonBackground());
        styleDialogButton(agree);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, dp(getPrivacyDialogButtonHeightDp()), 1);
        actions.addView(agree, p2);

        exit.setOnClickListener(v -> onPrivacyExitRequested());

        agree.setOnClickListener(v -> onPrivacyAgreed());

        disagreeDialog.setContentView(panel);
        Window disagreeWindow = disagreeDialog.getWindow();
        if (disagreeWindow != null) {
            disagreeWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            disagreeWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try {
            disagreeDialog.show();
        } catch (Throwable tr) {
            LogUtils.i("SplashPrivacy showDisagreeDialog failed: " + tr.getMessage());
            com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 3, "show_disagree_failed");
        }
    }

    /**
     * Idempotent through privacyExitRequested. It finishes the splash without starting the main
     * activity, and subclasses may override it to change what exit does.
     */
    protected void onPrivacyExitRequested() {
        if (privacyExitRequested) {
            return;
        }
        privacyExitRequested = true;
        privacyAgreeHandling = false;
        com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 3, "user_exit");
        safeDismiss(privacyDialog);
        safeDismiss(disagreeDialog);
        finish();
    }

    /**
     * The in-memory flag and the done report are set before the save. The agreed flag and the
     * current version signature are then written with apply(), both dialogs are dismissed, and a
     * main check is posted so entry continues without waiting for another event.
     */
    private void onPrivacyAgreed() {
        if (privacyExitRequested || isActivityUnavailable()) {
            return;
        }
        if (privacyAgreeHandling) {
            LogUtils.i("SplashPrivacy ignore duplicate agree click");
            return;
        }
        privacyAgreeHandling = true;
        privacyAgreed = true;
        privacyDoneReported = true;
        com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 4, "");
        try {
            getSharedPreferences(getSplashPrefsName(), MODE_PRIVATE)
                    .edit()
                    .putBoolean(getPrivacyAgreedKey(), true)
                    .putString(getPrivacyAgreedVersionKey(), currentPolicyVersionSignature)
                    .apply();
            LogUtils.i("SplashPrivacy agree saved, version=" + currentPolicyVersionSignature);

            safeDismiss(privacyDialog);
            safeDismiss(disagreeDialog);
            requestMainCheck();
        } catch (Throwable tr) {
            LogUtils.i("SplashPrivacy onPrivacyAgreed failed: " + tr.getMessage());
            com.bravelin.core.service.RunLogBridge.reportSdk("privacy", "privacy", 3, "agree_failed");
        } finally {
            privacyAgreeHandling = false;
        }
    }

    /**
     * Tolerates a null dialog, one that is not showing, and exceptions from dismiss, which are
     * only logged.
     */
    private void safeDismiss(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable tr) {
            LogUtils.i("SplashPrivacy safeDismiss failed: " + tr.getMessage());
        }
    }

    private boolean isActivityUnavailable() {
        return isFinishing() || isDestroyed();
    }

    /**
     * The rule is: agreed when the stored flag is true and either the current signature is empty
     * or it equals the stored one. For example, stored "ua:1|pp:1" against current "ua:1|pp:2"
     * gives false and the dialog returns. Before init data arrives, the signature is empty and the
     * stored flag alone decides.
     */
    private void refreshPrivacyAgreementState() {
        if (!isPrivacyDialogEnabled()) {
            privacyAgreed = true;
            return;
        }
        currentPolicyVersionSignature = resolvePolicyVersionSignature();
        String oldVersion = getSharedPreferences(getSplashPrefsName(), MODE_PRIVATE)
                .getString(getPrivacyAgreedVersionKey(), "");
        boolean agreed = getSharedPreferences(getSplashPrefsName(), MODE_PRIVATE)
                .getBoolean(getPrivacyAgreedKey(), false);
        boolean hasCurrentVersion = !TextUtils.isEmpty(currentPolicyVersionSignature);
        boolean versionChanged = hasCurrentVersion
                && !TextUtils.equals(currentPolicyVersionSignature, oldVersion);
        privacyAgreed = agreed && (!hasCurrentVersion || !versionChanged);
        LogUtils.i("SplashPrivacy state: agreed=" + agreed
                + ", acceptedVersion=" + oldVersion
                + ", currentVersion=" + currentPolicyVersionSignature
                + ", hasCurrentVersion=" + hasCurrentVersion
                + ", versionMismatch=" + versionChanged
                + ", finalAgreed=" + privacyAgreed);
    }

    /**
     * getIdentifier returns 0 when nothing matches, and callers treat 0 as "use the fallback".
     */
    private int resId(String name, String type) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
            return 0;
        }
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private void applyBackground(View view, String drawableName) {
        int id = resId(drawableName, "drawable");
        if (id != 0) {
            view.setBackgroundResource(id);
        }
    }

    /**
     * Zeroing the minimum heights and padding lets the button take exactly the height its layout
     * params give, instead of the theme's minimum.
     */
    private void styleDialogButton(Button button) {
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
    }

    /**
     * Back steps through WebView history first. Only at the start of history does it reload the
     * local home page, and without local HTML it loads a blank page.
     */
    private void navigatePrivacyDialogBack(WebView web, String localHtml) {
        if (web == null) {
            return;
        }
        if (web.canGoBack()) {
            web.goBack();
            return;
        }
        if (!TextUtils.isEmpty(localHtml)) {
            loadLocalPrivacyHome(web, localHtml);
            return;
        }
        web.loadDataWithBaseURL(LOCAL_PRIVACY_BASE_URL, "", "text/html", "UTF-8", null);
    }

    /**
     * For example, a 1080 px wide portrait screen with ratio 0.875 gives 945 + 0.5, truncated to
     * 945 px. The result is never narrower than 260 dp.
     */
    private int resolvePrivacyDialogWidthPx() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float ratio = isLandscapeMode() ? getPrivacyDialogLandscapeWidthRatio() : getPrivacyDialogPortraitWidthRatio();
        ratio = Math.max(0.30f, Math.min(1.0f, ratio));
        int width = (int) (screenWidth * ratio + 0.5f);
        return Math.max(dp(260), width);
    }

    /**
     * Portrait uses the fixed content height. In landscape, a 1080 px tall screen at ratio 0.8
     * targets 864 px; minus a 35 dp header at density 3 (105 px), that leaves 759 px, with a floor
     * of 140 dp.
     */
    private int resolvePrivacyDialogContentHeightPx() {
        int baseHeight = dp(getPrivacyDialogContentHeightDp());
        int headerHeight = dp(getPrivacyDialogHeaderHeightDp());
        if (!isLandscapeMode()) {
            return baseHeight;
        }
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        float ratio = Math.max(0.30f, Math.min(1.0f, getPrivacyDialogLandscapeHeightRatio()));
        int targetWindowHeight = (int) (screenHeight * ratio + 0.5f);
        int contentHeight = targetWindowHeight - headerHeight;
        return Math.max(dp(140), contentHeight);
    }

    private boolean isLandscapeMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The separator is "&" when the base already has a query and "?" otherwise. For example, doc
     * type "xieyi" gives base?fw_doc_type=xieyi&os=1 with the default parameter names.
     */
    private String buildDocUrl(String docType) {
        String baseUrl = resolvePrivacyBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://api.policyhost.example";
        }
        String separator = baseUrl.contains("?") ? "&" : "?";
        String privacy = TextUtils.isEmpty(docType) ? "yinsi" : docType;
        return baseUrl
                + separator
                + getPrivacyDocTypeParamKey() + "=" + privacy
                + "&"
                + getPrivacyDocPlatformParamKey() + "=" + getPrivacyDocPlatformParamValue();
    }

    /**
     * Links of an unrecognised type return false and load normally. Recognised links are always
     * consumed: they go to the init-data URL with dark rendering off, or to the built fallback
     * when allowed, or else a toast is shown.
     */
    private boolean handlePrivacyLinkClick(WebView webView, String rawUrl) {
        String linkType = resolvePrivacyLinkType(rawUrl);
        if (TextUtils.isEmpty(linkType)) {
            return false;
        }
        String target = resolvePolicyUrlFromInit(linkType);
        if (!TextUtils.isEmpty(target)) {
            LogUtils.i("SplashPrivacy linkType=" + linkType + ", target=" + target);
            applyPrivacyWebTheme(webView, false);
            webView.loadUrl(target);
            return true;
        }
        LogUtils.i("SplashPrivacy linkType=" + linkType + ", target empty"
                + ", hasInit=" + !BraveLinSDK.getLatestInitData().isEmpty()
                + ", initOnly=" + useInitPolicyUrlOnly());
        if (!useInitPolicyUrlOnly()) {
            String fallback = buildDocUrl("user_agreement".equals(linkType) ? "xieyi" : "yinsi");
            if (!TextUtils.isEmpty(fallback)) {
                webView.loadUrl(fallback);
                return true;
            }
        }
        Toast.makeText(this, "协议地址未就绪，请稍后重试", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * The local home page is always shown with forced dark on, which undoes the dark-off setting
     * applied when a remote policy page was opened.
     */
    private void loadLocalPrivacyHome(WebView web, String localHtml) {
        if (web == null) {
            return;
        }
        applyPrivacyWebTheme(web, true);
        web.loadDataWithBaseURL(LOCAL_PRIVACY_BASE_URL, localHtml, "text/html", "UTF-8", null);
    }

    /**
     * setForceDark needs API 29 and setAlgorithmicDarkeningAllowed needs API 33; any exception
     * from these settings is ignored, leaving the background transparent.
     */
    private void applyPrivacyWebTheme(WebView web, boolean darkLocal) {
        if (web == null) {
            return;
        }
        // 透明背景；本地页开启深色渲染，远端页关闭。
        web.setBackgroundColor(Color.TRANSPARENT);
        try {
            android.webkit.WebSettings settings = web.getSettings();
            if (settings != null && Build.VERSION.SDK_INT >= 29) {
                settings.setForceDark(darkLocal ? android.webkit.WebSettings.FORCE_DARK_ON : android.webkit.WebSettings.FORCE_DARK_OFF);
            }
            if (settings != null && Build.VERSION.SDK_INT >= 33) {
                settings.setAlgorithmicDarkeningAllowed(darkLocal);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * It first matches keywords anywhere in the lowercased URL, then checks the last path segment.
     * Anything else returns "", which tells handlePrivacyLinkClick not to intercept.
     */
    private String resolvePrivacyLinkType(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return "";
        }
        String url = rawUrl.toLowerCase(Locale.ROOT);
        if (url.contains("user_agreement") || url.contains("xieyi")) {
            return "user_agreement";
        }
        if (url.contains("privacy_policy") || url.contains("yinsi")) {
            return "privacy_policy";
        }
        try {
            Uri uri = Uri.parse(rawUrl);
            String last = uri == null ? null : uri.getLastPathSegment();
            if (TextUtils.isEmpty(last)) {
                return "";
            }
            String normalized = last.toLowerCase(Locale.ROOT);
            if (normalized.contains("user_agreement")) {
                return "user_agreement";
            }
            if (normalized.contains("privacy_policy")) {
                return "privacy_policy";
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * Five key paths are tried in fixed order and the first non-empty value wins, so the nested
     * api_cfg layout takes precedence over the flat ones.
     */
    private String resolvePolicyUrlFromInit(String linkType) {
        Map<String, Object> init = BraveLinSDK.getLatestInitData();
        if (init == null || init.isEmpty()) {
            return "";
        }
        if ("user_agreement".equals(linkType)) {
            return firstNonEmpty(
                    readNestedString(init, "api_cfg", "policy", "user_agreement", "url"),
                    readNestedString(init, "content_obj", "api_cfg", "policy", "user_agreement", "url"),
                    readNestedString(init, "content", "api_cfg", "policy", "user_agreement", "url"),
                    readNestedString(init, "policy", "user_agreement", "url"),
                    readNestedString(init, "user_agreement", "url")
            );
        }
        if ("privacy_policy".equals(linkType)) {
            return firstNonEmpty(
                    readNestedString(init, "api_cfg", "policy", "privacy_policy", "url"),
                    readNestedString(init, "content_obj", "api_cfg", "policy", "privacy_policy", "url"),
                    readNestedString(init, "content", "api_cfg", "policy", "privacy_policy", "url"),
                    readNestedString(init, "policy", "privacy_policy", "url"),
                    readNestedString(init, "privacy_policy", "url")
            );
        }
        return "";
    }

    /**
     * Combines both versions even when one is empty. For example, user agreement "3" with no
     * privacy version gives "ua:3|pp:". It returns "" only when both are missing.
     */
    private String resolvePolicyVersionSignature() {
        Map<String, Object> init = BraveLinSDK.getLatestInitData();
        if (init == null || init.isEmpty()) {
            return "";
        }
        String ua = firstNonEmpty(
                readNestedString(init, "api_cfg", "policy", "user_agreement", "version"),
                readNestedString(init, "content_obj", "api_cfg", "policy", "user_agreement", "version"),
                readNestedString(init, "content", "api_cfg", "policy", "user_agreement", "version"),
                readNestedString(init, "policy", "user_agreement", "version"),
                readNestedString(init, "user_agreement", "version")
        );
        String pp = firstNonEmpty(
                readNestedString(init, "api_cfg", "policy", "privacy_policy", "version"),
                readNestedString(init, "content_obj", "api_cfg", "policy", "privacy_policy", "version"),
                readNestedString(init, "content", "api_cfg", "policy", "privacy_policy", "version"),
                readNestedString(init, "policy", "privacy_policy", "version"),
                readNestedString(init, "privacy_policy", "version")
        );
        if (TextUtils.isEmpty(ua) && TextUtils.isEmpty(pp)) {
            return "";
        }
        return "ua:" + ua + "|pp:" + pp;
    }

    /**
     * Copies the whole asset in 4 KB chunks and decodes it as UTF-8; any failure, including a
     * missing file, returns "".
     */
    private String loadPrivacyHtmlFromAssets() {
        String assetPath = getPrivacyDialogHtmlAssetPath();
        if (TextUtils.isEmpty(assetPath)) {
            return "";
        }
        try (InputStream is = getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            while ((read = is.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Walks one map level per key. A non-map value part-way through, or a missing leaf, gives "".
     * A non-string leaf is converted with String.valueOf and trimmed, so the number 2 becomes "2".
     */
    private String readNestedString(Map<String, Object> root, String... keys) {
        if (root == null || keys == null || keys.length == 0) {
            return "";
        }
        Object current = root;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map)) {
                return "";
            }
            Object next = ((Map<?, ?>) current).get(keys[i]);
            if (i == keys.length - 1) {
                return next == null ? "" : String.valueOf(next).trim();
            }
            current = next;
        }
        return "";
    }

    /**
     * Returns the first argument that is neither null nor empty, and "" when none qualifies.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private String resolvePrivacyBaseUrl() {
        // The subclass key is checked first, then the shared key "bravelin_privacy_url". If neither
        // is present, an error is logged and a built-in default is returned.
        String key = getPrivacyMetaDataKey();
        // The returned value is never empty, so buildDocUrl's own empty check does not trigger
        // through this path.
        String value = readManifestString(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = readManifestString("bravelin_privacy_url");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        LogUtils.e("AbstractSplashActivity: 未配置隐私协议URL，请在 AndroidManifest.xml 的 <application> 下配置："
                + "<meta-data android:name=\"bravelin_splash_privacy_url\" android:value=\"https://api.policyhost.example\" />");
        return "https://api.policyhost.example";
    }

    /**
     * Reads application meta-data from the manifest. Non-string values such as integers are
     * converted with String.valueOf, and a literal "null" text is treated as absent.
     */
    private String readManifestString(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            if (pm == null) {
                return "";
            }
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) {
                return "";
            }
            Object value = ai.metaData.get(key);
            if (value == null) {
                return "";
            }
            String text = String.valueOf(value).trim();
            if (TextUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) {
                return "";
            }
            return text;
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Draws a white cross whose lines are inset by 30% of the width on every side, with a 2 dp
     * round-capped stroke and a 20 dp intrinsic size.
     */
    private Drawable createCloseDrawable() {
        final float stroke = dp(2);
        ShapeDrawable drawable = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(stroke);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setAntiAlias(true);
                float w = getWidth();
                float h = getHeight();
                float pad = w * 0.3f;
                canvas.drawLine(pad, pad, w - pad, h - pad, paint);
                canvas.drawLine(w - pad, pad, pad, h - pad, paint);
            }
        });
        int size = dp(20);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        return drawable;
    }

    /**
     * Draws a left-pointing chevron from 30% of the width at mid-height out to 65% of the width at
     * 25% and 75% of the height.
     */
    private Drawable createBackDrawable() {
        final float stroke = dp(2);
        ShapeDrawable drawable = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(stroke);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setAntiAlias(true);
                float w = getWidth();
                float h = getHeight();
                float left = w * 0.3f;
                float cy = h * 0.5f;
                canvas.drawLine(left, cy, w * 0.65f, h * 0.25f, paint);
                canvas.drawLine(left, cy, w * 0.65f, h * 0.75f, paint);
            }
        });
        int size = dp(20);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        return drawable;
    }
}
