/*
 * Provides shared helpers for the Robolectric service tests. listen registers receivers on the
 * LocalBroadcastManager singleton, and forgetReceivers resets that singleton so the next
 * getInstance starts empty. waitFor repeatedly idles the main looper so that posted broadcasts and
 * callbacks run while background threads finish. runStarted uses waitFor to find a started-service
 * intent and runs that service.
 */
package com.beltarel.hazatny;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs what the host would run: started services, background work and the main looper. */
final class TestHost {
  private TestHost() {}

  /** Drops the local broadcast receivers that earlier tests registered in this sandbox. */
  static void forgetReceivers() throws ReflectiveOperationException {
    // The singleton is held in the private static field mInstance; setting it to null makes the
    // next getInstance build a new manager with no receivers.
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Idles the main looper until done holds, while background threads work. */
  static void waitFor(BooleanSupplier done) {
    // 1000 tries with a 10 ms sleep between them give roughly ten seconds before the wait fails.
    for (int i = 0; i < 1000; i++) {
      // Idling before each check delivers broadcasts posted to the main looper since the last try.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt turns into a test failure instead of ending the wait early.
        throw new AssertionError(e);
      }
    }
    fail("timed out");
  }

  /** Waits for the next intent started for cls, as the host would, and runs that service with it. */
  static <T extends Service> T runStarted(Class<T> cls) {
    Intent[] started = new Intent[1];
    waitFor(() -> {
      Intent intent;
      // Intents for other services are removed from the queue and skipped, so they cannot be run
      // later.
      while ((intent = shadowOf(context()).getNextStartedService()) != null) {
        if (cls.getName().equals(intent.getComponent().getClassName())) {
          started[0] = intent;
          return true;
        }
      }
      return false;
    });
    // Builds a new instance with that intent, then calls create and one startCommand with startId
    // 1.
    return Robolectric.buildService(cls, started[0]).create().startCommand(0, 1).get();
  }

  /** Records the local broadcasts with these actions. */
  static List<Intent> listen(String... actions) {
    // The list is returned live and fills as matching broadcasts arrive.
    List<Intent> heard = new CopyOnWriteArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // An intent filter matches only if it holds every category on the intent, so adding the
    // default category also admits intents that carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent);
      }
    }, filter);
    return heard;
  }
}
