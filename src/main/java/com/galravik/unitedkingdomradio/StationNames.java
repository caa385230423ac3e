package com.galravik.unitedkingdomradio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The station's name, used in the share text when nothing is playing. */
public final class StationNames {
    private StationNames() {
    }

    /** The string resource of the activity's label in the manifest, else of the app's label. */
    public static int getDefaultId(Context context) {
        if (context instanceof Activity) {
            try {
                int labelRes = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                if (labelRes != 0) {
                    return labelRes;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().labelRes;
    }

    /** The name the string resource holds; the app's label when there is no resource. */
    public static String getName(Context context, int id) {
        if (id <= 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}
