/*
 * Covers line selection, the super user path and the rules by which start-up keeps or drops the
 * stored line and session. It reads both the preferences and the app's local lineas table through
 * Bd. The restart helper makes sure a resumed start-up has finished its CHK request before a test
 * reads preferences. The upgrade test builds a version 4 database file with a plain
 * SQLiteOpenHelper before the app starts, so the app's own helper has to upgrade it.
 */
package www.elecon.cl.conductoreselecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Fragments.TarjetaTab;

/**
 * Lines and super user jobs, and the rules that keep or drop the stored line and session.
 */
@RunWith(RobolectricTestRunner.class)
public class LineasTest {
    private final App app = new App();

    @After
    public void close() {
        app.close();
    }

    /**
     * Returns whatever fragment the R.id.fragment container currently holds, or null if it holds
     * none.
     */
    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Counts the rows stored locally in lineas, opening Bd for reading and closing it before
     * returning.
     */
    private static int lineas() {
        Bd bd = new Bd(RuntimeEnvironment.getApplication()).abrir("Leer");
        int n = bd.Bd_query_select("select linea from lineas").getCount();
        bd.close();
        return n;
    }

    @Test
    public void lineIsPickedAndChangedFromTheToolbar() {
        app.login("11111111-1", "1234");
        // A driver with lines but no stored line is shown the picker right after login.
        AlertDialog picker = app.dialog("Seleccione Linea");
        ListAdapter items = picker.getListView().getAdapter();
        assertEquals("Linea 101", items.getItem(0));
        assertEquals("Linea 202", items.getItem(1));
        // The two rows stored locally match the two picker items.
        assertEquals(2, lineas());

        // Picking "Linea 101" stores only the number "101" under LINEA.
        App.choose(picker, 0);
        MainActivity a = app.main.get();
        assertEquals("101", App.prefs().getString("LINEA", ""));
        App.waitFor("card screen", () -> shown(a) instanceof TarjetaTab);
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());

        // The current fragment is kept so the test can show that changing the line puts a new
        // TarjetaTab instance in place.
        Fragment before = shown(a);
        shadowOf(a).clickMenuItem(R.id.action_toolbar_ma_lineas);
        App.choose(app.dialog("Seleccione Linea"), 1);
        assertEquals("202", App.prefs().getString("LINEA", ""));
        App.waitFor("card screen again", () -> shown(a) instanceof TarjetaTab && shown(a) != before);
    }

    @Test
    public void driverWithoutLinesIsTold() {
        // This account has no lines in the stub data.
        app.login("33333333-3", "0000");
        MainActivity a = app.main.get();
        App.waitFor("no lines", () -> App.text(a, R.id.MainSesion_text).equals("Usted no Posee Lineas"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.MainSesion_relative).getVisibility());
    }

    @Test
    public void superUserActsAsThePickedDriver() {
        // For the super user, picking a line leads to a second picker for a TS.
        app.login("99999999-9", "admin");
        App.choose(app.dialog("Seleccione Linea"), 0);
        AlertDialog ts = app.dialog("Seleccione TS");
        String label = String.valueOf(ts.getListView().getAdapter().getItem(0));
        assertTrue(label, label.matches("\\d\\d:\\d\\d \\| M:\\S+ \\| V:\\S+ \\| .+"));

        App.choose(ts, 0);
        MainActivity a = app.main.get();
        // NOM gains the five-character prefix "(SU) ", which is why substring(5) removes it on the
        // next line.
        assertTrue(App.prefs().getString("NOM", ""), App.prefs().getString("NOM", "").startsWith("(SU) "));
        assertTrue(label.endsWith(App.prefs().getString("RUT", "") + " " + App.prefs().getString("NOM", "").substring(5)));
        assertTrue(App.prefs().getString("CTS", "").startsWith("101-"));
        App.waitFor("card screen", () -> shown(a) instanceof TarjetaTab);

        shadowOf(a).clickMenuItem(R.id.action_toolbar_ma_tss);
        // Opening the TS menu item shows a newly built dialog rather than the one picked from
        // earlier.
        assertNotSame(ts, app.dialog("Seleccione TS"));
    }

    /** A restart checks the stored line against CHK again. */
    private void restart() {
        // Counting CHK requests before the resume and waiting for the count to rise, then
        // settling, means the check has finished before preferences are read.
        final int checks = App.count("CHK");
        app.main.pause().resume();
        App.waitFor("CHK", () -> App.count("CHK") > checks);
        App.settle();
    }

    @Test
    public void storedLineIsKeptOnlyWhileListedUnchanged() {
        app.withLine("11111111-1", "1234", 0);
        restart();
        assertEquals("101", App.prefs().getString("LINEA", ""));

        // visible_maqadelatras changed on the server since the line was stored
        Bd bd = new Bd(RuntimeEnvironment.getApplication()).abrir("Escribir");
        // Changing the local row makes it differ from what the server lists, so the next check
        // drops the line.
        bd.Bd_query("TRANSACCION", "update lineas set visible_maqadelatras='false' where linea='101'");
        bd.close();
        restart();
        // The default "x" proves the key is still present and holds an empty value.
        assertEquals("", App.prefs().getString("LINEA", "x"));
        // A line is picked again so the next case starts with one stored.
        App.choose(app.dialog("Seleccione Linea"), 0);

        // a line the server no longer lists
        App.prefs().edit().putString("LINEA", "303").apply();
        restart();
        assertEquals("", App.prefs().getString("LINEA", "x"));
    }

    @Test
    public void databaseUpgradeToVersion5ClearsTheSession() {
        // A database left by version 4 of the app, and a session stored with it.
        new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "bdconductoreselecon.db", null, 4) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE lineas (linea TEXT)");
                db.execSQL("INSERT INTO lineas VALUES ('101')");
            }
            public void onUpgrade(SQLiteDatabase db, int o, int n) {
            }
        }.getWritableDatabase().close();
        // Preferences as a logged-in session on the old database would have left them.
        App.prefs().edit().putBoolean("SESION", true).putBoolean("SU", false).putInt("VERSION_CODE", 1)
                .putString("TOKEN", "t").putString("LINEA", "101").putString("FCM_ID", "f").apply();

        app.start(null);
        app.follow(LoginActivity.class);
        // Concatenating the two values makes the assertion pass only if both are empty or missing.
        assertEquals("", App.prefs().getString("TOKEN", "") + App.prefs().getString("LINEA", ""));
        // The row written under version 4 is gone after the upgrade.
        assertEquals(0, lineas());
    }
}
