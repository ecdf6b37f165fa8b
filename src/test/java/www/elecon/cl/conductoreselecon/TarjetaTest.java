/*
 * Robolectric tests that drive MainActivity through the App helper and check the trip card and its
 * map page. They cover the card's footer, its list of controls, the countdown header, the colours
 * of control states and the toolbar clock. They also cover the status text shown when there is no
 * card, the line flags read from the local database, and the ViewPager's one or two pages. Each
 * test gets its activity from app and checks views that change over time by polling them with
 * App.waitFor instead of asserting at once.
 */
package www.elecon.cl.conductoreselecon;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Listas.ListaControles;

/**
 * The card (TarjetaDetalle) and its map page (TarjetaMapa), as TarjetaTab shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class TarjetaTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own App,
     * and close() releases it afterwards.
     */
    private App app = new App();

    @After
    public void close() {
        app.close();
    }

    private static String status(MainActivity a) {
        // An empty string stands for a hidden status block, so a test that compares against "" is
        // checking that no status is shown at all.
        return a.findViewById(R.id.FTDStatusRelative).getVisibility() == View.VISIBLE ? App.text(a, R.id.FTDStatusText) : "";
    }

    @Test
    public void cardShowsItsControlsClockAndCountdown() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        App.waitFor("footer and controls", () -> a.findViewById(R.id.FTDFooterText) != null
                && App.text(a, R.id.FTDFooterText).equals("Linea 101 |  M:12 | V:3")
                && ((ListView) a.findViewById(R.id.FTDControlesList)).getAdapter().getCount() == 5);
        ListView list = (ListView) a.findViewById(R.id.FTDControlesList);
        // When a card is present, the status block must stay hidden.
        assertEquals("", status(a));

        // The header counts down to the first pending control.
        App.waitFor("countdown", () -> App.text(a, R.id.FTDHeaderHmarcarText).matches("\\d\\d:\\d\\d")
                && !App.text(a, R.id.FTDHeaderNmarcarText).equals("--"));
        ListaControles next = null;
        // The loop walks backwards and overwrites next at every match, so when it ends next holds
        // the first control of tipo "0" in list order, not the last one.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            ListaControles c = (ListaControles) list.getAdapter().getItem(i);
            if (c.get_tipo_control().equals("0")) next = c;
        }
        String name = next.get_ncontrol();
        // The header truncates long names to 11 characters: a 14-character name shows only its
        // first 11.
        assertEquals(name.length() > 11 ? name.substring(0, 11) : name, App.text(a, R.id.FTDHeaderNmarcarText));

        // Each passed control's state has the colour of its code.
        int[][] colours = {{3, R.color.colorStatusOk}, {4, R.color.colorStatusBad}, {2, R.color.colorStatusAB}, {0, R.color.colorStatusD}};
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListaControles c = (ListaControles) list.getAdapter().getItem(i);
            // A null convertView makes the adapter build a fresh row, and the test reads the text
            // colour from that row.
            TextView state = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.TDControlMinText);
            for (int[] colour : colours) {
                // Codes are compared as strings, so 3 becomes "3". A control whose code is not in
                // the table, such as "1", is not checked.
                if (c.get_tipo_control().equals("" + colour[0])) {
                    assertEquals(ContextCompat.getColor(a, colour[1]), state.getCurrentTextColor());
                }
            }
        }

        // The toolbar shows the server's clock, ticking.
        App.waitFor("clock", () -> App.text(a, R.id.toolbar_title).matches("\\d\\d:\\d\\d:\\d\\d"));
        String time = App.text(a, R.id.toolbar_title);
        // A toolbar text that differs from the one captured just before shows that the clock is
        // advancing, not merely set once.
        App.waitFor("tick", () -> !App.text(a, R.id.toolbar_title).equals(time));
    }

    @Test
    public void cardTellsWhyThereIsNone() {
        MainActivity a = app.restartAs("22222222-2", "abcd", 0);
        App.waitFor("no prepaid", () -> status(a).equals("Sin Prepago"));

        // Each restart signs in as another driver and returns a new activity, so the later checks
        // use b and c, not a.
        MainActivity b = app.restartAs("55555555-5", "5555", 0);
        App.waitFor("no card today", () -> status(b).equals("Sin salidas programadas"));
        assertEquals(0, ((ListView) b.findViewById(R.id.FTDControlesList)).getAdapter().getCount());

        MainActivity c = app.restartAs("44444444-4", "4444", 0);
        App.waitFor("card not allowed", () -> status(c).equals("Salida no permitida"));
        App.waitFor("machine offline", () -> {
            // The snackbar view may not exist yet, so a null view is treated as not-yet-matched
            // rather than as a failure.
            TextView snackbar = (TextView) c.findViewById(R.id.snackbar_text);
            return snackbar != null && snackbar.getText().toString().equals("Maquina Offline");
        });
    }

    @Test
    public void cardChecksTheLineFirst() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        // Nothing restores the table between cases, so the changes pile up. Each expected message
        // must therefore win over those of the flags cleared earlier: a missing row first, then
        // estado_linea, then visible_conductores, then estado_cliente.
        String[][] cases = {
                {"update lineas set estado_cliente='false'", "Conductor Desactivado en linea 'Linea 101'"},
                {"update lineas set visible_conductores='false'", "La linea 'Linea 101' tiene el servicio de Conductores desactivado"},
                {"update lineas set estado_linea='false'", "La linea 'Linea 101' esta desactivada"},
                {"delete from lineas", "Sin Linea"}};
        for (String[] c : cases) {
            Bd bd = new Bd(RuntimeEnvironment.getApplication()).abrir("Escribir");
            bd.Bd_query("TRANSACCION", c[0]);
            // The database is closed before navigating, so the card reads the committed change.
            bd.close();
            // Navigating to nav_ts again makes the card run its line checks once more.
            App.nav(a, R.id.nav_ts);
            App.waitFor(c[1], () -> status(a).equals(c[1]));
        }
    }

    @Test
    public void mapPageShowsWhatTheCardBroadcastsWhileSelected() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        App.waitFor("pages", () -> a.findViewById(R.id.pager) != null && ((ViewPager) a.findViewById(R.id.pager)).getAdapter() != null);
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // This line has a map page, so the pager shows two pages: the card and the map.
        assertEquals(2, pager.getAdapter().getCount());

        pager.setCurrentItem(1);
        App.waitFor("map page", () -> App.text(a, R.id.FTMRelojText).matches("\\d\\d:\\d\\d:\\d\\d")
                && App.text(a, R.id.FTMMaquinaText).equals("M: 12")
                && App.text(a, R.id.FTMHmarcarText).matches("\\d\\d:\\d\\d")
                && App.text(a, R.id.FTMNmarcarText).equals(App.text(a, R.id.FTDHeaderNmarcarText)));

        // Back on the card, the map page stops following the clock.
        pager.setCurrentItem(0);
        String time = App.text(a, R.id.FTMRelojText);
        String clock = App.text(a, R.id.toolbar_title);
        App.waitFor("tick", () -> !App.text(a, R.id.toolbar_title).equals(clock));
        // The toolbar has ticked while the card page was selected, yet the map's clock still shows
        // the earlier value.
        assertEquals(time, App.text(a, R.id.FTMRelojText));

        // A line without it has no map page.
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.action_toolbar_ma_lineas);
        // Index 1 picks the second line offered in the dialog, which must be a line without a map
        // page.
        App.choose(app.dialog("Seleccione Linea"), 1);
        App.waitFor("one page", () -> ((ViewPager) a.findViewById(R.id.pager)).getAdapter() != null
                && ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount() == 1);

        // Its view made again, the tab keeps its one page.
        Fragment tab = a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        a.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        // commitNow runs the detach and the attach at once, so the tab's view is destroyed and
        // rebuilt before the next wait begins.
        a.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        App.waitFor("still one page", () -> ((ViewPager) a.findViewById(R.id.pager)).getAdapter() != null
                && ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount() == 1);
    }
}
