package ru.tornezo.tagconfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.tornezo.stubs.StandInSite;
import ru.tornezo.stubs.StandInTag;
import ru.tornezo.stubs.Surroundings;

/** The phone, the stand-in site and tags, and MainActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Rig {
    /**
     * Application shared by every activity a test opens, so preferences and the clipboard persist
     * across open() calls.
     */
    Application app;
    StandInSite site;
    /**
     * The activity from the latest open(). Helpers always read views from this one.
     */
    MainActivity activity;

    @Before
    public void prepare() throws Exception {
        app = RuntimeEnvironment.getApplication();
        site = Surroundings.prepare(app);
    }

    @After
    public void close() { site.close(); }

    StandInTag tag(String address) throws Exception { return new StandInTag(app, address, site.publicKey); }

    /** An unassigned tag in radio range. */
    StandInTag nearby() throws Exception {
        StandInTag tag = tag("C0:FF:EE:00:00:01");
        tag.startAdvertising();
        return tag;
    }

    /**
     * Starts a scan and moves the clock one second so advertisements reach the list.
     */
    void scan() {
        click(R.id.scanButton);
        idle(1000);
    }

    /**
     * Replaces the activity field with a newly created, started and resumed MainActivity. The
     * earlier activity is not finished here.
     */
    MainActivity open() { return activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Moves the main looper's clock by the given time and runs the tasks that fall due. With 0 it
     * runs only the tasks due now.
     */
    static void idle(long milliseconds) { ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS); }

    /** Runs the main looper, without moving its clock, until background work has made the condition true. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall time, not looper time, because the condition waits on
        // background threads.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // On timeout the failure message carries the current status line to show where the
            // flow stopped.
            assertTrue("timed out; status: " + text(R.id.statusText), System.currentTimeMillis() < deadline);
            // The short sleep gives background threads time to post their results before the
            // looper drains them.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    void click(int id) { activity.findViewById(id).performClick(); }

    /**
     * Finds the list row whose text contains the tag's factory id and returns the first match, or
     * null if no row has it.
     */
    Button listed(StandInTag tag) {
        LinearLayout list = activity.findViewById(R.id.tagList);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = (Button) list.getChildAt(i);
            if (button.getText().toString().contains(tag.factoryId)) return button;
        }
        return null;
    }

    /** Scan, tap the tag, and wait until its parameters are read. */
    void connect(StandInTag tag) throws InterruptedException {
        // After an assignment or a clear the screen is already scanning.
        if (text(R.id.scanButton).equals(activity.getString(R.string.scan))) scan();
        else idle(1000);
        // Tapping the row starts the connection. The second after it, plus await(), covers service
        // discovery and the parameter read.
        listed(tag).performClick();
        idle(1000);
        // Connection is judged only by the status prefix, so changing that text breaks every test
        // that connects.
        await(() -> text(R.id.statusText).startsWith("Метка подключена"));
    }

    /** Connected to the tag, enters the site code in the site dialog and waits for the outcome. */
    void assign(StandInTag tag, String code) throws InterruptedException {
        connect(tag);
        click(R.id.siteButton);
        AlertDialog prompt = dialog();
        ((EditText) shadowOf(prompt).getView()).setText(code);
        // The positive button submits the code. The outcome is taken as ready once scanning is
        // enabled again.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        await(() -> activity.findViewById(R.id.scanButton).isEnabled());
    }

    /**
     * Returns the most recently created AlertDialog, which may already be dismissed or may belong
     * to an earlier open().
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }
}
