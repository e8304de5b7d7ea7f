/*
 * Stand-in for the Android support library's ContextCompat (v26+ API), which no registry serves
 * at that version: only startForegroundService, handing on to Context.startForegroundService.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        // No startService fallback below API 26, unlike the library.
        context.startForegroundService(intent);
    }
}
