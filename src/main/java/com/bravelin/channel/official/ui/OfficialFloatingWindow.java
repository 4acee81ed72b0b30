/*
 * Shows a draggable logo button in a panel window over the host Activity, with a row of menu
 * buttons that a tap opens beside it. The constructor builds the view tree. attach() waits until
 * the decor view has a window token, adds this view through WindowManager, then restores a saved
 * position once the view has been laid out. Position lives in wmLp.x/y; most changes pass through
 * clampAndApply, which keeps the widget inside the visible display frame and pushes the new
 * layout. A main-thread timer closes the menu and swaps to a half logo after idle time; touches
 * stop it and releasing the finger restarts it.
 */
package com.bravelin.channel.official.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is the root added to WindowManager. It is also the one touch listener shared by the
 * logo, its container and the outer row, so all three drive the same drag and tap logic.
 */
final class OfficialFloatingWindow extends FrameLayout implements View.OnTouchListener {

    /**
     * Called from the grid's item-click handler before the menu is closed.
     */
    interface MenuClickListener {
        void onMenuClick(MenuItem item);
    }

    /**
     * Null fields are turned into empty strings, so resolveIcon and the adapter never need null
     * checks. jumpType is matched against the string codes "1" to "4" in resolveIcon.
     */
    static final class MenuItem {
        final String name;
        final String icon;
        final String jumpType;
        final String url;

        MenuItem(String name, String icon, String jumpType, String url) {
            this.name = name == null ? "" : name;
            this.icon = icon == null ? "" : icon;
            this.jumpType = jumpType == null ? "" : jumpType;
            this.url = url == null ? "" : url;
        }
    }

    /**
     * Position is stored as fractions of the movable range (0..1), not as pixels, so it can be
     * restored when the window size differs. For example, x=490 with a range of 980 is stored as
     * 0.5.
     */
    static final class PositionState {
        final float xRatio;
        final float yRatio;
        final boolean isLeft;

        PositionState(float xRatio, float yRatio, boolean isLeft) {
            this.xRatio = xRatio;
            this.yRatio = yRatio;
            this.isLeft = isLeft;
        }
    }

    private static final float LOGO_SIZE_DP = 36f;
    /**
     * Idle time before the first switch to the half logo.
     */
    private static final int HALF_LOGO_DELAY_MS = 10000;
    /**
     * Repeat period of the half-logo task once it has fired.
     */
    private static final int HALF_LOGO_INTERVAL_MS = 3000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final MenuClickListener menuClickListener;
    private final ArrayList<MenuItem> menuItems = new ArrayList<>();

    private LinearLayout container;
    private FrameLayout logoContainer;
    private ImageView logo;
    private ImageView redDot;
    private GridView menu;

    private WindowManager windowManager;
    private WindowManager.LayoutParams wmLp;
    private boolean attached;
    private boolean menuShown;
    /**
     * Edge the widget is docked to. It picks the left or right logo images and the side of the
     * logo on which the menu is inserted.
     */
    private boolean isLeft = true;

    /**
     * Reused for every bounds query. Only its width and height are read, so positions are treated
     * as offsets from 0,0.
     */
    private final Rect windowBounds = new Rect();

    /**
     * The anchors below are captured on ACTION_DOWN; a drag places the window at its anchor plus
     * the raw finger delta.
     */
    private float downRawX;
    private float downRawY;
    private int downWindowX;
    private int downWindowY;
    private boolean moved;

    /**
     * Limits drag logging to one line per 200 ms.
     */
    private long lastMoveDebugTs;

    /**
     * Read once, in the post-layout step of the first successful attach.
     */
    private PositionState pendingPositionState;

