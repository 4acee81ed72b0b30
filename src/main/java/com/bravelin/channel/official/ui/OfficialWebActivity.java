package com.bravelin.channel.official.ui;

import android.content.Context;
import android.content.Intent;

import com.bravelin.core.gm.GMWebActivity;

/**
 * The stand-alone web page for agreement, privacy and customer-service pages outside the login
 * activity. The core page does the work; this adds the channel's rules for links that leave it
 * (QQ customer service, intent links).
 */
public class OfficialWebActivity extends GMWebActivity {

    public static Intent createIntent(Context context, String title, String url) {
        return GMWebActivity.createIntent(context, title, url).setClass(context, OfficialWebActivity.class);
    }

    @Override
    protected boolean shouldOpenExternal(String url) {
        return OfficialWebUrlHandler.shouldOpenExternal(url);
    }

    @Override
    protected boolean openExternal(String url) {
        return OfficialWebUrlHandler.openExternal(this, url);
    }
}
