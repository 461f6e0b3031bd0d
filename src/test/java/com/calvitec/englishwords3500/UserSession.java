package com.calvitec.englishwords3500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.view.ScaledEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user would: it starts from the launcher, taps views through their touch
 * handlers and follows the activities the app starts, running their lifecycles in order. The
 * app's code is instrumented so that its clock is the host's, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calvitec.englishwords3500")
public abstract class UserSession {
    protected Application app;
    protected ActivityController<? extends Activity> screen;
    /** The activities under the current one, which come back when it finishes. */
    private final ArrayDeque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    /** Every media player the app creates, in order. */
    protected final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Background tasks the app starts after the launch, run by runTasks. */
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's clock starts at the host's wall time, so that a time of 0 lies long ago.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Each asset or raw sound is known by its offset in the resource package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The translation task that MyApplication started runs on a real thread.
        long end = System.currentTimeMillis() + 20000;
        while (DBWorker.getInstance().isInLoadingTranslation() || firstWord().translation == null) {
            if (System.currentTimeMillis() > end)
                fail("translations did not load");
            Thread.sleep(5);
            idle();
        }
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void leave() {
        tasks.clear();
        DBWorker.getInstance().resetTranslateParsing();
    }

    protected static Dictionary.Word firstWord() {
        return DBWorker.getInstance().getDicts().get(0).categories.get(0).words.get(0);
    }

    protected static Dictionary.Word word(String text) {
        for (Dictionary.Word w : DBWorker.getInstance().getDicts().get(0).getAllWords())
            if (w.word.equals(text))
                return w;
        throw new AssertionError(text);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void later(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void runTasks() {
        idle();
        while (!tasks.isEmpty()) {
            tasks.poll().run();
            idle();
        }
    }

    /** Runs the queued background work; what it posts reaches the main thread on the next idle. */
    protected void startTasks() {
        while (!tasks.isEmpty())
            tasks.poll().run();
    }

    /**
     * The queued background work runs on another thread while the user acts: its first message to
     * the main thread waits until the user is done.
     */
    protected void whileTasksRun(Runnable user) throws InterruptedException {
        MessageQueue main = Looper.getMainLooper().getQueue();
        Thread worker = new Thread(tasks.poll());
        synchronized (main) {
            worker.start();
            while (worker.getState() != Thread.State.BLOCKED
                    || !DBWorker.getInstance().isInLoadingTranslation())
                Thread.sleep(1);
            user.run();
        }
        worker.join();
        idle();
    }

    /** The app's clock moves on without running what the main thread has scheduled. */
    protected void passHours(int hours) {
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + hours * 3600000L);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            screen = Robolectric.buildActivity(
                    (Class<T>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
        return (T) screen.get();
    }

    /** The activity the app started last is shown; the current one pauses, stops and may end. */
    protected <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = screen;
        if (previous != null)
            previous.pause();
        screen = Robolectric.buildActivity(expected, intent).setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing())
                previous.destroy();
            else
                below.push(previous);
        }
        idle();
        return expected.cast(screen.get());
    }

    /** A tap on a button of the main menu opens its screen. */
    protected <T extends Activity> T fromMenu(int button, Class<T> expected) {
        tap(launch(), button);
        return next(expected);
    }

    /** The current activity has finished: the one under it comes back. */
    protected <T extends Activity> T back(Class<T> expected) {
        assertTrue(screen.get().isFinishing());
        screen.pause();
        ActivityController<? extends Activity> previous = below.pop();
        previous.restart().resume();
        screen.stop().destroy();
        screen = previous;
        idle();
        return expected.cast(screen.get());
    }

    /** A finger goes down in the middle of the view and lifts there. */
    protected void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        idle();
    }

    protected void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** A finger goes down on the view, or lifts from it. */
    protected void touch(Activity activity, int id, int action) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, 2, 0));
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    /** Each character is typed as a key press. */
    protected void type(View view, String text) {
        KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (KeyEvent key : keys.getEvents(text.toCharArray()))
            view.dispatchKeyEvent(key);
        idle();
    }

    /** The asset path or raw resource id of the sound the app played last. */
    protected DataSource lastSound() {
        for (int i = players.size() - 1; i >= 0; i--)
            if (players.get(i).getState() == ShadowMediaPlayer.State.STARTED
                    || players.get(i).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                return players.get(i).getDataSource();
        return null;
    }

    protected DataSource raw(int id) {
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
    }

    protected DataSource asset(String path) throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource("offset " + fd.getStartOffset());
        }
    }

    /** The text field of a page that has the focus, where typing goes. */
    protected ScaledEditText focused(ViewPager pager) {
        later(20);
        ScaledEditText focused = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View edit = pager.getChildAt(i).findViewWithTag("edit");
            if (edit.isFocused()) {
                assertNull("two fields have the focus", focused);
                focused = (ScaledEditText) edit;
            }
        }
        assertNotNull("no field has the focus", focused);
        return focused;
    }

    /** The page that the pager shows now. */
    protected View page(ViewPager pager) {
        later(20);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
                return pager.getChildAt(i);
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }
}
