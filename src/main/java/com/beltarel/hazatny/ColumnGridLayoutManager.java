/*
 * Adds columns to a GridLayoutManager to suit the width of the attached RecyclerView. The span
 * count that was asked for is kept as a minimum in a field, and the value set on the grid may be
 * larger. On attach the count is computed at once, or, if the view has no width yet, after its
 * next global layout. A weak reference, cleared on detach, gives the count computation access to
 * the view.
 */
package com.beltarel.hazatny;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
   protected int spanCount;

   public ColumnGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
   }

   final protected class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
      private RecyclerView recyclerView;

      public SpanCountUpdater(RecyclerView view) {
         this.recyclerView = view;
      }

      public final void onGlobalLayout() {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         } else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         // The listener removes itself first, so it runs only once. Calling super keeps the field
         // as the minimum instead of the widened count.
         ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
      }
   }

   /**
    * Example: minimum 2 and screen width 1080 give a target of 540; at view width 1600, count 2
    * gives 800 (diff 260), count 3 gives 533 (diff 7, best), and count 4 gives 400 (diff 140, more
    * than 7) and stops, so the result is 3. With adapting off, the minimum is returned.
    */
   protected final int computeSpanCount(int minSpanCount) {
      int newSpanCount = minSpanCount;
      RecyclerView recyclerView = this.recyclerViewRef.get();
      if (recyclerView != null) {
         // Width 0 means the view is not yet laid out, so the minimum is used for now and the
         // listener corrects it after layout.
         if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
         } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.shouldAdaptColumns(context)) {
               int recyclerViewWidth = recyclerView.getWidth();
               int screenWidth = ScreenUtils.getScreenWidth(context);
               int targetColumnWidth = screenWidth / minSpanCount;
               int bestDiff = Integer.MAX_VALUE;
               int previousDiff = Integer.MAX_VALUE;
               int spanAdjustment = 0;

               // Picks the span count whose column width comes closest to the target width,
               // stopping once the difference starts to grow again.
               // At most nine counts are tried, from the minimum up to the minimum plus 8.
               while (spanAdjustment < 9) {
                  int spanCountToTry = minSpanCount + spanAdjustment;
                  int columnWidthToTry = recyclerViewWidth / spanCountToTry;
                  int diff = Math.abs(columnWidthToTry - targetColumnWidth);
                  if (diff < bestDiff) {
                     bestDiff = diff;
                     newSpanCount = spanCountToTry;
                  } else if (diff > previousDiff) {
                     break;
                  }

                  previousDiff = diff;
                  ++spanAdjustment;
               }

               return newSpanCount;
            }
         }
      }

      return minSpanCount;
   }

   public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);
      this.recyclerViewRef = new WeakReference<>(view);
      // Uses super so the stored minimum is not replaced by the widened count.
      super.setSpanCount(this.computeSpanCount(this.spanCount));
   }

   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      this.recyclerViewRef = new WeakReference<>(null);
   }

   /**
    * Keeps the field equal to the count asked for, which stays the minimum that widening starts from.
    */
   public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      this.spanCount = spanCount;
   }
}
