package com.talritro.geoinstore.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

import unnamed.GeoinstoreStatistics;

/**
 * Opened by a push notification whose function is "url": records the open and shows the URL
 * (FUNCTION_PARAMS) in the browser.
 */
public class UrlOpenActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        new GeoinstoreStatistics(getApplicationContext()).trackPushMessageOpen(intent.getIntExtra("id", 0), new Date());
        String url = intent.getStringExtra("FUNCTION_PARAMS");
        if (url != null)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        finish();
    }
}
