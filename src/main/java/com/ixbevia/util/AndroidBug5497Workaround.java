/*
 * Keeps a layout usable when the soft keyboard shrinks the window's visible area. Each public
 * entry point builds an instance that registers a global-layout listener on the watched view. On
 * each layout pass the listener measures the visible display frame, and it acts only when that
 * height differs from the last one it handled. A drop of more than a quarter of the root view
 * height is taken as the keyboard showing: the first two modes set the view's layout height to the
 * visible height, and the third scrolls a given main view instead.
 */
package com.ixbevia.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * 解决 android 软键盘挡住 EditText 输入框
 */
public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.


    public static void assistActivity(Activity activity) {
        // The new object is not kept here; the listener its constructor registers holds a
        // reference to it and keeps it working.
        new AndroidBug5497Workaround(activity);
    }

    /**
     * The view whose visible frame is measured and, in the first two modes, whose height is
     * changed.
     */
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with a nonzero visible height always runs the check.
     */
    private int usableHeightPrevious;
    private ViewGroup.LayoutParams viewGroupLayoutParams;
    /**
     * Height captured at construction and restored when the keyboard is judged hidden; a special
     * value such as MATCH_PARENT is restored unchanged.
     */
    private int viewGroupLayoutParamsHeight;

    private AndroidBug5497Workaround(Activity activity) {
        // Child 0 of android.R.id.content is the activity's own root layout, so the content view
        // must already be set when this runs.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        ViewTreeObserver viewTreeObserver = mChildOfContent.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
        }

        viewGroupLayoutParams = mChildOfContent.getLayoutParams();
        viewGroupLayoutParamsHeight = viewGroupLayoutParams.height;

    }

    /**
     * Example: root 2000 px and visible frame 1100 px give a difference of 900, above 2000 / 4 =
     * 500, so the height becomes 2000 - 900 = 1100; a later visible height of 1950 gives 50, below
     * 500, and the saved height comes back.
     */
    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            // The root view keeps its full height while only the visible frame shrinks, so its
            // height is the reference.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // 差值超过屏幕高度的1/4时视为键盘弹出
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // 设置主屏幕显示区域高度（屏幕高度-键盘高度） 达到挤压或者撑开的效果

                viewGroupLayoutParams.height = usableHeightSansKeyboard - heightDifference;

            } else {
                // keyboard probably just became hidden
                viewGroupLayoutParams.height = viewGroupLayoutParamsHeight;
            }
            // Changing the height field in place does not trigger a new layout, so requestLayout
            // is needed to apply it.
            mChildOfContent.requestLayout();
            // Recorded only after acting, so later passes at the same visible height return early,
            // including the pass that this resize triggers.
            usableHeightPrevious = usableHeightNow;
        }
    }

    public static void assistLayoutView(View view) {
        new AndroidBug5497Workaround(view);
    }

    /**
     * Public, unlike the activity constructor: any view that already has layout params can be
     * watched directly, and that same view is the one resized.
     */
    public AndroidBug5497Workaround(View mChildOfContent2) {
        this.mChildOfContent = mChildOfContent2;

        ViewTreeObserver viewTreeObserver = mChildOfContent.getViewTreeObserver();

        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeWithLinearLayout();
                }
            });
        }

        // The view must already have layout params; they are saved here in the same way as in the
        // activity constructor.
        viewGroupLayoutParams = mChildOfContent.getLayoutParams();
        viewGroupLayoutParamsHeight = viewGroupLayoutParams.height;

    }


    /**
     * Uses the same threshold as possiblyResizeChildOfContent, but applies the change through
     * setLayoutParams, which stores the params and requests a new layout.
     */
    private void possiblyResizeWithLinearLayout() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            // The root view height serves as the keyboard-free reference here as well.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                viewGroupLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                viewGroupLayoutParams.height = viewGroupLayoutParamsHeight;
            }
            mChildOfContent.setLayoutParams(viewGroupLayoutParams);
            usableHeightPrevious = usableHeightNow;
        }
    }


    public static void assistActivityWithMainView(Activity activity, View mainView) {
        new AndroidBug5497Workaround(activity, mainView);
    }

    /**
     * Layout params are not captured in this mode, because it never resizes; it only scrolls
     * mainView, while the content's first child is still the view measured.
     */
    private AndroidBug5497Workaround(Activity activity, View mainView) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        ViewTreeObserver viewTreeObserver = mChildOfContent.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContentWithMainView(activity, mainView);
                }
            });
        }
    }

    /**
     * Example: root 2000 and visible 1200 give a difference of 800, above 500, so mainView scrolls
     * up by 800 minus the navigation bar dimension; once the difference is 500 or less, the scroll
     * goes back to 0.
     */
    private void possiblyResizeChildOfContentWithMainView(Activity activity, View mainView) {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // The scroll is the covered height minus the system navigation bar dimen, e.g. 800
                // - 126 = 674. scrollTo is absolute, so it replaces any current offset.
                mainView.scrollTo(0, heightDifference - getVirtualNavigationBarHeight(activity));
            } else {
                mainView.scrollTo(0, 0);
            }

            mainView.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }


    /**
     * Height of the window's visible display frame, which leaves out the system bar areas and any
     * part covered by the keyboard.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    //获得状态栏高度
    private int getStatusBarHeight() {
        Rect rect = new Rect();
        //获取当前屏幕的显示区域
        mChildOfContent.getWindowVisibleDisplayFrame(rect);
        // The visible frame's top edge counts as the status bar height, which holds only when the
        // window starts at the top of the screen.
        return rect.top;
    }

    /**
     * 获得状态栏的高度
     */
    private int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 for an unknown name, so the result stays 0 when the platform
        // defines no such dimension.
        int result = 0;
        //获取状态栏高度的资源id
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 获取虚拟按键的高度
     */
    private int getVirtualNavigationBarHeight(Context context) {
        // The dimension can be defined even where no bar is shown, so a nonzero value does not
        // prove a navigation bar is present.
        int virtualNavigationBarHeight = 0;
        //获取导航栏高度的资源id
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            virtualNavigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        H5GameLog.showLogW("getVirtualNavigationBarHeight -> virtualNavigationBarHeight:" + virtualNavigationBarHeight);
        return virtualNavigationBarHeight;
    }

    private int getVirtualNavigationBarHeight() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        Rect rect = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(rect);
        // Counts everything below the visible frame's bottom within the display height, which
        // includes the keyboard while it is open.
        return dm.heightPixels - rect.bottom;
    }


    /**
     * isShow is whether the bottom inset equals the navigation bar dimension, and navigationHeight
     * is the bottom inset that was seen.
     */
    interface OnNavigationStateListener {
        void onNavigationState(boolean isShow, int navigationHeight);
    }

    public void isNavigationBarExist(Activity activity, final OnNavigationStateListener listener) {
        if (activity == null) {
            return;
        }

        // Read once here and captured by the listener, so every insets change is compared with
        // this fixed value.
        final int height = getVirtualNavigationBarHeight(activity);

        // Replaces any insets listener already set on the decor view, and it runs on every insets
        // dispatch rather than once.
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, final WindowInsets insets) {
                boolean isExist = false;
                int bottom = 0;
                if (insets != null) {
                    isExist = false;
                    bottom = insets.getSystemWindowInsetBottom();
                    // Example: with a 126 px dimension, an inset of 126 reports true, and an inset
                    // of 0 reports false with height 0.
                    if (bottom == height) {
                        isExist = true;
                    }
                }

                // A bottom inset larger than the navigation bar dimension is dropped without
                // calling the listener.
                if (listener != null && bottom <= height) {
                    listener.onNavigationState(isExist, bottom);
                }
                // Passing the insets to the view's default handling keeps its normal inset
                // behaviour.
                return v.onApplyWindowInsets(insets);
            }
        });
    }

}
