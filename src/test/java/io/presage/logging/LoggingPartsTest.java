/*
 * Exercises helpers in the logging package under Robolectric. It checks that PersistedStringSet
 * objects built with the same key share one stored set and write each change to the PERSISTED_SETS
 * preferences file. It checks that SerialExecutor runs queued tasks one at a time in order even
 * when one throws. It also checks that ApplicationResolver finds the Application behind
 * application, activity and service contexts but not behind a plain wrapper, and that PresageLog
 * drops debug output while passing info, warn and error to the Android log.
 */
package io.presage.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import io.presage.PresageService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingPartsTest {

    @Test
    public void persistedSetIsSharedByKey() {
        Context context = RuntimeEnvironment.getApplication();
        PersistedStringSet one = new PersistedStringSet(context, "shown");
        PersistedStringSet two = new PersistedStringSet(context, "shown");
        // one and two share the key shown, so a change through either is seen by the other; other
        // has its own key and stays empty.
        PersistedStringSet other = new PersistedStringSet(context, "other");

        // Every read works on an empty set: size 0, no elements, an empty array, and remove
        // returning false.
        assertEquals(0, two.size());
        assertFalse(two.iterator().hasNext());
        assertEquals(0, two.toArray(new String[0]).length);
        assertFalse(two.remove("a"));
        one.add("a");
        one.addAll(Arrays.asList("b", "c"));
        assertTrue(two.contains("b"));
        // a plus b and c from addAll give three elements, all seen through two.
        assertEquals(3, two.size());
        assertEquals(0, other.size());

        assertTrue(two.remove("a"));
        assertFalse(one.contains("a"));
        // true because b was removed; only c remains, seen through two.
        assertTrue(one.retainAll(Collections.singleton("c")));
        assertEquals(1, two.size());
        assertTrue(two.contains("c"));

        one.clear();
        // clear through one empties the set that two sees.
        assertEquals(0, two.size());
        assertFalse(two.contains("c"));
        assertTrue(two.isEmpty());
    }

    @Test
    public void persistedSetWritesEveryChangeToTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PersistedStringSet set = new PersistedStringSet(context, "shown");
        set.add("a");
        set.add("b");
        set.addAll(Arrays.asList("c", "d", "e"));
        set.remove("a");
        set.removeAll(Collections.singleton("c"));
        // After these steps the set is b and d: a and c were removed, and retainAll drops e.
        set.retainAll(Arrays.asList("b", "d"));

        // What a restarted process would read back.
        String stored = new String(Files.readAllBytes(
                new File(context.getDataDir(), "shared_prefs/PERSISTED_SETS.xml").toPath()));
        // The file on disk holds only what was written, so finding b and d and none of a, c or e
        // shows each change reached it.
        assertTrue(stored.contains("<string>b</string>") && stored.contains("<string>d</string>"));
        assertFalse(stored.contains("<string>a</string>") || stored.contains("<string>c</string>")
                || stored.contains("<string>e</string>"));
    }

    @Test
    public void serialExecutorRunsTasksOneAtATimeInOrder() throws Exception {
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicInteger running = new AtomicInteger();
        // running counts tasks inside run at the same moment and mostRunning keeps its peak; a
        // peak of 1 shows no two tasks overlapped.
        final AtomicInteger mostRunning = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);
        SerialExecutor executor = SerialExecutor.getInstance();
        for (int i = 0; i < 5; i++) {
            final int task = i;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    mostRunning.set(Math.max(mostRunning.get(), running.incrementAndGet()));
                    try {
                        // The sleep leaves time for another thread to start the next task, if the
                        // executor had one, so any overlap would raise the peak.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    order.add(task);
                    running.decrementAndGet();
                    // Task 2 throws after recording itself, so the later tasks show that a failing
                    // task does not stop the queue.
                    if (task == 2) {
                        throw new IllegalStateException("task 2 fails");
                    }
                }
            });
        }
        // Queued last, so once it counts down, every earlier task has finished, given serial
        // order.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Tasks 0 to 4 ran in submission order, including those after the one that threw.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
        assertEquals(1, mostRunning.get());
    }

    @Test
    public void resolvesTheApplication() {
        Application application = RuntimeEnvironment.getApplication();
        // The activity is only built, not set up, yet it already resolves to the application.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PresageService service = Robolectric.buildService(PresageService.class).get();

        assertSame(application, ApplicationResolver.resolveApplication(application));
        assertSame(application, ApplicationResolver.resolveApplication(activity));
        assertSame(application, ApplicationResolver.resolveApplication(service));
        assertNull(ApplicationResolver.resolveApplication(null));
        // A ContextWrapper around the application still gives null, so the resolver does not
        // unwrap wrappers.
        assertNull(ApplicationResolver.resolveApplication(new ContextWrapper(application)));
    }

    @Test
    public void debugWritesNothingAndTheOtherLevelsReachTheLog() {
        ShadowLog.clear();
        // debug returns 0 and writes nothing, which is why only five entries appear below.
        assertEquals(0, PresageLog.debug("T", "hidden"));
        PresageLog.info("T", "info");
        PresageLog.warn("T", "warn");
        PresageLog.warn("T", "warn", new RuntimeException());
        PresageLog.error("T", "error");
        PresageLog.error("T", "error", new RuntimeException());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        // One info, two warn and two error calls make five entries; index 1 is the first warn and
        // index 4 the error that carries its throwable.
        assertEquals(5, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("info", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals(Log.ERROR, logs.get(4).type);
        assertTrue(logs.get(4).throwable instanceof RuntimeException);
    }
}
