/*
 * Shows and hides one full-screen, non-cancelable loading dialog per activity, with three dots
 * pulsing in turn when the layout provides them. Holders live in a WeakHashMap keyed by activity,
 * and the dialog itself is held weakly, so a collected dialog is rebuilt on the next show. show
 * and dismiss synchronize on the class, and dismiss drops the holder, so the next show after a
 * dismiss builds a fresh dialog.
 */
package com.bravelin.core.gm;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;

import com.bravelin.core.util.ResourcesUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class GMLoadingDialogHelper {

    /**
     * Weak keys let an activity that is garbage-collected lose its entry without a dismiss call.
     */
    private static final Map<Activity, Holder> DIALOG_MAP = new WeakHashMap<>();

    private GMLoadingDialogHelper() {
    }

    public static void show(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // getActivity may be null for a detached fragment; the Activity overloads return early on
        // null.
        show(fragment.getActivity());
    }

    public static void dismiss(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        dismiss(fragment.getActivity());
    }

    public static synchronized void show(Activity activity) {
        // Null, finishing or destroyed activities get no dialog.
        if (!isActivityValid(activity)) {
            return;
        }

        Holder holder = DIALOG_MAP.get(activity);
        // Rebuilds when no holder exists yet or the weakly held dialog has been collected.
        if (holder == null || holder.dialog.get() == null) {
            holder = createHolder(activity);
            DIALOG_MAP.put(activity, holder);
        }

        Dialog dialog = holder.dialog.get();
        if (dialog == null) {
            return;
        }
        // An already visible dialog is left alone, so repeated show calls do not restart the
        // animation.
        if (dialog.isShowing()) {
            return;
        }

        // Exceptions from showing the dialog or starting the animation are swallowed.
        try {
            dialog.show();
            if (holder.animator != null) {
                holder.animator.start();
            }
        } catch (Throwable ignore) {
        }
    }

    public static synchronized void dismiss(Activity activity) {
        if (activity == null) {
            return;
        }

        // Removing rather than reading means a later show creates a new dialog and animator.
        Holder holder = DIALOG_MAP.remove(activity);
        Dialog dialog = holder == null ? null : holder.dialog.get();
        if (dialog == null) {
            return;
        }

        try {
            // The animator is cancelled before the dialog closes so its infinite repeats stop.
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

        // The translucent theme plus the transparent, match-parent window below make the dialog
        // cover the screen with no frame.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The layout is looked up by name at runtime; 0 means it is absent, and a plain
        // ProgressBar with no animator is used instead.
        int layoutId = ResourcesUtil.getLayoutId(activity, "bravelin_open_loading_view");
        if (layoutId != 0) {
            View content = LayoutInflater.from(activity).inflate(layoutId, null, false);
            dialog.setContentView(content);
            holder.animator = createLoadingAnimator(activity, content);
        } else {
            ProgressBar fallback = new ProgressBar(activity);
            dialog.setContentView(fallback);
        }

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        holder.dialog = new WeakReference<>(dialog);
        return holder;
    }

    private static AnimatorSet createLoadingAnimator(Activity activity, View content) {
        if (content == null) {
            return null;
        }

        int dot1Id = ResourcesUtil.getIdId(activity, "bravelin_loading_dot_1");
        int dot2Id = ResourcesUtil.getIdId(activity, "bravelin_loading_dot_2");
        int dot3Id = ResourcesUtil.getIdId(activity, "bravelin_loading_dot_3");
        // Any missing dot id or view leaves the animator null; the dialog still shows, just
        // without the pulse.
        if (dot1Id == 0 || dot2Id == 0 || dot3Id == 0) {
            return null;
        }

        View dot1 = content.findViewById(dot1Id);
        View dot2 = content.findViewById(dot2Id);
        View dot3 = content.findViewById(dot3Id);
        if (dot1 == null || dot2 == null || dot3 == null) {
            return null;
        }

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        // Start delays of 0, 180 and 360 ms offset the dots; a start delay applies only before the
        // first cycle, so the offset persists across repeats.
        set.playTogether(
                buildDotAnimator(dot1, 0L),
                buildDotAnimator(dot2, 180L),
                buildDotAnimator(dot3, 360L)
        );
        return set;
    }

    private static ObjectAnimator buildDotAnimator(View dot, long delay) {
        // Alpha runs from 0.35 to 1 and back over 900 ms and repeats until cancelled.
        ObjectAnimator animator = ObjectAnimator.ofFloat(dot, View.ALPHA, 0.35f, 1f, 0.35f);
        animator.setDuration(900L);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        return animator;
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
     * Per-activity state: the weakly held dialog and its optional animator.
     */
    private static final class Holder {
        WeakReference<Dialog> dialog;
        AnimatorSet animator;
    }
}
