/*
 * Builds and shows a one- or two-button tip dialog from the bravelin_dialog_tips layout, and keeps
 * the most recently shown one in a static field. Every showSingleAction and showConfirm overload
 * funnels into the eight-argument showConfirm. That method first calls dismissCurrent so the new
 * dialog replaces any tracked one, then fills the title, content and buttons and registers the
 * click and dismiss listeners. The tracked dialog is cleared either by dismissCurrent or by the
 * dialog's own dismiss listener, and both touch the field while holding the class lock.
 */
package com.bravelin.channel.official.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravelin.core.util.ResourcesUtil;

public final class OfficialTipsDialogHelper {

    /** 内容区域自定义，在设置内容文本之后调用。 */
    public interface ContentCustomizer {
        void apply(TextView contentView);
    }

    /** 按钮回调。 */
    public interface Action {
        void run();
    }

    /**
     * Most recent dialog shown by showConfirm, or null. It is read and written under the class
     * lock so that the dismiss listener and dismissCurrent agree on its value.
     */
    private static Dialog currentDialog;

    private OfficialTipsDialogHelper() {
    }

    public static Dialog showSingleAction(
            Context context,
            String title,
            String content,
            String actionText,
            Action actionRight
    ) {
        // Passing an empty left text makes showConfirm hide the left button and the divider and
        // stretch the right button to full width, so only actionRight can ever fire.
        return showConfirm(context, title, content, "", actionText, null, actionRight, null);
    }

    public static Dialog showSingleAction(
            Context context,
            String title,
            String content,
            String actionText,
            Action actionRight,
            ContentCustomizer contentCustomizer
    ) {
        return showConfirm(context, title, content, "", actionText, null, actionRight, contentCustomizer);
    }

    public static Dialog showConfirm(
            Context context,
            String title,
            String content,
            String leftText,
            String rightText,
            Action actionRight
    ) {
        // No left action is given, so tapping the left button only dismisses the dialog.
        return showConfirm(context, title, content, leftText, rightText, null, actionRight, null);
    }

    public static Dialog showConfirm(
            Context context,
            String title,
            String content,
            String leftText,
            String rightText,
            Action actionLeft,
            Action actionRight
    ) {
        return showConfirm(context, title, content, leftText, rightText, actionLeft, actionRight, null);
    }

    public static Dialog showConfirm(
            Context context,
            String title,
            String content,
            String leftText,
            String rightText,
            Action actionLeft,
            Action actionRight,
            ContentCustomizer contentCustomizer
    ) {
        // Closing the previously tracked dialog first means the helper tracks only one dialog at a
        // time.
        dismissCurrent();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutId = ResourcesUtil.getLayoutId(context, "bravelin_dialog_tips");
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent view; the dialog window becomes its container through
        // setContentView.
        final View decor = inflater.inflate(layoutId, null, false);
        dialog.setContentView(decor);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background show instead of the
            // platform's default dialog background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView titleTxt = decor.findViewById(ResourcesUtil.getIdId(context, "bravelin_core_dialog_title"));
        TextView contentTxt = decor.findViewById(ResourcesUtil.getIdId(context, "bravelin_core_dialog_content"));
        TextView leftBtn = decor.findViewById(ResourcesUtil.getIdId(context, "bravelin_dialog_left"));
        TextView rightBtn = decor.findViewById(ResourcesUtil.getIdId(context, "bravelin_dialog_right"));
        View actionLine = decor.findViewById(ResourcesUtil.getIdId(context, "bravelin_dialog_action_line"));

        // A null or empty title removes the title view from the layout instead of leaving blank
        // space.
        if (TextUtils.isEmpty(title)) {
            titleTxt.setVisibility(View.GONE);
        } else {
            titleTxt.setVisibility(View.VISIBLE);
            titleTxt.setText(title);
        }
        // Null content becomes an empty string. The customizer runs after the text is set, so its
        // changes to the view are not overwritten.
        contentTxt.setText(content == null ? "" : content);
        if (contentCustomizer != null) {
            contentCustomizer.apply(contentTxt);
        }

        // The button mode depends only on leftText. For example, leftText "" with rightText null
        // gives a single button labelled 确认, while leftText "取消" shows both buttons. In single
        // mode the left button still gets a default label but is hidden.
        boolean showDual = !TextUtils.isEmpty(leftText);
        leftBtn.setText(showDual ? leftText : "取消");
        rightBtn.setText(TextUtils.isEmpty(rightText) ? "确认" : rightText);

        leftBtn.setVisibility(showDual ? View.VISIBLE : View.GONE);
        // The divider between the buttons is optional in the layout, hence the null check.
        if (actionLine != null) {
            actionLine.setVisibility(showDual ? View.VISIBLE : View.GONE);
        }
        // 单按钮：右键占满整行宽度
        if (!showDual) {
            ViewGroup.LayoutParams lp = rightBtn.getLayoutParams();
            // The width is changed only when the button already has layout params from inflation.
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rightBtn.setLayoutParams(lp);
            }
        }

        View closeBtn = decor.findViewById(ResourcesUtil.getIdId(context, "bravelin_dialog_close"));
        // The layout's close button is always hidden. Outside touches are also ignored, so the
        // dialog is closed through the action buttons or back navigation.
        closeBtn.setVisibility(View.GONE);

        // Each button dismisses the dialog before running its action, so an action that opens
        // another tip dialog finds this one already closing.
        leftBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (actionLeft != null) {
                actionLeft.run();
            }
        });
        rightBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (actionRight != null) {
                actionRight.run();
            }
        });
        // The identity check stops a late dismissal of an older dialog from clearing a newer one.
        // This matters when actionRight calls showConfirm, because the new dialog can be stored
        // before this listener runs for the old one.
        dialog.setOnDismissListener(d -> {
            synchronized (OfficialTipsDialogHelper.class) {
                if (currentDialog == dialog) {
                    currentDialog = null;
                }
            }
        });
        // The field is set only after show(), so a dismissCurrent call that runs in between does
        // not see this dialog.
        dialog.show();
        synchronized (OfficialTipsDialogHelper.class) {
            currentDialog = dialog;
        }
        return dialog;
    }

    /**
     * Dismisses the tracked dialog if it is still showing. The field is cleared in finally, so it
     * ends null even when dismiss throws.
     */
    public static synchronized void dismissCurrent() {
        final Dialog dialog = currentDialog;
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable ignored) {
        } finally {
            currentDialog = null;
        }
    }
}
