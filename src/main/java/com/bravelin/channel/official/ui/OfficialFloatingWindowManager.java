/*
 * Singleton that decides whether the floating menu window may appear over the current Activity,
 * builds its menu from the session's init data, and handles menu clicks. attach checks shouldShow
 * and resolveMenuItems, then creates a new window whenever the host Activity changes. Before that,
 * destroy saves the old window's position into lastPositionState, and the new window receives it,
 * so the position carries over between hosts. detach only hides the window and keeps it, while
 * destroy releases it and clears the host. All config lookups go through takeFirst and readString,
 * which try several alternative keys in order.
 */
package com.bravelin.channel.official.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.core.OfficialUiOrientation;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 官方浮窗管理器。
 * <p>
 * Runtime 登录成功后，以进入游戏后的实际 Activity 为挂载对象创建浮窗。
 * Activity 切换时先保存旧浮窗状态，再销毁旧浮窗并创建新浮窗。
 * </p>
 */
public final class OfficialFloatingWindowManager {
    // 浮窗功能开关，true 表示开启。
    private static final boolean FLOATING_WINDOW_ENABLED = true;

    // 全局单例实例。
    private static final OfficialFloatingWindowManager INSTANCE = new OfficialFloatingWindowManager();

    // 当前持有的浮窗实例（跨 Activity 复用或重建）。
    private OfficialFloatingWindow floatingWindow;

    // 当前管理器绑定的宿主 Activity（浮窗绑定和重建的目标 Activity）。
    private Activity hostActivity;

    // 上一次销毁浮窗时保存的位置状态。
    private OfficialFloatingWindow.PositionState lastPositionState;

    /**
     * 获取全局单例实例。
     */
    public static OfficialFloatingWindowManager get() {
        return INSTANCE;
    }

    // 私有构造器，避免外部直接实例化。
    private OfficialFloatingWindowManager() {
    }

    /**
     * attach(Activity)：挂载入口。
     * <p>
     * 若 Activity 变化，则先销毁旧浮窗并创建新浮窗；若 Activity 因横竖屏重建，
     * 也确保重建后的 Activity 持有最新浮窗实例。
     * </p>
     */
    public void attach(Activity activity) {
        // A null activity, or the switch being off, returns without touching any existing window.
        if (!FLOATING_WINDOW_ENABLED || activity == null) {
            return;
        }
        LogUtils.i("OfficialFloatingWindowManager attach activity=" + activity.getClass().getSimpleName());
        // shouldShow runs on every attach, so a lost login or token between Activities tears the
        // window down here.
        if (!shouldShow()) {
            // 不满足展示条件时，复位并清理已有浮窗。
            LogUtils.i("OfficialFloatingWindowManager attach skip: shouldShow=false");
            destroy();
            return;
        }

        // 根据当前 initData 构建浮窗菜单项列表。
        List<OfficialFloatingWindow.MenuItem> items = resolveMenuItems();
        if (items.isEmpty()) {
            // 菜单为空时不展示浮窗。
            LogUtils.i("OfficialFloatingWindowManager attach skip: menu empty");
            destroy();
            return;
        }

        // Activity 切换时重建窗口，旧 Activity 的 WindowManager 不能继续复用。
        if (floatingWindow == null || hostActivity != activity) {
            LogUtils.i("OfficialFloatingWindowManager recreate window oldHost="
                    + (hostActivity == null ? "null" : hostActivity.getClass().getSimpleName())
                    + " newHost=" + activity.getClass().getSimpleName());
            // destroy must run before hostActivity and floatingWindow are replaced, because it
            // snapshots the old window into lastPositionState, which the new window then receives.
            destroy();
            hostActivity = activity;
            floatingWindow = new OfficialFloatingWindow(activity, items, this::onMenuClicked);
            // This is null on the first creation, and afterwards it holds whatever the last
            // destroy snapshotted.
            floatingWindow.setPendingPositionState(lastPositionState);
        }
        // When the host is unchanged the existing window is reused and the items just computed are
        // discarded, so a changed menu appears only after the host changes or destroy runs.
        floatingWindow.attach();
    }

    /**
     * detach()：临时移除浮窗。
     */
    public void detach() {
        LogUtils.i("OfficialFloatingWindowManager detach");
        // floatingWindow and hostActivity are kept, so a later attach with the same Activity
        // reattaches this window without rebuilding it.
        if (floatingWindow != null) {
            floatingWindow.detach();
        }
    }

