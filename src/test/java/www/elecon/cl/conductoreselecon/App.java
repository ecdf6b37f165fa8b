package www.elecon.cl.conductoreselecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

/**
 * Runs the app as its user does, on Robolectric, against the stub server: the activities the
 * app starts are brought to the front, and the main looper and the app's own threads are given
 * time until what the user waits for shows.
 */
class App {
    final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    ActivityController<MainActivity> main;

    /** Runs the app's AsyncTasks, so that a test can wait until none is working. */
    private static final ThreadPoolExecutor tasks = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    App() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        StubServer.start();
        StubServer.reset();
        // The device's id, which the app stores as IMEI.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c1e7a3d4086");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
    }

    /** Idles the main looper while the app's threads work, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("waited in vain for " + what);
    }

    /** Until no AsyncTask works and their results have reached the main looper. */
    static void settle() {
        waitFor("tasks done", () -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent);
        controllers.add(main);
        return main.setup().get();
    }

    /** The activity that main started next, brought to the front. */
    <T extends Activity> ActivityController<T> follow(final Class<T> type) {
        final Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        main.pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]);
        controllers.add(controller);
        return controller.setup();
    }

    /** Back from an activity that finished: main comes to the front again. */
    void back(ActivityController<? extends Activity> top) {
        top.pause().stop().destroy();
        controllers.remove(top);
        main.restart().resume();
    }

    /** From a fresh start to the session stored, through LoginActivity. */
    void login(String rut, String clave) {
        start(null);
        ActivityController<LoginActivity> login = follow(LoginActivity.class);
        final LoginActivity a = login.get();
        ((EditText) a.findViewById(R.id.LoginRut)).setText(rut);
        ((EditText) a.findViewById(R.id.LoginClave)).setText(clave);
        a.findViewById(R.id.LoginEntrar).performClick();
        waitFor("login", a::isFinishing);
        back(login);
    }

    /** A dialog built on main (its context wraps main), not on the activity of another test. */
    private boolean ownedByMain(Dialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && c != main.get()) c = ((ContextWrapper) c).getBaseContext();
        return c == main.get();
    }

    /** The alert dialog of main showing with this title or message, once it shows. */
    AlertDialog dialog(final String text) {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor("dialog " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && ownedByMain(d) && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                        || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses a button of the dialog; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the item at index in a single-choice dialog and presses its positive button. */
    static void choose(AlertDialog dialog, int index) {
        dialog.getListView().setItemChecked(index, true);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Logged in, with the line at this index of the picker chosen. */
    MainActivity withLine(String rut, String clave, int index) {
        login(rut, clave);
        choose(dialog("Seleccione Linea"), index);
        return main.get();
    }

    /** The user picks this entry of the drawer. */
    static void nav(MainActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many requests of this tipo the stub server has had since the test began. */
    static int count(String tipo) {
        int n = 0;
        for (String t : StubServer.requests()) if (tipo.equals(t)) n++;
        return n;
    }

    /** A fresh install used by another driver, with the line at this index chosen. */
    MainActivity restartAs(String rut, String clave, int index) {
        close();
        controllers.clear();
        prefs().edit().clear().commit();
        return withLine(rut, clave, index);
    }

    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        return ((TextView) v).getText().toString();
    }

    void close() {
        // The app's tasks end while their activities are alive, not in the next test.
        settle();
        for (ActivityController<? extends Activity> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
