package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android system's part in running the app, on Robolectric: it creates the
 * manifest's content providers, keeps the activity stack, opens each activity the app starts on
 * top of the one that started it, and when one finishes hands its result back and resumes the
 * one below. As on Android, a finished activity is stopped at once and destroyed a little later,
 * once the app has been idle about half a second. Intents for other apps (browser, dialer, share
 * sheet) are only recorded.
 */
public class AndroidHost {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Activity> opened = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    final Map<Activity, Integer> requestCodes = new HashMap<>();
    final Map<ActivityController<? extends Activity>, Long> dying = new HashMap<>();
    long ticks;

    public AndroidHost() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null)
            for (ProviderInfo info : providers)
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
    }

    /** Starts the app's launcher activity as the home screen does. */
    public <T extends Activity> T launch(Class<T> launcher) {
        open(new Intent(RuntimeEnvironment.getApplication(), launcher).setAction(Intent.ACTION_MAIN), -1);
        settle();
        return launcher.cast(stack.get(0).get());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    void open(Intent intent, int requestCode) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.pause();
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent);
            stack.add(ac);
            opened.add(ac.get());
            requestCodes.put(ac.get(), requestCode);
            ac.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null && !below.get().isFinishing())
            below.stop();
    }

    void close(int index) {
        ActivityController<? extends Activity> ac = stack.remove(index);
        Activity child = ac.get();
        if (index == stack.size() && index > 0) {
            ac.pause();
            ActivityController<? extends Activity> below = stack.get(index - 1);
            int rc = requestCodes.get(child);
            if (rc >= 0)
                shadowOf(below.get()).callOnActivityResult(rc, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            if (!below.get().isFinishing())
                below.restart().resume();
        }
        ac.pause().stop();
        dying.put(ac, ticks);
    }

    /** Runs the main thread's pending work and carries out the starts and finishes it caused. */
    public void settle() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Activity top = top();
            if (top != null) {
                ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null) {
                    busy = true;
                    // Only an explicit component of this package opens here; an implicit intent is
                    // always recorded as outside, even where Android would resolve it to one of
                    // this app's activities.
                    if (next.intent.getComponent() != null
                            && next.intent.getComponent().getPackageName().equals(top.getPackageName()))
                        open(next.intent, next.requestCode);
                    else
                        outside.add(next.intent);
                    continue;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--)
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    busy = true;
                    break;
                }
        }
    }

    /** Settles until the condition holds, giving the app's threads and the stand-in servers time. */
    public boolean waitUntil(BooleanSupplier condition, long millis) {
        for (long waited = 0; ; waited += 20) {
            settle();
            ticks++;
            // Finished activities are destroyed only during waits here, after more than 25 of
            // them; Android destroys them whether or not anything waits.
            dying.entrySet().removeIf(e -> ticks - e.getValue() > 25 && e.getKey().destroy() != null);
            if (condition.getAsBoolean())
                return true;
            if (waited > millis)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for an activity of the class to be on top, and returns it. */
    public <T extends Activity> T waitFor(Class<T> c, long millis) {
        if (!waitUntil(() -> c.isInstance(top()), millis))
            throw new AssertionError("expected " + c.getSimpleName() + " on top, found " + top());
        return c.cast(top());
    }
}