    /**
     * destroy()：永久销毁浮窗并解除宿主绑定。
     */
    public void destroy() {
        LogUtils.i("OfficialFloatingWindowManager destroy begin");
        if (floatingWindow != null) {
            // destroy 前先保存位置状态，重建后可继续恢复左右贴边和纵向比例。
            lastPositionState = floatingWindow.snapshotPositionState();
            LogUtils.i("OfficialFloatingWindowManager destroy saveState=" + (lastPositionState == null ? "null" : "{isLeft=" + lastPositionState.isLeft + ", yRatio=" + lastPositionState.yRatio + "}"));
            floatingWindow.destroy();
            floatingWindow = null;
        }
        // Cleared even when there was no window, so the next attach always builds a new window.
        hostActivity = null;
        LogUtils.i("OfficialFloatingWindowManager destroy end");
    }

    /**
     * 宿主 Activity 配置变化后，通知浮窗刷新。
     */
    public void onConfigurationChanged() {
        if (floatingWindow != null) {
            floatingWindow.onHostConfigurationChanged();
        }
    }

    /**
     * shouldShow()：判断是否展示浮窗。
     * <p>
     * 只要 runtime 已登录成功且 token 有效，就允许挂载浮窗；
     * 初始化数据存在时仍尊重悬浮窗配置开关，初始化数据为空时默认展示。
     * </p>
     */
    private boolean shouldShow() {
        // Checks run in order: login, then token, then init config. Example:
        // {"buoy_cfg":{"status":"0"}} hides the window, while status "1", a missing status, or a
        // buoy_cfg that is not a Map all show it.
        if (!OfficialSession.get().isRuntimeLoginSucceeded()) {
            // 未 runtime 登录成功，不展示浮窗
            return false;
        }
        String token = OfficialSession.get().getToken();
        if (TextUtils.isEmpty(token)) {
            // 无 token，不展示浮窗
            return false;
        }
        // initData 为空时仍按默认挂载。
        Map<String, Object> init = OfficialSession.get().getInitData();
        if (init == null || init.isEmpty()) {
            return true;
        }
        // init 解析到后再应用悬浮窗开关；未配置开关字段时默认不关闭。
        Object buoyObj = takeFirst(init, "buoy_cfg", "buoyCfg", "buoy", "float_cfg");
        if (!(buoyObj instanceof Map)) {
            return true;
        }
        Map<?, ?> buoy = (Map<?, ?>) buoyObj;
        String status = readString(buoy, "status", "switch", "open", "is_open", "enable");
        if (TextUtils.isEmpty(status)) {
            return true;
        }
        // status=0/false 才明确关闭浮窗；其它非空值按开启处理。
        return !("0".equals(status) || "false".equalsIgnoreCase(status));
    }

    /**
     * onMenuClicked()：注册给浮窗的点击回调。
     * <p>jumpType=3（账号中心）或 name 含「账号」→ 拉起 OfficialLoginActivity(account_center)；</p>
     * <p>其它且 url 非空 → IntentUtil.openUrl(host, item.url) 打开 H5；</p>
     * <p>url 为空且 jumpType=4 → 拉起 OfficialLoginActivity(pay)。</p>
     * <p>拉起的 Activity 均带 FLAG_ACTIVITY_NEW_TASK。</p>
     */
    private void onMenuClicked(OfficialFloatingWindow.MenuItem item) {
        // hostActivity is read once. After destroy it is null, so clicks are ignored.
        Activity host = hostActivity;
        if (host == null || item == null) {
            return;
        }
        LogUtils.i("OfficialFloatingWindowManager onMenuClicked name=" + item.name + " jumpType=" + item.jumpType + " url=" + item.url + " host=" + host.getClass().getSimpleName());
        // The account branch is tested first, so a jumpType 3 item, or any name containing 账号,
        // opens the account center even if it carries a url.
        if ("3".equals(item.jumpType) || contains(item.name, "账号")) {
            OfficialUiOrientation.updateFromActivity(host);
            Intent intent = OfficialLoginActivity.createIntent(host, "account_center");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            host.startActivity(intent);
            return;
        }
        // Any other item with a url opens it. An item without a url that is not type 4 (for
        // example a 消息 entry) does nothing.
        if (!TextUtils.isEmpty(item.url)) {
            IntentUtil.openUrl(host, item.url);
            return;
        }
        // url 为空且类型为 4 → 走支付流程
        if ("4".equals(item.jumpType)) {
            OfficialUiOrientation.updateFromActivity(host);
            Intent intent = OfficialLoginActivity.createIntent(host, "pay");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            host.startActivity(intent);
        }
    }