    /**
     * While the view is visible, this task closes the menu, shows the half logo and reposts itself
     * every 3 s. Once the view is not visible it stops reposting. stopHalfLogoWorker removes it.
     */
    private final Runnable halfLogoTask = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == View.VISIBLE) {
                if (menuShown) {
                    setMenuVisible(false);
                }
                setFullLogo(false);
                main.postDelayed(this, HALF_LOGO_INTERVAL_MS);
            }
        }
    };

    /**
     * The items are copied into menuItems, so the menu grid's size is fixed by the list as it is
     * here.
     */
    OfficialFloatingWindow(Activity activity, List<MenuItem> items, MenuClickListener clickListener) {
        super(activity);
        this.activity = activity;
        this.menuClickListener = clickListener;
        if (items != null) {
            menuItems.addAll(items);
        }
        initView();
    }

    /**
     * If already attached, it only shows the view again, re-clamps and restarts the timer.
     * Otherwise it needs the decor's window token, because a TYPE_APPLICATION_PANEL window hangs
     * off its parent's token. Until that token exists, it re-posts itself to retry.
     */
    void attach() {
        if (attached) {
            setVisibility(VISIBLE);
            clampAndApply(true);
            startHalfLogoWorker();
            return;
        }
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decor == null || decor.getWindowToken() == null) {
            if (decor != null) {
                decor.post(this::attach);
            } else {
                main.post(this::attach);
            }
            return;
        }
        try {
            windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
            wmLp = buildWindowLayoutParams(decor);
            windowManager.addView(this, wmLp);
            attached = true;
            setVisibility(VISIBLE);
            // Deferred so the view has been measured: effectiveWidthPx and effectiveHeightPx then
            // return real sizes instead of the 36dp fallback, and the ratio maths uses the true
            // range.
            post(() -> {
                applyInitialPosition(pendingPositionState);
                clampAndApply(true);
                startHalfLogoWorker();
            });
            logState("attach:addView");
        } catch (Throwable t) {
            LogUtils.i("OfficialFloatingWindow attach failed=" + t.getMessage());
        }
    }

    /**
     * The window stays added, so a later attach() takes the fast path at the top.
     */
    void detach() {
        setVisibility(GONE);
        setMenuVisible(false);
        stopHalfLogoWorker();
    }

    /**
     * After removal, attached is false, so attach() will add a new window with fresh layout
     * params.
     */
    void destroy() {
        stopHalfLogoWorker();
        if (attached && windowManager != null) {
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable ignored) {
            }
        }
        attached = false;
        windowManager = null;
        wmLp = null;
    }

    /**
     * Posted so that the bounds are read after the view has handled the new configuration.
     * Re-clamping pulls the widget back inside a smaller frame, and the side is recomputed from
     * the new centre.
     */
    void onHostConfigurationChanged() {
        post(() -> {
            if (!attached) {
                return;
            }
            refreshWindowBounds();
            clampAndApply(true);
            updateSideByPosition();
            setFullLogo(true);
            logState("onHostConfigurationChanged");
        });
    }

    void setPendingPositionState(PositionState state) {
        this.pendingPositionState = state;
    }

    /**
     * The divisors are floored at 1 to avoid dividing by zero when the widget fills the frame.
     * Example: frame 1080 wide, widget 100, x=490 gives maxX 980 and xRatio 0.5.
     */
    PositionState snapshotPositionState() {
        refreshWindowBounds();
        int maxX = Math.max(1, windowBounds.width() - effectiveWidthPx());
        int maxY = Math.max(1, windowBounds.height() - effectiveHeightPx());
        int wx = wmLp == null ? 0 : wmLp.x;
        int wy = wmLp == null ? 0 : wmLp.y;
        float xRatio = clamp01((float) wx / (float) maxX);
        float yRatio = clamp01((float) wy / (float) maxY);
        return new PositionState(xRatio, yRatio, isLeft);
    }

    /**
     * START|TOP gravity makes x and y offsets from the top-left, matching the 0..max range used by
     * clampAndApply. FLAG_NOT_FOCUSABLE leaves key input with the host window.
     */
    private WindowManager.LayoutParams buildWindowLayoutParams(View decor) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Panel window attached to the host activity's window token
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.token = decor.getWindowToken();
        lp.x = 0;
        lp.y = 0;
        return lp;
    }

    /**
     * Tree: this > container (horizontal) > [logoContainer > (logo, redDot), menu]. The height is
     * fixed at 36dp, the logo size.
     */
    private void initView() {
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, dp(LOGO_SIZE_DP)));

        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, dp(LOGO_SIZE_DP)));
        setContainerBg(true);

        logoContainer = new FrameLayout(activity);
        logoContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        logoContainer.setOnTouchListener(this);

        logo = new ImageView(activity);
        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(dp(LOGO_SIZE_DP), dp(LOGO_SIZE_DP));
        logo.setLayoutParams(logoLp);
        logo.setScaleType(ImageView.ScaleType.FIT_XY);
        logo.setOnTouchListener(this);
        setFullLogo(true);

        redDot = new ImageView(activity);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dp(6f), dp(6f));
        dotLp.gravity = Gravity.END | Gravity.TOP;
        dotLp.topMargin = dp(2f);
        redDot.setLayoutParams(dotLp);
        redDot.setClickable(false);
        redDot.setVisibility(GONE);
        // Drawables are looked up by name; an id of 0 means the resource is absent, and the view
        // is left without it.
        int dotId = ResourcesUtil.getDrawableId(activity, "bravelin_dot_red");
        if (dotId != 0) {
            redDot.setBackgroundResource(dotId);
        }

        logoContainer.addView(logo);
        logoContainer.addView(redDot);

        menu = new GridView(activity);
        // 50dp per item, matching the cell width set in getView, with at least one column for an
        // empty list. For example, 4 items give a 200dp-wide grid.
        LinearLayout.LayoutParams menuLp = new LinearLayout.LayoutParams(Math.max(1, menuItems.size()) * dp(50f), LayoutParams.WRAP_CONTENT);
        menu.setLayoutParams(menuLp);
        menu.setNumColumns(Math.max(1, menuItems.size()));
        menu.setVisibility(GONE);
        menu.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        menu.setVerticalSpacing(0);
        menu.setHorizontalSpacing(0);
        menu.setSelector(android.R.color.transparent);
        menu.setCacheColorHint(Color.TRANSPARENT);
        menu.setAdapter(new MenuAdapter());
        // Guards the index, notifies the listener, then closes the menu and restarts the idle
        // timer.
        menu.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= menuItems.size()) {
                return;
            }
            MenuItem item = menuItems.get(position);
            if (menuClickListener != null) {
                menuClickListener.onMenuClick(item);
            }
            setMenuVisible(false);
            startHalfLogoWorker();
        });

        container.addView(logoContainer);
        container.addView(menu);
        container.setOnTouchListener(this);
        addView(container);
    }

    /**
     * With no saved state, the widget is docked left and centred vertically (maxY 1800 gives
     * y=900). With a state, each ratio is scaled by the current range. isLeft is then recomputed
     * from the widget's centre, so the stored flag only holds when wmLp is null. This method only
     * clamps; attach applies the layout right after.
     */
    private void applyInitialPosition(PositionState state) {
        refreshWindowBounds();
        int maxX = Math.max(0, windowBounds.width() - effectiveWidthPx());
        int maxY = Math.max(0, windowBounds.height() - effectiveHeightPx());
        if (state == null) {
            isLeft = true;
            if (wmLp != null) {
                wmLp.x = 0;
                wmLp.y = maxY / 2;
            }
            setFullLogo(true);
            return;
        }
        isLeft = state.isLeft;
        if (wmLp != null) {
            wmLp.x = (int) (clamp01(state.xRatio) * maxX);
            wmLp.y = (int) (clamp01(state.yRatio) * maxY);
        }
        clampAndApply(false);
        updateSideByPosition();
        setFullLogo(true);
    }

    /**
     * Removing first keeps at most one pending copy of the task queued.
     */
    private void startHalfLogoWorker() {
        stopHalfLogoWorker();
        main.postDelayed(halfLogoTask, HALF_LOGO_DELAY_MS);
    }

    private void stopHalfLogoWorker() {
        main.removeCallbacks(halfLogoTask);
    }

    private void setContainerBg(boolean black) {
        int bg = ResourcesUtil.getDrawableId(activity, black ? "bravelin_float_window_bg_black" : "bravelin_float_window_bg_white");
        if (bg != 0) {
            container.setBackgroundResource(bg);
        }
    }

    /**
     * The image is chosen by size and side, so this must be called again after isLeft changes. A
     * missing half image falls back to the full image for the same side.
     */
    private void setFullLogo(boolean full) {
        String name;
        if (full) {
            name = isLeft ? "bravelin_fw_def_full_left_img" : "bravelin_fw_def_full_right_img";
            logo.setAlpha(1.0f);
        } else {
            name = isLeft ? "bravelin_fw_def_half_left_img" : "bravelin_fw_def_half_right_img";
            logo.setAlpha(0.95f);
        }
        int id = ResourcesUtil.getDrawableId(activity, name);
        if (id == 0 && !full) {
            id = ResourcesUtil.getDrawableId(activity, isLeft ? "bravelin_fw_def_full_left_img" : "bravelin_fw_def_full_right_img");
        }
        if (id != 0) {
            logo.setBackgroundResource(id);
        }
    }

    /**
     * A container with two children means the menu is currently in it. The menu is re-inserted on
     * the side away from the docked edge: after the logo when docked left, before it when docked
     * right. Hiding makes the container background transparent instead of restoring the black
     * drawable.
     */
    private void setMenuVisible(boolean visible) {
        if (menu == null || container == null) {
            return;
        }
        int oldWidth = effectiveWidthPx();
        int oldX = wmLp == null ? 0 : wmLp.x;
        if (visible) {
            if (container.getChildCount() >= 2) {
                container.removeView(menu);
            }
            if (isLeft) {
                container.addView(menu, 1);
            } else {
                container.addView(menu, 0);
            }
            menu.setVisibility(VISIBLE);
            setContainerBg(true);
            menuShown = true;
        } else {
            menu.setVisibility(GONE);
            container.setBackgroundColor(Color.TRANSPARENT);
            menuShown = false;
        }
        // When docked right, x becomes oldX + oldWidth - newWidth, which keeps the right edge in
        // place. For example, 980 + 100 - 300 gives 780. The posted re-clamp runs after layout,
        // when getWidth reflects the new content.
        if (wmLp != null && !isLeft) {
            int newWidth = effectiveWidthPx();
            wmLp.x = oldWidth - newWidth + oldX;
        }
        clampAndApply(true);
        post(() -> clampAndApply(true));
    }

    /**
     * A centre exactly at mid-frame counts as left.
     */
    private void updateSideByPosition() {
        if (wmLp == null) {
            return;
        }
        refreshWindowBounds();
        float centerX = wmLp.x + effectiveWidthPx() / 2f;
        isLeft = centerX <= windowBounds.width() / 2f;
    }

    /**
     * The same centre test as updateSideByPosition decides the edge. isLeft then follows x==0, so
     * when maxX is 0 the widget counts as left. Callers apply the layout themselves afterwards.
     */
    private void snapToNearestEdge() {
        if (wmLp == null) {
            return;
        }
        refreshWindowBounds();
        int maxX = Math.max(0, windowBounds.width() - effectiveWidthPx());
        int centerX = wmLp.x + effectiveWidthPx() / 2;
        wmLp.x = centerX <= windowBounds.width() / 2 ? 0 : maxX;
        isLeft = wmLp.x == 0;
    }

    /**
     * Uses the decor's visible display frame. If that frame is empty, for example before the
     * window has been laid out, it falls back to the full display size.
     */
    private void refreshWindowBounds() {
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decor != null) {
            decor.getWindowVisibleDisplayFrame(windowBounds);
        }
        if (windowBounds.width() <= 0 || windowBounds.height() <= 0) {
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            windowBounds.set(0, 0, w, h);
        }
    }

    /**
     * Keeps x in [0, maxX] and y in [0, maxY], with the maxima floored at 0. Example: frame 1080,
     * widget 100, x=1200 becomes 980; x=-20 becomes 0.
     */
    private void clampAndApply(boolean applyLayout) {
        if (wmLp == null) {
            return;
        }
        refreshWindowBounds();
        int maxX = Math.max(0, windowBounds.width() - effectiveWidthPx());
        int maxY = Math.max(0, windowBounds.height() - effectiveHeightPx());
        wmLp.x = Math.max(0, Math.min(wmLp.x, maxX));
        wmLp.y = Math.max(0, Math.min(wmLp.y, maxY));
        if (applyLayout) {
            applyWindowLayout();
        }
    }

    /**
     * Does nothing until attach succeeds; layout failures are logged and swallowed.
     */
    private void applyWindowLayout() {
        if (!attached || windowManager == null || wmLp == null) {
            return;
        }
        try {
            windowManager.updateViewLayout(this, wmLp);
        } catch (Throwable t) {
            LogUtils.i("OfficialFloatingWindow updateLayout failed=" + t.getMessage());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch cancels the idle timer; each release path restarts it, except a tap that just
        // opened the menu.
        stopHalfLogoWorker();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downWindowX = wmLp == null ? 0 : wmLp.x;
                downWindowY = wmLp == null ? 0 : wmLp.y;
                // Returning true on DOWN keeps the following MOVE and UP events coming to this
                // listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getRawX() - downRawX);
                float dy = Math.abs(event.getRawY() - downRawY);
                // The 3dp threshold separates a tap from a drag and is measured in raw screen
                // coordinates. The position itself uses raw screen deltas, because local
                // coordinates shift as the window moves under the finger.
                if (dx > dp(3f) || dy > dp(3f)) {
                    if (wmLp != null) {
                        // Example: down at raw x 200 with window x 0; the finger at 260 gives
                        // x=60, before clamping.
                        wmLp.x = downWindowX + Math.round(event.getRawX() - downRawX);
                        wmLp.y = downWindowY + Math.round(event.getRawY() - downRawY);
                    }
                    clampAndApply(true);
                    moved = true;
                    // Dragging always closes an open menu.
                    if (menuShown) {
                        setMenuVisible(false);
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastMoveDebugTs > 200) {
                        lastMoveDebugTs = now;
                        LogUtils.i("OfficialFloatingWindow drag x=" + (wmLp == null ? 0 : wmLp.x)
                                + " y=" + (wmLp == null ? 0 : wmLp.y)
                                + " bounds=" + windowBounds.width() + "x" + windowBounds.height());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // CANCEL takes the same path as UP for a drag, but a cancelled touch without
                // movement does not toggle the menu.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                // After a drag, the widget is clamped, snapped to the nearer horizontal edge, then
                // clamped and applied.
                if (moved) {
                    clampAndApply(true);
                    snapToNearestEdge();
                    clampAndApply(true);
                    if (menuShown) {
                        setMenuVisible(false);
                    }
                    startHalfLogoWorker();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    startHalfLogoWorker();
                } else {
                    // A tap without movement toggles the menu; opening it also hides the red dot.
                    if (menuShown) {
                        setMenuVisible(false);
                        startHalfLogoWorker();
                    } else {
                        if (redDot.getVisibility() == VISIBLE) {
                            redDot.setVisibility(GONE);
                        }
                        setMenuVisible(true);
                        startHalfLogoWorker();
                    }
                }
                // Every release ends with the full logo for the current side and a final applied
                // clamp.
                setFullLogo(true);
                clampAndApply(true);
                return true;
            default:
                return true;
        }
    }

    /**
     * Feeds the grid one 50x36dp cell per menu item.
     */
    private final class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * New cells come from the named layout, or from a built-in icon-over-text layout when that
         * layout is absent. The icon and text views are found by resource id, or else by the first
         * ImageView or TextView in the tree. They are cached in the tag for recycled cells.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContextHolder holder;
            if (convertView == null) {
                int layoutId = ResourcesUtil.getLayoutId(activity, "bravelin_float_window_item");
                if (layoutId != 0) {
                    convertView = LayoutInflater.from(activity).inflate(layoutId, parent, false);
                } else {
                    LinearLayout fallback = new LinearLayout(activity);
                    fallback.setOrientation(LinearLayout.VERTICAL);
                    fallback.setGravity(Gravity.CENTER);
                    ImageView iv = new ImageView(activity);
                    iv.setId(View.generateViewId());
                    LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(dp(18f), dp(18f));
                    fallback.addView(iv, ivLp);
                    TextView tv = new TextView(activity);
                    tv.setTextSize(6f);
                    tv.setTextColor(Color.WHITE);
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    fallback.addView(tv);
                    convertView = fallback;
                }
                holder = new ContextHolder();
                int iconId = ResourcesUtil.getIdId(activity, "bravelin_fw_item_icon");
                int txtId = ResourcesUtil.getIdId(activity, "bravelin_fw_item_desc");
                holder.icon = iconId == 0 ? findFirstImageView(convertView) : (ImageView) convertView.findViewById(iconId);
                holder.text = txtId == 0 ? findFirstTextView(convertView) : (TextView) convertView.findViewById(txtId);
                convertView.setTag(holder);
            } else {
                holder = (ContextHolder) convertView.getTag();
            }
            MenuItem item = menuItems.get(position);
            if (holder.text != null) {
                holder.text.setText(item.name);
            }
            if (holder.icon != null) {
                int iconRes = resolveIcon(item);
                if (iconRes != 0) {
                    holder.icon.setBackgroundResource(iconRes);
                }
            }
            // The cell size is set on every bind. Leaving the cell non-clickable lets the grid's
            // item-click listener receive the taps.
            convertView.setLayoutParams(new AbsListView.LayoutParams(dp(50f), dp(36f)));
            convertView.setClickable(false);
            convertView.setFocusable(false);
            return convertView;
        }

        /**
         * An explicit icon name wins when it resolves. Otherwise jumpType picks a default image,
         * for example "" with "2" gives the message image; unknown types use the community image.
         * A result of 0 leaves the previous icon in place.
         */
        private int resolveIcon(MenuItem item) {
            if (!TextUtils.isEmpty(item.icon)) {
                int id = ResourcesUtil.getDrawableId(activity, item.icon);
                if (id != 0) {
                    return id;
                }
            }
            String name;
            if ("1".equals(item.jumpType)) {
                name = "bravelin_fw_community_img";
            } else if ("2".equals(item.jumpType)) {
                name = "bravelin_fw_message_img";
            } else if ("3".equals(item.jumpType)) {
                name = "bravelin_fw_account_img";
            } else if ("4".equals(item.jumpType)) {
                name = "bravelin_fw_redpacket_img";
            } else {
                name = "bravelin_fw_community_img";
            }
            return ResourcesUtil.getDrawableId(activity, name);
        }

        /**
         * Depth-first, pre-order search; returns the first match or null.
         */
        private ImageView findFirstImageView(View root) {
            if (root instanceof ImageView) {
                return (ImageView) root;
            }
            if (!(root instanceof ViewGroup)) {
                return null;
            }
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView iv = findFirstImageView(group.getChildAt(i));
                if (iv != null) {
                    return iv;
                }
            }
            return null;
        }

        private TextView findFirstTextView(View root) {
            if (root instanceof TextView) {
                return (TextView) root;
            }
            if (!(root instanceof ViewGroup)) {
                return null;
            }
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView tv = findFirstTextView(group.getChildAt(i));
                if (tv != null) {
                    return tv;
                }
            }
            return null;
        }

        private final class ContextHolder {
            ImageView icon;
            TextView text;
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 3dp at density 2.625 gives 7.875 + 0.5, truncated
     * to 8.
     */
    private int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    private float clamp01(float value) {
        if (value < 0f) {
            return 0f;
        }
        if (value > 1f) {
            return 1f;
        }
        return value;
    }

    /**
     * With the menu shown, this is the whole widget's width; otherwise the logo container's width.
     * Before any layout, it falls back to the 36dp logo size.
     */
    private int effectiveWidthPx() {
        if (menuShown && getWidth() > 0) {
            return getWidth();
        }
        if (logoContainer != null && logoContainer.getWidth() > 0) {
            return logoContainer.getWidth();
        }
        return dp(LOGO_SIZE_DP);
    }

    /**
     * Floored at 1, so range maths never sees a zero height.
     */
    private int effectiveHeightPx() {
        if (logoContainer != null && logoContainer.getHeight() > 0) {
            return logoContainer.getHeight();
        }
        return Math.max(1, getHeight());
    }

    /**
     * Exceptions are swallowed so that logging can never break attach.
     */
    private void logState(String stage) {
        try {
            LogUtils.i("OfficialFloatingWindow " + stage
                    + " attached=" + attached
                    + " isLeft=" + isLeft
                    + " menuShown=" + menuShown
                    + " x=" + (wmLp == null ? -1 : wmLp.x)
                    + " y=" + (wmLp == null ? -1 : wmLp.y)
                    + " w=" + getWidth()
                    + " h=" + getHeight()
                    + " bounds=" + windowBounds.width() + "x" + windowBounds.height());
        } catch (Throwable ignored) {
        }
    }
}
