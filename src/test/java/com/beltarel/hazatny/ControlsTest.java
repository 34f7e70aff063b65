/*
 * Checks how the grid layout manager picks its column count and how the checkbox preference lays
 * out its title, all inside a Robolectric activity. The grid tests use configuration qualifiers
 * for screen size and orientation and idle the main looper to force layout passes. They assert the
 * span count before and after layout and across a detach and reattach.
 */
package com.beltarel.hazatny;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  /**
   * JUnit builds a new test instance for each test, so every test gets its own fully set up
   * activity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * The width is either a fixed pixel size or MATCH_PARENT, and the height always fills the
   * parent, so only the width varies between tests.
   */
  private RecyclerView grid(int width) {
    RecyclerView view = new RecyclerView(activity);
    view.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
    return view;
  }

  /**
   * Idling the main looper runs the pending measure and layout passes; without this the view has
   * no size yet.
   */
  private static void layout() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  @Config(qualifiers = "w320dp-h470dp-land")
  public void landscapeGridGetsColumnsOfItsUprightWidth() {
    // Screen 320 upright, so a column of 160 is wanted: 470 / 3 comes closest
    RecyclerView laidOut = grid(FrameLayout.LayoutParams.MATCH_PARENT);
    activity.setContentView(laidOut);
    layout();
    // The view is laid out before this manager is attached, so the span count is already 3 at
    // attach time instead of the default 2.
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    laidOut.setLayoutManager(manager);
    assertEquals(3, manager.getSpanCount());
    // Detaching and reattaching the same view must not drop the computed count back to 2.
    activity.setContentView(new FrameLayout(activity));
    activity.setContentView(laidOut);
    assertEquals(3, manager.getSpanCount());

    // Here the manager is attached before any layout, so it reports the default 2 until the looper
    // idles.
    RecyclerView notYetLaidOut = grid(FrameLayout.LayoutParams.MATCH_PARENT);
    ColumnGridLayoutManager later = new ColumnGridLayoutManager(activity, 2);
    notYetLaidOut.setLayoutManager(later);
    activity.setContentView(notYetLaidOut);
    assertEquals(2, later.getSpanCount());
    layout();
    assertEquals(3, later.getSpanCount());
  }

  @Test
  @Config(qualifiers = "w320dp-h470dp-port")
  public void portraitGridKeepsItsCount() {
    // Even a 1000-pixel-wide view leaves the count at 2 in portrait.
    RecyclerView view = grid(1000);
    activity.setContentView(view);
    layout();
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    view.setLayoutManager(manager);
    assertEquals(2, manager.getSpanCount());
  }

  @Test
  public void checkboxPreferenceTitleWraps() {
    TextView title = new TextView(activity);
    // The title id lets the preference find this view through the holder.
    title.setId(android.R.id.title);
    title.setSingleLine(true);
    LinearLayout row = new LinearLayout(activity);
    row.addView(title);

    // The title was set to a single line, so max lines started at 1; binding must raise it to
    // Integer.MAX_VALUE.
    new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
    assertEquals(Integer.MAX_VALUE, title.getMaxLines());
  }
}