    /**
     * resolveMenuItems()：从 initData 中提取 buoy_cfg.menus 列表，转换为 MenuItem 集合。
     * <p>字段兼容：jump_type / jumpType / type / id / a；name / title / text / b；
     * icon / icon_url / iconUrl / img / c；url / link / h5_url / h5Url / e。</p>
     * <p>预置项：jumpType=1 精选 → bravelin_fw_community_img / jumpType=2 消息 → bravelin_fw_message_img / jumpType=3 账号 → bravelin_fw_account_img / jumpType=4 红包 → bravelin_fw_redpacket_img。</p>
     * <p>回退：menus 缺失或无可用项时，仅展示账号。</p>
     */
    private List<OfficialFloatingWindow.MenuItem> resolveMenuItems() {
        // Example: menus [{"jump_type":"2"},{"type":"4"},{"name":"FAQ","url":"u"}] gives 消息 with
        // bravelin_fw_message_img, skips the red-packet entry, and keeps FAQ with an empty icon,
        // for two items in total.
        ArrayList<OfficialFloatingWindow.MenuItem> items = new ArrayList<>();
        Map<String, Object> init = OfficialSession.get().getInitData();
        // takeFirst returns null for null init data, so missing init data ends in the account-only
        // fallback.
        Object buoyObj = takeFirst(init, "buoy_cfg", "buoyCfg", "buoy", "float_cfg");
        Object menusObj = null;
        if (buoyObj instanceof Map) {
            Map<?, ?> buoy = (Map<?, ?>) buoyObj;
            menusObj = takeFirst(buoy, "menus", "menu", "items", "list", "entry", "e");
        }
        // This also covers a menus value that is present but is not a List, such as a Map or a raw
        // string.
        if (!(menusObj instanceof List)) {
            items.add(new OfficialFloatingWindow.MenuItem("账号", "bravelin_fw_account_img", "3", ""));
            return items;
        }
        List<?> list = (List<?>) menusObj;
        for (Object raw : list) {
            // Entries that are not Maps are skipped without a log.
            if (!(raw instanceof Map)) {
                continue;
            }
            Map<?, ?> m = (Map<?, ?>) raw;
            // readString never returns null and uses String.valueOf, so an Integer 3 becomes "3".
            // A Double 3.0 becomes "3.0", which matches no preset.
            String jumpType = readString(m, "jump_type", "jumpType", "type", "id", "a");
            // 优先使用接口下发的 name / icon。
            String name = readString(m, "name", "title", "text", "b");
            String icon = readString(m, "icon", "icon_url", "iconUrl", "img", "c");
            String url = readString(m, "url", "link", "h5_url", "h5Url", "e");
            // Defaults fill only blank fields. Unknown jump types keep an empty name or icon.
            if (TextUtils.isEmpty(name)) {
                if ("1".equals(jumpType)) {
                    name = "精选";
                }
                if ("2".equals(jumpType)) {
                    name = "消息";
                }
                if ("3".equals(jumpType)) {
                    name = "账号";
                }
                if ("4".equals(jumpType)) {
                    name = "红包";
                }
            }
            if (TextUtils.isEmpty(icon)) {
                if ("1".equals(jumpType)) {
                    icon = "bravelin_fw_community_img";
                }
                if ("2".equals(jumpType)) {
                    icon = "bravelin_fw_message_img";
                }
                if ("3".equals(jumpType)) {
                    icon = "bravelin_fw_account_img";
                }
                if ("4".equals(jumpType)) {
                    icon = "bravelin_fw_redpacket_img";
                }
            }
            // name 与 jumpType 全空则跳过。
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(jumpType)) {
                continue;
            }
            // 不展示精选、红包类入口（jumpType=1 精选 / jumpType=4 红包）。
            if ("1".equals(jumpType) || "4".equals(jumpType)
                    || contains(name, "精选") || contains(name, "红包")) {
                continue;
            }
            items.add(new OfficialFloatingWindow.MenuItem(name, icon, jumpType, url));
        }
        // Reached when every entry was skipped or filtered out, so the method never returns an
        // empty list.
        if (items.isEmpty()) {
            items.add(new OfficialFloatingWindow.MenuItem("账号", "bravelin_fw_account_img", "3", ""));
        }
        return items;
    }

    /**
     * contains()：null 安全的子串匹配；用于按名字兜底判定类型。
     */
    private boolean contains(String target, String needle) {
        if (target == null || needle == null) {
            return false;
        }
        return target.contains(needle);
    }

    /**
     * takeFirst()：依次尝试多个候选 key，返回第一个存在的值。
     */
    private Object takeFirst(Map<?, ?> map, String... keys) {
        if (map == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            // containsKey stops at a key mapped to null: it returns null without trying the later
            // keys.
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    /**
     * readString()：从候选 key 中读取首个可用字符串值；空时返回空串（不返回 null）。
     */
    private String readString(Map<?, ?> map, String... keys) {
        Object value = takeFirst(map, keys);
        // Non-string values are rendered with String.valueOf before trimming.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
