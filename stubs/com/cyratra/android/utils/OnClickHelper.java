/* Stand-in for the missing part of the content-recommendation widget SDK copy in com.cyratra.android (an ad service that cannot be had here): only the members the app calls. */
package com.cyratra.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class OnClickHelper {
    /**
     * True when some installed browser offers the custom tabs service.
     */
    public static boolean areChromeCustomTabsSupported(Context context) {
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        return services != null && !services.isEmpty();
    }
}
