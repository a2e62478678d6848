package com.evretec.airplane.sounds;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Resolves the label of an activity named in the activity_000_classes array.
 */
final class LabelResolver {
    private LabelResolver() {
    }

    /**
     * The manifest label of the activity at the given index of activity_000_classes; the
     * application's label for an index outside the array or an activity the manifest lacks.
     */
    static String getLabel(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                ActivityInfo info = pm.getActivityInfo(new android.content.ComponentName(context,
                        context.getPackageName() + "." + classes[activityIndex]), 0);
                return info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the application label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
