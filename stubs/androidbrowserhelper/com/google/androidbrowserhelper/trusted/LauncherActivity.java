/*
 * Stand-in for com.google.androidbrowserhelper's LauncherActivity, the Trusted Web Activity
 * launcher, which no registry here serves. It opens getLaunchingUrl() in the browser and
 * finishes; the browser is the host.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl()));
        finish();
    }

    protected Uri getLaunchingUrl() {
        return Uri.EMPTY;
    }
}
