/*
 * Builds an account-center screen entirely in code: a centered panel holding a title bar, a header
 * with the account name, the account ID with a copy link and switch/manage buttons, a divider, and
 * a grid of feature tiles. Labels, tile status and click decisions are read from
 * OfficialSession.get() when a view is built or clicked, so later session changes show only after
 * the views are rebuilt. Most actions go to OfficialLoginActivity methods, and only when that is
 * the host activity. Web links come from the session's init-data map through lookup helpers that
 * try several keys in a fixed order. Switching account logs out through OfficialSdk, posts the
 * result to the main thread, clears the session and ends the flow.
 */
package com.bravelin.channel.official.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.core.OfficialUiOrientation;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.util.IntentUtil;
import com.bravelin.core.util.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the host activity's back-press handler, so back presses inside this screen go through
 * onBackPressed.
 */
public final class OfficialAccountCenterFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    /**
     * Feature ids are plain int tags, compared by value in onFeatureClick and bindFeatureStatus.
     * Only ids added in buildFeatureItems become tiles.
     */
    private static final int FEATURE_COMMUNITY = 2000;
    private static final int FEATURE_BIND = 3000;
    private static final int FEATURE_REAL_NAME = 4000;
    private static final int FEATURE_CUSTOMER = 5000;
    private static final int FEATURE_MODIFY_PASSWORD = 6000;
    private static final int FEATURE_MY_DEVICE = 7000;
    private static final int FEATURE_CHARGE_LIMIT = 8000;
    private static final int FEATURE_ACCOUNT_DESTROY = 10000;

    /**
     * The logout callback is posted through this main-looper handler, so the teardown in
     * finishSwitchAccountLogout runs on the UI thread whatever thread the SDK calls back on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        if (ctx == null) {
            // Uses the inflater's context because there is no activity context to build the real
            // layout with.
            return new View(inflater.getContext());
        }

        FrameLayout root = new FrameLayout(ctx);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(panel, "bravelin_login_account_act_bg_gray");

        // The panel starts at 350x440 dp, centered. The params are passed to
        // OfficialUiLayout.applyAccountPanelLayout before addView, so any change it makes is in
        // place when the panel is attached.
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(dp(ctx, 350), dp(ctx, 440), Gravity.CENTER);
        OfficialUiLayout.applyAccountPanelLayout(ctx, panelLp);
        root.addView(panel, panelLp);

        View titleBar = buildTitleBar(ctx);
        panel.addView(titleBar);

        LinearLayout contentArea = new LinearLayout(ctx);
        contentArea.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(contentArea, "bravelin_fragment_transparent");
        contentArea.setPadding(dp(ctx, 10), 0, dp(ctx, 10), 0);
        // Height 0 with weight 1 makes the content area take all panel height left under the title
        // bar.
        panel.addView(contentArea, new LinearLayout.LayoutParams(-1, 0, 1));

        View topInfo = buildTopInfo(ctx);
        contentArea.addView(topInfo);

        View divider = buildDivider(ctx);
        contentArea.addView(divider);

        View grid = buildFeatureGrid(ctx);
        contentArea.addView(grid);

        return root;
    }

    @Override
    public boolean onBackPressed() {
        // Every back press ends the whole flow and is reported as handled by returning true.
        finishFlow();
        return true;
    }

    /**
     * The close and back listeners both call finishFlow. The icon is 25 dp square in landscape and
     * 29 dp in portrait, and the last flag is true only in portrait.
     */
    private View buildTitleBar(Context ctx) {
        boolean isLandscape = OfficialUiOrientation.isLandscape(ctx);
        int titleIconSize = isLandscape ? 25 : 29;
        return OfficialUiStyle.createBlackTitleBarWithClose(
                ctx,
                "个人中心",
                v -> finishFlow(),
                v -> finishFlow(),
                titleIconSize,
                titleIconSize,
                40,
                20,
                20,
                0,
                true,
                !isLandscape
        );
    }

    /**
     * Builds the header as a RelativeLayout: the avatar is vertically centered on the left, the
     * text column sits to its right, and the two buttons are aligned to the end. Its height and
     * vertical margins are smaller in landscape (84 dp vs 96 dp).
     */
    private View buildTopInfo(Context ctx) {
        boolean isLandscape = OfficialUiOrientation.isLandscape(ctx);
        RelativeLayout root = new RelativeLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(ctx, isLandscape ? 84 : 96));
        lp.leftMargin = dp(ctx, 2);
        lp.rightMargin = dp(ctx, 2);
        lp.topMargin = dp(ctx, isLandscape ? 3 : 5);
        lp.bottomMargin = dp(ctx, isLandscape ? 3 : 5);
        root.setLayoutParams(lp);

        ImageView icon = new ImageView(ctx);
        // A generated id is needed so the text column can be placed RIGHT_OF the avatar.
        icon.setId(View.generateViewId());
        // Tries the primary avatar drawable, then a second one. If neither resolves (id 0), the
        // image stays empty instead of loading resource 0.
        int avatarId = ResourcesUtil.getDrawableId(ctx, "bravelin_user_icon_img");
        if (avatarId == 0) {
            avatarId = ResourcesUtil.getDrawableId(ctx, "bravelin_fw_account_img");
        }
        if (avatarId != 0) {
            icon.setImageResource(avatarId);
        }
        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(dp(ctx, 50), dp(ctx, 50));
        iconLp.addRule(RelativeLayout.CENTER_VERTICAL);
        root.addView(icon, iconLp);

        LinearLayout center = new LinearLayout(ctx);
        center.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams centerLp = new RelativeLayout.LayoutParams(-2, -2);
        centerLp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        centerLp.leftMargin = dp(ctx, 10);
        centerLp.addRule(RelativeLayout.CENTER_VERTICAL);
        root.addView(center, centerLp);

        TextView account = new TextView(ctx);
        account.setTextColor(0xFFFFFFFF);
        account.setTextSize(10);
        // The account line shows the user name, falls back to the user id when the name is null or
        // empty, and ends as an empty string if both are missing. Example: name "" and id "1001"
        // gives "账号 : 1001".
        String nick = OfficialSession.get().getUserName();
        if (nick == null) {
            nick = "";
        }
        if (TextUtils.isEmpty(nick)) {
            nick = OfficialSession.get().getUserId();
        }
        if (nick == null) {
            nick = "";
        }
        account.setText("账号 : " + nick);
        center.addView(account);

        TextView accountId = new TextView(ctx);
        accountId.setTextColor(0x88FFFFFF);
        accountId.setTextSize(10);
        // The user id is read separately so the ID row always shows the id, even when the account
        // line shows a user name.
        String userId = OfficialSession.get().getUserId();
        if (userId == null) {
            userId = "";
        }
        accountId.setText("账号ID : " + userId);
        LinearLayout rowId = new LinearLayout(ctx);
        rowId.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowIdLp = new LinearLayout.LayoutParams(-2, -2);
        rowIdLp.topMargin = dp(ctx, isLandscape ? 6 : 10);
        center.addView(rowId, rowIdLp);
        rowId.addView(accountId);

        TextView copy = new TextView(ctx);
        copy.setText("复制");
        copy.setTextSize(10);
        copy.setTextColor(0xFFFF912A);
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(-2, -2);
        copyLp.leftMargin = dp(ctx, 10);
        rowId.addView(copy, copyLp);
        // The id is captured once at build time, so the copy link copies the value shown, not any
        // later session value.
        final String copyValue = userId;
        copy.setOnClickListener(v -> copyText(copyValue));

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(-2, -2);
        // ALIGN_PARENT_END puts the button column on the end side, which follows the layout
        // direction.
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        btnLp.addRule(RelativeLayout.CENTER_VERTICAL);
        root.addView(buttons, btnLp);

        Button switchBtn = new Button(ctx);
        switchBtn.setAllCaps(false);
        switchBtn.setText("切换账号");
        switchBtn.setTextColor(0xFFFFFFFF);
        switchBtn.setTextSize(10);
        switchBtn.setGravity(Gravity.CENTER);
        switchBtn.setIncludeFontPadding(false);
        // Both min-height setters and zero padding are cleared so the button can shrink to its
        // fixed 24 dp height without the default button minimum.
        switchBtn.setMinHeight(0);
        switchBtn.setMinimumHeight(0);
        switchBtn.setPadding(0, 0, 0, 0);
        applyDrawableWithFallback(
                switchBtn,
                "bravelin_btn_bg_light_blue",
                "bravelin_btn_bg_gray_selected"
        );
        // Starts the logout sequence, which ends the current flow once the SDK responds.
        switchBtn.setOnClickListener(v -> requestSwitchAccountLogout());
        buttons.addView(switchBtn, new LinearLayout.LayoutParams(dp(ctx, 80), dp(ctx, 24)));

        Button manageBtn = new Button(ctx);
        manageBtn.setAllCaps(false);
        manageBtn.setText("账号管理");
        manageBtn.setTextColor(0xFFFFFFFF);
        manageBtn.setTextSize(10);
        manageBtn.setGravity(Gravity.CENTER);
        manageBtn.setIncludeFontPadding(false);
        manageBtn.setMinHeight(0);
        manageBtn.setMinimumHeight(0);
        manageBtn.setPadding(0, 0, 0, 0);
        applyDrawableWithFallback(
                manageBtn,
                "bravelin_btn_bg_light_blue",
                "bravelin_btn_bg_gray_selected"
        );
        manageBtn.setOnClickListener(v -> showAccountManager());
        LinearLayout.LayoutParams manageLp = new LinearLayout.LayoutParams(dp(ctx, 80), dp(ctx, 24));
        manageLp.topMargin = dp(ctx, 6);
        buttons.addView(manageBtn, manageLp);

        return root;
    }

    private View buildDivider(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(0x33FFFFFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(ctx, 1));
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Builds the feature grid with 4 columns in landscape and 3 in portrait. The same items list
     * backs both the adapter and the click listener, so a clicked position maps to the tile drawn
     * there.
     */
    private View buildFeatureGrid(Context ctx) {
        boolean isLandscape = OfficialUiOrientation.isLandscape(ctx);
        // Landscape 4 columns, portrait 3 columns.
        int spanCount = isLandscape ? 4 : 3;
        List<FeatureItem> items = buildFeatureItems();
        GridView grid = new GridView(ctx);
        grid.setNumColumns(spanCount);
        // With STRETCH_COLUMN_WIDTH, the 100 dp column width is a base and the columns widen to
        // fill the row.
        grid.setColumnWidth(dp(ctx, 100));
        grid.setHorizontalSpacing(dp(ctx, isLandscape ? 14 : 20));
        grid.setVerticalSpacing(dp(ctx, isLandscape ? 10 : 20));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // A transparent selector removes the default highlight drawn behind a pressed tile.
        grid.setSelector(android.R.color.transparent);
        FeatureGridAdapter adapter = new FeatureGridAdapter(ctx, items);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // Guards the lookup so an out-of-range position is ignored instead of throwing.
            if (position < 0 || position >= items.size()) {
                return;
            }
            onFeatureClick(items.get(position).id);
        });
        // Height 0 with weight 3 makes the grid the only weighted child in the content area, so it
        // fills the height left below the fixed-height header and divider.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 3);
        lp.leftMargin = dp(ctx, isLandscape ? 18 : 25);
        lp.rightMargin = dp(ctx, isLandscape ? 18 : 25);
        lp.topMargin = dp(ctx, isLandscape ? 10 : 20);
        lp.bottomMargin = dp(ctx, isLandscape ? 4 : 10);
        grid.setLayoutParams(lp);
        return grid;
    }

    /**
     * Builds one tile: an icon frame with a red dot overlaid at the end, a title, and a tip line.
     * bindFeatureStatus decides whether the dot and tip are shown.
     */
    private LinearLayout buildFeatureItem(Context ctx, FeatureItem item) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout iconFrame = new FrameLayout(ctx);
        ImageView icon = new ImageView(ctx);
        int iconId = ResourcesUtil.getDrawableId(ctx, item.iconName);
        if (iconId != 0) {
            icon.setImageResource(iconId);
        } else {
            // If the tile's icon is missing, only the password tile tries a second named drawable.
            // Any tile still without an icon gets the platform info icon.
            int fallback = 0;
            if ("bravelin_modify_password_img".equals(item.iconName)) {
                fallback = ResourcesUtil.getDrawableId(ctx, "bravelin_login_account_password");
            }
            icon.setImageResource(fallback != 0 ? fallback : android.R.drawable.ic_menu_info_details);
        }
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        iconFrame.addView(icon, iconLp);

        ImageView dot = new ImageView(ctx);
        int dotId = ResourcesUtil.getDrawableId(ctx, "bravelin_dot_red");
        if (dotId != 0) {
            dot.setImageResource(dotId);
        }
        // INVISIBLE rather than GONE keeps the dot's and tip's space, so tiles with and without a
        // status stay the same height and line up.
        dot.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(-2, -2, Gravity.END);
        iconFrame.addView(dot, dotLp);
        root.addView(iconFrame);

        TextView title = new TextView(ctx);
        title.setText(item.title);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(10);
        boolean isLandscape = OfficialUiOrientation.isLandscape(ctx);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2, -2);
        titleLp.topMargin = dp(ctx, isLandscape ? 8 : 15);
        root.addView(title, titleLp);

        TextView tips = new TextView(ctx);
        tips.setTextColor(0xFFFF912A);
        tips.setTextSize(9);
        tips.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-2, -2);
        tipLp.topMargin = dp(ctx, isLandscape ? 2 : 5);
        root.addView(tips, tipLp);

        bindFeatureStatus(item.id, dot, tips);
        return root;
    }

    /**
     * Tile order is fixed. The charge-limit tile is appended last and only when init data enables
     * it, so the list has four or five items.
     */
    private List<FeatureItem> buildFeatureItems() {
        List<FeatureItem> list = new ArrayList<>();
        // List order: bind, realname, password, service, (optional charge limit).
        list.add(new FeatureItem(FEATURE_BIND, "绑定手机号", "bravelin_phone_img"));
        list.add(new FeatureItem(FEATURE_REAL_NAME, "实名认证", "bravelin_real_name_img"));
        list.add(new FeatureItem(FEATURE_MODIFY_PASSWORD, "修改密码", "bravelin_modify_password_img"));
        list.add(new FeatureItem(FEATURE_CUSTOMER, "联系客服", "bravelin_contact_gm_img"));
        if (shouldShowChargeLimit()) {
            list.add(new FeatureItem(FEATURE_CHARGE_LIMIT, "充值限额", "bravelin_charge_limit_img"));
        }
        return list;
    }

    private void bindFeatureStatus(int id, ImageView dot, TextView tip) {
        if (id == FEATURE_MODIFY_PASSWORD && OfficialSession.get().isAutoPassword()) {
            dot.setVisibility(View.VISIBLE);
            tip.setVisibility(View.VISIBLE);
            tip.setText("请修改初始密码");
            return;
        }
        if (id == FEATURE_REAL_NAME) {
            int status = OfficialSession.get().getRealNameStatus();
            if (status == 2) {
                dot.setVisibility(View.VISIBLE);
                tip.setVisibility(View.VISIBLE);
                tip.setText("认证中");
            } else if (status == 3) {
                dot.setVisibility(View.VISIBLE);
                tip.setVisibility(View.VISIBLE);
                tip.setText("认证失败");
            }
        }
    }

    /**
     * Dispatches by feature id. Each branch returns, and an id matching no branch shows the
     * under-construction toast. Nothing happens if the fragment is detached.
     */
    private void onFeatureClick(int id) {
        Context ctx = getActivity();
        if (ctx == null) {
            return;
        }
        if (id == FEATURE_BIND) {
            // An empty bound phone opens the bind screen, and any other value opens the
            // bind-action screen for a phone that is already bound.
            String bindId = OfficialSession.get().getBoundPhone();
            if (bindId.isEmpty()) {
                showBindPhone();
            } else {
                showBindAction();
            }
            return;
        }
        if (id == FEATURE_REAL_NAME) {
            // A verified user sees the masked identity details, and anyone else starts the
            // verification flow.
            if (OfficialSession.get().isRealNameVerified()) {
                showRealNameInfo();
            } else {
                showRealName();
            }
            return;
        }
        if (id == FEATURE_MODIFY_PASSWORD) {
            String phone = OfficialSession.get().getBoundPhone();
            // Changing the password needs a bound phone. Otherwise a confirm dialog appears whose
            // last argument, showBindPhone, runs from the dialog's bind action.
            if (phone.isEmpty()) {
                OfficialTipsDialogHelper.showConfirm(
                        ctx,
                        null,
                        "请先绑定手机号，再进行修改密码。",
                        "以后再说",
                        "立即绑定",
                        this::showBindPhone
                );
            } else {
                showModifyPasswordVerify();
            }
            return;
        }
        if (id == FEATURE_COMMUNITY) {
            String url = resolveCommunityUrl();
            openCenterWebIfPossible("精选", url);
            return;
        }
        if (id == FEATURE_CUSTOMER) {
            OfficialCustomerServiceHelper.openCustomerService(this, "account_center");
            return;
        }
        if (id == FEATURE_MY_DEVICE) {
            showMyDevice();
            return;
        }
        if (id == FEATURE_CHARGE_LIMIT) {
            String url = resolveChargeLimitUrl();
            openCenterWebIfPossible("充值限额", url);
            return;
        }
        if (id == FEATURE_ACCOUNT_DESTROY) {
            handleAccountDestroy();
            return;
        }
        Toast.makeText(ctx, "功能建设中", Toast.LENGTH_LONG).show();
    }

    /**
     * Account deletion passes three gates in order: a bound phone (otherwise a bind prompt), a
     * non-empty deletion URL (otherwise a toast), and an explicit confirmation before the URL is
     * opened.
     */
    private void handleAccountDestroy() {
        Context ctx = getActivity();
        if (ctx == null) {
            return;
        }
        String bindId = OfficialSession.get().getBoundPhone();
        if (TextUtils.isEmpty(bindId)) {
            OfficialTipsDialogHelper.showConfirm(
                    ctx,
                    null,
                    "请先绑定手机号，再进行账号注销。",
                    "以后再说",
                    "立即绑定",
                    this::showBindPhone
            );
            return;
        }

        String url = resolveDestroyUrl();
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(ctx, "链接为空", Toast.LENGTH_LONG).show();
            return;
        }

        OfficialTipsDialogHelper.showConfirm(
                ctx,
                null,
                "确认注销账号？",
                "取消",
                "确认注销",
                () -> openCenterWebIfPossible("账号注销", url)
        );
    }

    /**
     * Shows a toast and stops if the URL is empty. Opens the page inside OfficialLoginActivity's
     * container when that is the host. Otherwise hands the URL to IntentUtil.openUrl and shows a
     * toast if it reports failure.
     */
    private void openCenterWebIfPossible(String title, String url) {
        Context ctx = getActivity();
        if (ctx == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(ctx, "链接为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showWebInContainer(title, url, "account_center");
            return;
        }
        boolean ok = IntentUtil.openUrl(ctx, url);
        if (!ok) {
            Toast.makeText(ctx, "链接打开失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the flag from the first key present, snake_case before camelCase. After trimming, only
     * "1" or "true" in any case counts as on: " TRUE " enables the tile, while "0", "yes" or a
     * missing flag do not.
     */
    private boolean shouldShowChargeLimit() {
        Map<String, Object> initData = OfficialSession.get().getInitData();
        if (initData == null || initData.isEmpty()) {
            return false;
        }
        // takeFirst stops at the first key that exists, so a snake_case key holding null returns
        // null even if the camelCase key has a value.
        Object val = takeFirst(initData, "show_charge_limit", "showChargeLimit");
        if (val == null) {
            return false;
        }
        String s = String.valueOf(val).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /**
     * Returns the first non-empty URL: a buoy menu entry with jump type "1" or a name containing
     * the hint, then community_url under help_cfg, then at top level, then recommend_url the same
     * two ways.
     */
    private String resolveCommunityUrl() {
        Map<String, Object> cfg = OfficialSession.get().getInitData();
        return firstNonEmpty(
                resolveMenuUrl(cfg, "1", "精选"),
                readNestedString(cfg, "help_cfg", "community_url"),
                readNestedString(cfg, "community_url"),
                readNestedString(cfg, "help_cfg", "recommend_url"),
                readNestedString(cfg, "recommend_url")
        );
    }

    private String resolveCustomerServiceUrl() {
        return OfficialCustomerServiceHelper.resolveCustomerServiceUrl(OfficialSession.get().getInitData());
    }

    private String resolveSdkCfgKfUrl(Map<String, Object> cfg) {
        Object kf = readNestedObject(cfg, "sdk_cfg", "kf");
        if (kf == null) {
            return "";
        }
        if (kf instanceof String) {
            String s = String.valueOf(kf).trim();
            return isLikelyUrl(s) ? s : "";
        }
        if (kf instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) kf;
            String url = readString(m, "url", "h5_url", "h5Url", "link", "service_url");
            if (isLikelyUrl(url)) {
                return url;
            }
            String v = readString(m, "value", "val", "kf");
            if (!TextUtils.isEmpty(v) && isLikelyUrl(v)) {
                return v;
            }
        }
        return "";
    }

    /**
     * Nested help_cfg keys win over top-level keys, and snake_case wins over camelCase at each
     * level.
     */
    private String resolveChargeLimitUrl() {
        Map<String, Object> cfg = OfficialSession.get().getInitData();
        return firstNonEmpty(
                readNestedString(cfg, "help_cfg", "charge_limit_url"),
                readNestedString(cfg, "help_cfg", "chargeLimitUrl"),
                readNestedString(cfg, "charge_limit_url"),
                readNestedString(cfg, "chargeLimitUrl")
        );
    }

    /**
     * Tries help_cfg first, then destroy_cfg, then top-level keys, and returns the first non-empty
     * trimmed value, or "" if none is set.
     */
    private String resolveDestroyUrl() {
        Map<String, Object> cfg = OfficialSession.get().getInitData();
        return firstNonEmpty(
                readNestedString(cfg, "help_cfg", "account_destroy_url"),
                readNestedString(cfg, "help_cfg", "destroy_url"),
                readNestedString(cfg, "destroy_cfg", "url"),
                readNestedString(cfg, "destroy_cfg", "h5_url"),
                readNestedString(cfg, "account_destroy_url"),
                readNestedString(cfg, "destroy_url")
        );
    }

    /**
     * Finds the buoy config map and its menu list under any of several key spellings, then scans
     * the entries in order. An entry matches when its type equals jumpType or its name contains
     * nameHint, and it must have a non-empty URL. The first matching entry wins, so an earlier
     * name match beats a later type match. Non-map entries are skipped.
     */
    private String resolveMenuUrl(Map<String, Object> cfg, String jumpType, String nameHint) {
        Object buoyObj = takeFirst(cfg, "buoy_cfg", "buoyCfg", "buoy", "float_cfg");
        if (!(buoyObj instanceof Map)) {
            return "";
        }
        Map<?, ?> buoy = (Map<?, ?>) buoyObj;
        Object menus = takeFirst(buoy, "menus", "menu", "items", "list", "entry", "e");
        if (!(menus instanceof List)) {
            return "";
        }
        List<?> menuList = (List<?>) menus;
        for (Object one : menuList) {
            if (!(one instanceof Map)) {
                continue;
            }
            Map<?, ?> item = (Map<?, ?>) one;
            String type = readString(item, "jump_type", "jumpType", "type", "id", "a");
            String name = readString(item, "name", "title", "text", "b");
            String url = readString(item, "url", "link", "h5_url", "h5Url", "e");
            if (!TextUtils.isEmpty(jumpType) && jumpType.equals(type) && !TextUtils.isEmpty(url)) {
                return url;
            }
            if (!TextUtils.isEmpty(nameHint) && !TextUtils.isEmpty(name) && name.contains(nameHint)
                    && !TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return "";
    }

    /**
     * Turns a missing or null value into "" and anything else into its trimmed string form. The
     * empty-string results of readNestedObject pass through as "".
     */
    private String readNestedString(Map<String, Object> root, String... path) {
        Object v = readNestedObject(root, path);
        return v == null ? "" : String.valueOf(v).trim();
    }

    /**
     * Walks the maps key by key. For path ("help_cfg", "community_url") it reads cfg.help_cfg,
     * then that map's community_url. It returns the raw last value, which may be null, and returns
     * "" when root or path is missing or when a step before the last is not a map.
     */
    private Object readNestedObject(Map<String, Object> root, String... path) {
        if (root == null || path == null || path.length == 0) {
            return "";
        }
        Object cursor = root;
        for (int i = 0; i < path.length; i++) {
            if (!(cursor instanceof Map)) {
                return "";
            }
            Map<?, ?> map = (Map<?, ?>) cursor;
            Object next = map.get(path[i]);
            if (i == path.length - 1) {
                return next;
            }
            cursor = next;
        }
        return "";
    }

    /**
     * Uses containsKey, so a key that is present with a null value still ends the search and
     * yields null.
     */
    private Object takeFirst(Map<?, ?> map, String... keys) {
        if (map == null || keys == null) {
            return null;
        }
        for (String k : keys) {
            if (map.containsKey(k)) {
                return map.get(k);
            }
        }
        return null;
    }

    /**
     * Same lookup as takeFirst, but null becomes "" and any other value becomes its trimmed
     * String.valueOf form. Numbers in the config therefore compare as text, e.g. 1 becomes "1".
     */
    private String readString(Map<?, ?> map, String... keys) {
        Object v = takeFirst(map, keys);
        return v == null ? "" : String.valueOf(v).trim();
    }

    /**
     * Relies on the arguments having been evaluated already, so every lookup passed in runs even
     * when an earlier one wins.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (!TextUtils.isEmpty(v)) {
                return v;
            }
        }
        return "";
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    private boolean isLikelyUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String v = value.trim();
        return v.startsWith("http://") || v.startsWith("https://");
    }

    /**
     * Shows the loading dialog and stops online reporting and token refresh before calling logout.
     * The success and error callbacks both post to finishSwitchAccountLogout, with code 0 and "ok"
     * on success.
     */
    private void requestSwitchAccountLogout() {
        Context ctx = getActivity();
        if (ctx == null) {
            return;
        }
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.stopOnlineReport();
        OfficialSdk.stopTokenRefresh();
        OfficialSdk.logout(ctx.getApplicationContext(), null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                main.post(() -> finishSwitchAccountLogout(0, "ok", null));
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                main.post(() -> finishSwitchAccountLogout(code, message, tr));
            }
        });
    }

    /**
     * Runs the same teardown whether logout succeeded or failed. It dismisses loading through both
     * the fragment and the activity, destroys the floating window, clears the login, reports the
     * result, and sends a login cancel. It then ends the flow on OfficialLoginActivity, or
     * finishes any other activity that is not already finishing.
     */
    private void finishSwitchAccountLogout(int code, String message, Throwable tr) {
        Activity act = getActivity();
        OfficialLoadingDialogHelper.dismiss(this);
        if (act != null) {
            OfficialLoadingDialogHelper.dismiss(act);
        }
        OfficialFloatingWindowManager.get().destroy();
        OfficialSession.get().clearLogin();
        BraveLinSDK.notifyLogoutResult(code, message, tr);
        OfficialUiDispatcher.notifyLoginCancel("unknown");
        if (act instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) act).finishFlow();
            return;
        }
        if (act == null || act.isFinishing()) {
            return;
        }
        act.finish();
    }

    private void showBindPhone() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showBindPhone("account_center");
        }
    }

    private void showBindAction() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showBindAction("account_center");
        }
    }

    /**
     * Opening verification needs both the user id and the token. If either is null or empty, a
     * toast asks the user to log in again and nothing opens.
     */
    private void showRealName() {
        if (!(getActivity() instanceof OfficialLoginActivity)) {
            return;
        }
        String accountNum = OfficialSession.get().getUserId();
        String sign = OfficialSession.get().getToken();
        if (accountNum == null || accountNum.isEmpty() || sign == null || sign.isEmpty()) {
            Context ctx = getActivity();
            if (ctx != null) {
                Toast.makeText(ctx, "登录信息已失效，请重新登录", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showRealName(accountNum, sign, "unknown");
        }
    }

    /**
     * Shows name and ID number only in masked form, with null values turned into "" first so the
     * masks show their placeholder text.
     */
    private void showRealNameInfo() {
        Context ctx = getActivity();
        if (ctx == null) {
            return;
        }
        String realName = safe(OfficialSession.get().getRealName());
        String idNumber = safe(OfficialSession.get().getIdNumber());
        String content = "姓名："
                + maskRealName(realName)
                + "\n身份证号："
                + maskIdNumber(idNumber);
        OfficialTipsDialogHelper.showConfirm(
                ctx,
                "实名认证信息",
                content,
                "关闭",
                "我知道了",
                null,
                null
        );
    }

    /**
     * Keeps the first and last characters and stars the middle: "AB" becomes "A*", "ABCD" becomes
     * "A**D", and one character is returned unchanged.
     */
    private String maskRealName(String realName) {
        if (TextUtils.isEmpty(realName)) {
            return "未提供";
        }
        String raw = realName.trim();
        if (raw.length() <= 1) {
            return raw;
        }
        if (raw.length() == 2) {
            return raw.charAt(0) + "*";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(raw.charAt(0));
        for (int i = 1; i < raw.length() - 1; i++) {
            sb.append('*');
        }
        sb.append(raw.charAt(raw.length() - 1));
        return sb.toString();
    }

    /**
     * Up to 6 characters becomes six stars. Up to 10 keeps 2 at each end: "12345678" becomes
     * "12******78". Longer values keep 4 at each end with eight stars: 18 digits show only the
     * first 4 and last 4.
     */
    private String maskIdNumber(String idNumber) {
        if (TextUtils.isEmpty(idNumber)) {
            return "未提供";
        }
        String raw = idNumber.trim();
        if (raw.length() <= 6) {
            return "******";
        }
        if (raw.length() <= 10) {
            return raw.substring(0, 2)
                    + "******"
                    + raw.substring(raw.length() - 2);
        }
        return raw.substring(0, 4)
                + "********"
                + raw.substring(raw.length() - 4);
    }

    private void showModifyPasswordVerify() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showModifyPasswordVerify();
        }
    }

    private void showMyDevice() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showMyDevice();
        }
    }

    /**
     * Copies under the clip label "bind_id" and shows a toast only when a clipboard service
     * exists. Any exception is swallowed, so a failed copy shows nothing.
     */
    private void copyText(String text) {
        Context ctx = getActivity();
        if (ctx == null) {
            return;
        }
        try {
            ClipboardManager cm =
                    (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("bind_id", text == null ? "" : text));
                Toast.makeText(ctx, "已复制", Toast.LENGTH_LONG).show();
            }
        } catch (Throwable ignored) {
            // noop
        }
    }

    private void showAccountManager() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showAccountManager();
        }
    }

    private void finishFlow() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).finishFlow();
        }
    }

    /**
     * Looks up the named drawable, then the fallback name. If both resolve to 0, the view keeps
     * its existing background.
     */
    private void applyDrawableWithFallback(View target, String name, String fallback) {
        int id = ResourcesUtil.getDrawableId(target.getContext(), name);
        if (id == 0) {
            id = ResourcesUtil.getDrawableId(target.getContext(), fallback);
        }
        if (id != 0) {
            target.setBackgroundResource(id);
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    private int dp(Context ctx, int value) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5F);
    }

    /**
     * Immutable tile description: the feature id for dispatch, the visible title, and the drawable
     * resource name looked up at bind time.
     */
    private static final class FeatureItem {
        final int id;
        final String title;
        final String iconName;

        FeatureItem(int id, String title, String iconName) {
            this.id = id;
            this.title = title;
            this.iconName = iconName;
        }
    }

    /**
     * Inner class, so getView can call the fragment's buildFeatureItem and dp.
     */
    private final class FeatureGridAdapter extends BaseAdapter {
        private final Context context;
        private final List<FeatureItem> items;

        FeatureGridAdapter(Context context, List<FeatureItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list is reported as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, which matches the items list order used by the click
            // listener.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FeatureItem item = items.get(position);
            LinearLayout root = buildFeatureItem(context, item);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    dp(context, 100),
                    -2
            );
            root.setLayoutParams(lp);
            return root;
        }
    }
}
