/*
 * Helpers that read the display metrics and configuration from a context's resources.
 */
package com.beltarel.hazatny;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {
   /**
    * The screen's width held upright: its narrower side, in pixels.
    */
   public static int getScreenWidth(Context context) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // The smaller side is the same in both orientations: a 1080 by 1920 screen gives 1080 either
      // way.
      return Math.min(metrics.widthPixels, metrics.heightPixels);
   }

   /**
    * Columns are added in landscape, so that they keep the width they have upright.
    */
   public static boolean shouldAdaptColumns(Context context) {
      return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
   }
}
