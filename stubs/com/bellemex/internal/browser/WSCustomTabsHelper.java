// Stand-in for the Bellemex SDK's WSCustomTabsHelper: finds an installed app offering the Custom Tabs service.
package com.bellemex.internal.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.customtabs.CustomTabsService;

import java.util.List;

public class WSCustomTabsHelper {

    /**
     * The package of the first app that handles the Custom Tabs service action, or null when there is none.
     */
    public static String getPackageNameToUse(Context context) {
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        return services.get(0).serviceInfo.packageName;
    }
}
