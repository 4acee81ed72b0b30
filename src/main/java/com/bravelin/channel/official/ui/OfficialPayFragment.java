/*
 * Shows a payment-method dialog inside OfficialLoginActivity, driven by the pay parameters held in
 * OfficialRequestCache. On creation it reads prepare_id; if commit_done is "1" it shows four
 * payment options right away. Otherwise it shows a "placing order" state and calls
 * OfficialSdk.commitPurchase, whose callbacks move to the main thread. From there the flow either
 * shows the options, ends as a success for a stop-payprocess response, or reports an error.
 * Picking a method, closing, pressing back and every failure each send one OfficialUiDispatcher
 * notification and then call finishFlow on the host. contentContainer is the shared slot whose
 * children are replaced when the dialog moves between the committing state and the options state.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialOpHandler;
import com.bravelin.channel.official.core.OfficialRequestCache;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.ResourcesUtil;

import java.util.Map;

public final class OfficialPayFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    /**
     * Body area under the title. It stays null until onCreateView creates it, and both state
     * builders return early while it is null.
     */
    private LinearLayout contentContainer;
    /**
     * The lambdas on the title bar and pay items read this field when they are clicked, not when
     * they are created, so they use the value onCreateView stored.
     */
    private String prepareId = "";
    /**
     * Price text shown in the amount line of both states. In this class it is only ever set to
     * "0.00", here and in onCreateView.
     */
    private String displayPrice = "0.00";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        if (context == null) {
            return new View(inflater.getContext());
        }

        Map<String, String> pay = OfficialRequestCache.get().getPayParams();
        // valueOf turns a missing key into "", so the isEmpty checks in the commit path catch an
        // absent prepare_id.
        prepareId = valueOf(pay.get("prepare_id"));
        displayPrice = "0.00";

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(panel, "bravelin_pay_bg");
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(dp(context, 330), LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(panel, panelLp);

        // The title bar's back button and close button both cancel the payment with the current
        // prepareId.
        panel.addView(buildTitle(context, "选择支付方式", v -> cancel(prepareId), v -> cancel(prepareId)));

        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLp.leftMargin = dp(context, 14);
        contentLp.rightMargin = dp(context, 14);
        contentLp.bottomMargin = dp(context, 14);
        panel.addView(contentContainer, contentLp);

        String commitDone = valueOf(pay.get("commit_done"));
        // Only the exact string "1" skips the commit step. Any other value, including an absent
        // key (read as ""), shows the committing state and starts commitPurchase.
        if ("1".equals(commitDone)) {
            showPayOptionsUi(context);
        } else {
            // The committing state is built before the request starts, so the body already has
            // content while the request runs.
            showCommittingUi(context);
            commitBeforeShowPayDialog(prepareId);
        }

        return root;
    }

    @Override
    public boolean onBackPressed() {
        // Back press reads prepare_id again from the cache rather than from the field, so it
        // reports whatever the cache holds at that moment.
        Map<String, String> pay = OfficialRequestCache.get().getPayParams();
        String pid = valueOf(pay.get("prepare_id"));
        cancel(pid);
        return true;
    }

    private View buildTitle(Context context, String text, View.OnClickListener onBack, View.OnClickListener onClose) {
        return OfficialUiStyle.createPayTitleBar(context, text, onBack, onClose);
    }

    /**
     * Amount row: three equal-weight columns (label, price, unit), each 40 dp high inside a
     * padded, styled background.
     */
    private View buildLine(Context context, String price) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        OfficialUiStyle.applyBackground(line, "bravelin_pay_price_bg");
        line.setPadding(dp(context, 10), 0, dp(context, 10), 0);
        TextView tv1 = new TextView(context);
        tv1.setText("金额：");
        tv1.setTextColor(Color.WHITE);
        tv1.setTextSize(15);
        tv1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        line.addView(tv1, new LinearLayout.LayoutParams(0, dp(context, 40), 1));

        TextView tv2 = new TextView(context);
        tv2.setText(price);
        tv2.setTextColor(0xffff912a);
        tv2.setTextSize(15);
        tv2.setGravity(Gravity.CENTER);
        line.addView(tv2, new LinearLayout.LayoutParams(0, dp(context, 40), 1));

        TextView tv3 = new TextView(context);
        tv3.setText("元");
        tv3.setTextColor(Color.WHITE);
        tv3.setTextSize(15);
        tv3.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        line.addView(tv3, new LinearLayout.LayoutParams(0, dp(context, 40), 1));
        return line;
    }

    private View buildSubtitle(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(context, 14);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Weight 1 inside a row with weightSum 4 gives each of the four items a quarter of the row's
     * width. The whole item, icon and label together, receives the click.
     */
    private View buildPayItem(Context context, String name, String iconName, View.OnClickListener click) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        item.setLayoutParams(lp);

        ImageView icon = new ImageView(context);
        int iconId = ResourcesUtil.getDrawableId(context, iconName);
        // A missing drawable (id 0) leaves the icon empty instead of setting a resource.
        if (iconId != 0) {
            icon.setImageResource(iconId);
        }
        item.addView(icon);

        TextView tv = new TextView(context);
        tv.setText(name);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, dp(context, 4), 0, dp(context, 4));
        item.addView(tv);
        return item;
    }

    private void showCommittingUi(Context context) {
        if (context == null || contentContainer == null) {
            return;
        }
        // Clearing the container first means switching states replaces the body rather than
        // stacking a second copy beneath it.
        contentContainer.removeAllViews();
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineLp.topMargin = dp(context, 20);
        contentContainer.addView(buildLine(context, displayPrice), lineLp);
        contentContainer.addView(buildSubtitle(context, "下单中，请稍候..."));
    }

    private void showPayOptionsUi(Context context) {
        if (context == null || contentContainer == null) {
            return;
        }
        contentContainer.removeAllViews();
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineLp.topMargin = dp(context, 20);
        contentContainer.addView(buildLine(context, displayPrice), lineLp);
        contentContainer.addView(buildSubtitle(context, "选择支付方式："));

        LinearLayout payLine = new LinearLayout(context);
        payLine.setOrientation(LinearLayout.HORIZONTAL);
        payLine.setWeightSum(4);
        LinearLayout.LayoutParams payLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        payLp.topMargin = dp(context, 14);
        payLp.bottomMargin = dp(context, 14);
        contentContainer.addView(payLine, payLp);
        // Each item passes a fixed payway string to pay, which reports success immediately; this
        // class makes no further payment request.
        payLine.addView(buildPayItem(context, "支付宝支付", "bravelin_icon_alipay", v -> pay(prepareId, "alipay")));
        payLine.addView(buildPayItem(context, "微信支付", "bravelin_icon_wxpay", v -> pay(prepareId, "wxpay")));
        payLine.addView(buildPayItem(context, "银联支付", "bravelin_icon_unipay", v -> pay(prepareId, "unionpay")));
        payLine.addView(buildPayItem(context, "易宝支付", "bravelin_icon_yibaopay", v -> pay(prepareId, "yibaopay")));
    }

    private void commitBeforeShowPayDialog(String prepareIdArg) {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        Map<String, String> pay = OfficialRequestCache.get().getPayParams();
        String cachedPrepareId = valueOf(pay.get("prepare_id"));
        LogUtils.i("OfficialPayFragment commit start: cached_prepare_id=" + cachedPrepareId);
        // A non-empty argument takes priority, and the cached value is only a fallback. For
        // example, an argument of "" with "p1" in the cache gives "p1".
        final String finalPrepareId = TextUtils.isEmpty(prepareIdArg) ? cachedPrepareId : prepareIdArg;
        // When both values are empty, no request is sent. The flow reports error -2, shows a toast
        // and closes.
        if (TextUtils.isEmpty(finalPrepareId)) {
            LogUtils.w("OfficialPayFragment commit skipped: prepare_id empty");
            OfficialUiDispatcher.notifyPayError(finalPrepareId, -2, "prepare_id 为空");
            Toast.makeText(context, "下单失败: prepare_id 为空", Toast.LENGTH_LONG).show();
            finishFlow();
            return;
        }
        // The loading dialog appears before the request, and every callback path dismisses it
        // before doing anything else.
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.commitPurchase(context, finalPrepareId, null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                // Work is posted to the main looper so that view changes and toasts run on the UI
                // thread, whatever thread delivers the callback.
                Handler main = new Handler(Looper.getMainLooper());
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialPayFragment.this);
                    if (response != null && response.isOk()) {
                        // An OK response that OfficialOpHandler marks as stop-payprocess ends the
                        // flow as a success tagged "stop-payprocess". It shows the resolved tips,
                        // or "支付成功" when the tips are empty.
                        if (isStopPayProcessResponse(response)) {
                            String tips = resolveStopPayTips(response);
                            if (TextUtils.isEmpty(tips)) {
                                tips = "支付成功";
                            }
                            OfficialUiDispatcher.notifyPaySuccess(finalPrepareId, "stop-payprocess");
                            Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
                            finishFlow();
                            return;
                        }
                        // getActivity() is read again here because the fragment may have detached
                        // while the request ran; showPayOptionsUi returns early on null.
                        showPayOptionsUi(getActivity());
                        return;
                    }
                    // A null response maps to code -2 with message "下单失败". A non-null response
                    // with an empty msg also falls back to "下单失败".
                    int code = response == null ? -2 : response.code;
                    String msg = response == null ? "下单失败" : response.msg;
                    if (TextUtils.isEmpty(msg)) {
                        msg = "下单失败";
                    }
                    OfficialUiDispatcher.notifyPayError(finalPrepareId, code, msg);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    finishFlow();
                });
            }

            @Override
            public void onError(int errorCode, String message, Throwable throwable) {
                Handler main = new Handler(Looper.getMainLooper());
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialPayFragment.this);
                    // The resolved message uses "下单失败" as its fallback, and that same text goes to
                    // both the error notification and the toast.
                    String errMsg = OfficialErrorMessageResolver.resolveToastMessage(errorCode, message, throwable, "下单失败");
                    OfficialUiDispatcher.notifyPayError(finalPrepareId, errorCode, errMsg);
                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                    finishFlow();
                });
            }
        });
    }

    /**
     * Selecting a method reports success with the chosen payway and then closes the flow.
     */
    private void pay(String pid, String payway) {
        OfficialUiDispatcher.notifyPaySuccess(pid, payway);
        finishFlow();
    }

    private boolean isStopPayProcessResponse(OfficialSdkResponse response) {
        return OfficialOpHandler.isStopPayProcess(response);
    }

    private String resolveStopPayTips(OfficialSdkResponse response) {
        return OfficialOpHandler.resolveTips(response);
    }

    /**
     * Cancel sends one notification for the given id and then closes the flow.
     */
    private void cancel(String pid) {
        OfficialUiDispatcher.notifyPayCancel(pid);
        finishFlow();
    }

    private void finishFlow() {
        // If the host is not an OfficialLoginActivity, or the fragment is detached, this does
        // nothing and the screen stays open.
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).finishFlow();
        }
    }

    /**
     * Maps null to "" so that cache lookups never produce null strings.
     */
    private String valueOf(String value) {
        return value == null ? "" : value;
    }

    /**
     * Same rounding as elsewhere: 330 dp at density 1.5 gives 495 + 0.5 = 495.5, which becomes 495
     * px.
     */
    private int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
