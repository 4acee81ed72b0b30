/*
 * Shows a URL in a WebView under a title bar inside OfficialLoginActivity, with a loading dialog
 * kept in step with page starts, finishes and errors. Navigations that OfficialWebUrlHandler marks
 * as external are handed to it instead of the WebView. Back first walks the WebView history and
 * then returns to the stored return scene through the activity. Title, URL and return scene travel
 * in the arguments bundle, and onDestroyView tears down the WebView and dismisses the dialog.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class OfficialWebFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_URL = "arg_url";
    private static final String ARG_RETURN_SCENE = "arg_return_scene";

    /**
     * Set in onCreateView and cleared in onDestroyView; onBackPressed checks it for null before
     * using the history.
     */
    private WebView webView;

    /**
     * The two-argument form returns to the login scene.
     */
    public static OfficialWebFragment newInstance(String title, String url) {
        return newInstance(title, url, "login");
    }

    /**
     * Nulls are replaced with empty strings or login before storing, so the getters below see
     * these defaults rather than null.
     */
    public static OfficialWebFragment newInstance(String title, String url, String returnScene) {
        OfficialWebFragment fragment = new OfficialWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title == null ? "" : title);
        args.putString(ARG_URL, url == null ? "" : url);
        args.putString(ARG_RETURN_SCENE, returnScene == null ? "login" : returnScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        if (context == null) {
            return new View(inflater.getContext());
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The back and close handlers both return to the stored scene; an empty title shows a
        // generic label instead.
        View titleBar = OfficialUiStyle.createBlackTitleBarWithClose(context
                , TextUtils.isEmpty(getTitle()) ? "网页" : getTitle()
                , v -> backToReturnScene()
                , v -> backToReturnScene()
                , 25
                , 22
                , 40
                , 20
                , 16
                , 0
                , true
                , true);
        root.addView(titleBar);

        webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Overview mode together with a wide viewport makes pages wider than the view zoom out to
        // fit its width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown on every page start, not only the first load; onPageFinished or a
                // main-frame error dismisses it.
                OfficialLoadingDialogHelper.show(OfficialWebFragment.this);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                OfficialLoadingDialogHelper.dismiss(OfficialWebFragment.this);
                super.onPageFinished(view, url);
            }

            // This variant also fires for subresources, so only main-frame errors close the dialog
            // before the page finishes.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request == null || request.isForMainFrame()) {
                    OfficialLoadingDialogHelper.dismiss(OfficialWebFragment.this);
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older callback reports main-frame errors only, so it always dismisses the
                // dialog.
                OfficialLoadingDialogHelper.dismiss(OfficialWebFragment.this);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL leaves loading to the WebView.
                if (request == null || request.getUrl() == null) {
                    return false;
                }
                return handleExternalUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleExternalUrl(url);
            }
        });
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        String url = getUrl();
        // An empty or whitespace-only URL shows a toast and leaves the WebView blank, with no
        // dialog.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "链接为空", Toast.LENGTH_LONG).show();
        } else {
            OfficialLoadingDialogHelper.show(this);
            webView.loadUrl(url);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        OfficialLoadingDialogHelper.dismiss(this);
        if (webView != null) {
            // Teardown runs in order: stop, load a blank page, detach child views, destroy. Any
            // exception is swallowed so the rest of view destruction still runs, and the field is
            // cleared either way.
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable ignore) {
            }
            webView = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The WebView history is used first, and the screen is left only once there is no page to
        // go back to; either way the press is reported as handled.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        backToReturnScene();
        return true;
    }

    private String getTitle() {
        Bundle args = getArguments();
        return args == null ? "" : args.getString(ARG_TITLE, "");
    }

    private String getUrl() {
        Bundle args = getArguments();
        // The default applies only when the key is missing; trimming lets a URL padded with spaces
        // still load.
        String value = args == null ? "" : args.getString(ARG_URL, "");
        return value == null ? "" : value.trim();
    }

    private String getReturnScene() {
        Bundle args = getArguments();
        return args == null ? "login" : args.getString(ARG_RETURN_SCENE, "login");
    }

    /**
     * Returns true for every external URL, even when opening it failed, so the WebView never loads
     * it itself; a failure shows a toast only when an activity is attached.
     */
    private boolean handleExternalUrl(String url) {
        if (!OfficialWebUrlHandler.shouldOpenExternal(url)) {
            return false;
        }
        Context context = getActivity();
        boolean opened = OfficialWebUrlHandler.openExternal(context, url);
        if (!opened && context != null) {
            Toast.makeText(context, "链接打开失败", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Passes the stored scene to returnFromWeb; nothing happens when the host is another activity.
     */
    private void backToReturnScene() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).returnFromWeb(getReturnScene());
        }
    }
}
