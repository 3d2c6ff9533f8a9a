package uk.co.ee.soldatia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.ee.soldatia.activities.BaseSoldatiaActivity;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckParams;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckerCallback;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckerImpl;

/**
 * Runs the main looper, as the phone would, until the app's background requests have come back.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Another phone that joins the event's viewer list as the user; the likes it gets go into likes. */
    public static WatchersCheckerImpl watcher(String eventId, String userId, final List<String> likes) {
        WatchersCheckerImpl watcher = new WatchersCheckerImpl(WatchersCheckParams.newBuilder()
                .setActionType(WatchersCheckParams.MyActionType.WATCH).setAppId("YOUR_APP_ID")
                .setEventIdentifier(eventId).setUserIdentifier(userId).build(), new WatchersCheckerCallback() {
            @Override
            public void onViewersAudienceChanged(String eventId, List<WatchersCheckerImpl.Watcher> watchers) {
            }

            @Override
            public void onSocketConnectionError(int errorCode) {
            }

            @Override
            public void onWatcherLiked(String userIdentifier) {
                synchronized (likes) {
                    likes.add(userIdentifier);
                }
            }
        }, RequestManager.WEB_SOCKET_URL);
        watcher.connect();
        return watcher;
    }

    /**
     * The phone has this ANDROID_ID (Robolectric's settings start without one). The device manager
     * is kept by the process and reads it once, so an earlier test's is dropped.
     */
    public static void phone(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ReflectionHelpers.setStaticField(BaseSoldatiaActivity.class, "sDeviceManager", null);
    }

    /** Runs the main looper (delayed messages too) until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Runs the task and waits for the result it hands its callbacks. */
    public static Object run(BaseTask task) {
        final Object[] result = new Object[1];
        task.setCallbacks(new BaseTask.TaskCallbacks() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(Object... progress) {
            }

            @Override
            public void onPostExecute(Object r) {
                result[0] = r;
            }
        });
        task.execute();
        waitFor("task result", () -> result[0] != null);
        return result[0];
    }
}
