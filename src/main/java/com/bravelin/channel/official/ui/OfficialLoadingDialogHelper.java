/*
 * Keeps at most one full-screen, non-cancelable loading dialog per Activity, in a WeakHashMap
 * keyed by the Activity, and Fragment calls delegate to their Activity. show builds a Holder (the
 * dialog plus an optional three-dot alpha animation) when none is cached or its weakly held dialog
 * is gone, then shows the dialog and starts the animation. dismiss removes the entry, cancels the
 * animation and hides the dialog, so the next show builds a new dialog. The Activity methods are
 * static synchronized, so map access is serialized on the class.
 */
package com.bravelin.channel.official.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;

import com.bravelin.core.util.ResourcesUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 官渠统一 loading 小组件。
 * 负责页面级 loading 的创建与展示，按 Activity 维度共享。
 */
public final class OfficialLoadingDialogHelper {
    /**
     * Weak keys let an entry drop out once its Activity is no longer strongly reachable.
     */
    private static final Map<Activity, Holder> DIALOG_MAP = new WeakHashMap<>();

    private OfficialLoadingDialogHelper() {
    }

    /**
     * Fragment 入口，内部最终仍按 Activity 维度共享一个 loading。
     */
    public static void show(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // getActivity may return null for a detached Fragment. show then returns at its validity
        // check.
        show(fragment.getActivity());
    }

    /**
     * Fragment 入口，隐藏当前 Activity 上共享 loading。
     */
    public static void dismiss(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        dismiss(fragment.getActivity());
    }

    /**
     * 显示 loading。若当前页面已经展示则直接复用。
     */
    public static synchronized void show(Activity activity) {
        // Finishing or destroyed Activities never get a dialog.
        if (!isActivityValid(activity)) {
            return;
        }
        Holder holder = DIALOG_MAP.get(activity);
        // The dialog is held only through a WeakReference, so a cleared reference causes a
        // rebuild, replacing the stale entry.
        if (holder == null || holder.dialog.get() == null) {
            holder = createHolder(activity);
            DIALOG_MAP.put(activity, holder);
        }
        Dialog dialog = holder.dialog.get();
        // Returning for a dialog that is already showing keeps repeated show calls from restarting
        // the animation.
        if (dialog == null || dialog.isShowing()) {
            return;
        }
        // Failures from show are swallowed, and the holder stays in the map for the next attempt.
        try {
            dialog.show();
            if (holder.animator != null) {
                holder.animator.start();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * 关闭 loading。
     */
    public static synchronized void dismiss(Activity activity) {
        if (activity == null) {
            return;
        }
        // The entry is removed before any other check, so it is dropped even when its dialog has
        // been collected.
        Holder holder = DIALOG_MAP.remove(activity);
        Dialog dialog = holder == null ? null : holder.dialog.get();
        if (dialog == null) {
            return;
        }
        try {
            if (holder.animator != null) {
                holder.animator.cancel();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable ignore) {
        }
    }

    private static Holder createHolder(Activity activity) {
        Holder holder = new Holder();
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        // requestWindowFeature has to come before setContentView, which both branches below call.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        int layoutId = ResourcesUtil.getLayoutId(activity, "bravelin_open_loading_view");
        // Without the layout, a plain ProgressBar is used and holder.animator stays null.
        if (layoutId != 0) {
            View contentView = LayoutInflater.from(activity).inflate(layoutId, null, false);
            dialog.setContentView(contentView);
            holder.animator = createLoadingAnimator(activity, contentView);
        } else {
            ProgressBar progressBar = new ProgressBar(activity);
            dialog.setContentView(progressBar);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent, MATCH_PARENT window covers the page, so the non-cancelable dialog
            // blocks touches until dismissed.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        }
        holder.dialog = new WeakReference<>(dialog);
        return holder;
    }

    private static boolean isActivityValid(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        return !activity.isDestroyed();
    }

    /**
     * loading 动画封装：三个点依次呼吸。
     */
    private static AnimatorSet createLoadingAnimator(Activity activity, View contentView) {
        if (contentView == null) {
            return null;
        }
        int dot1Id = ResourcesUtil.getIdId(activity, "bravelin_loading_dot_1");
        int dot2Id = ResourcesUtil.getIdId(activity, "bravelin_loading_dot_2");
        int dot3Id = ResourcesUtil.getIdId(activity, "bravelin_loading_dot_3");
        // If any dot id or view is missing, no animation is made and the layout shows static dots.
        if (dot1Id == 0 || dot2Id == 0 || dot3Id == 0) {
            return null;
        }
        View dot1 = contentView.findViewById(dot1Id);
        View dot2 = contentView.findViewById(dot2Id);
        View dot3 = contentView.findViewById(dot3Id);
        if (dot1 == null || dot2 == null || dot3 == null) {
            return null;
        }
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        // Each dot runs for 900 ms, so the 180 ms steps put each one a fifth of a cycle behind the
        // previous. startDelay applies only before the first run, so repeats keep that offset.
        set.playTogether(
                buildDotAnimator(dot1, 0L),
                buildDotAnimator(dot2, 180L),
                buildDotAnimator(dot3, 360L)
        );
        return set;
    }

    private static ObjectAnimator buildDotAnimator(View dot, long startDelay) {
        // Alpha goes from 0.35 to 1 and back, peaking 450 ms into each cycle.
        ObjectAnimator animator = ObjectAnimator.ofFloat(dot, View.ALPHA, 0.35f, 1f, 0.35f);
        animator.setDuration(900);
        animator.setStartDelay(startDelay);
        // Infinite repeats mean the set never ends by itself. dismiss cancels it.
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        return animator;
    }

    private static final class Holder {
        private WeakReference<Dialog> dialog;
        private AnimatorSet animator;
    }
}
