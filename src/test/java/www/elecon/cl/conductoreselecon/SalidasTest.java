/*
 * Covers the Prepagos, Salidas and Salidas diarias screens reached from the drawer. Each test logs
 * in with a line through the App helper and then waits on the screen's views. A screen's status
 * counts only while its status layout is visible, so "" means no message is shown. The search
 * helper and several tests count requests per type to prove that a toolbar search or a timer went
 * back to the server. Test data is changed in the local lineas table through Bd to make a tab
 * disabled or a line server unreachable.
 */
package www.elecon.cl.conductoreselecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import www.elecon.cl.conductoreselecon.Bd.Bd;

/**
 * Prepagos, Salidas and Salidas diarias, reached through the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SalidasTest {
    /**
     * JUnit builds a new SalidasTest for each test method, so each test gets its own helper.
     */
    private App app = new App();

    @After
    public void close() {
        app.close();
    }

    /**
     * Returns the status text only while its layout is visible, otherwise "", which the tests read
     * as no status shown.
     */
    private static String status(MainActivity a, int relative, int text) {
        return a.findViewById(relative).getVisibility() == View.VISIBLE ? App.text(a, text) : "";
    }

    private static void search(MainActivity a, String tipo) {
        // Counts requests of this type before clicking search, then waits for the count to rise,
        // so the click is shown to have caused a new request.
        int before = App.count(tipo);
        shadowOf(a).clickMenuItem(R.id.action_toolbar_ma_buscar);
        App.waitFor(tipo + " again", () -> App.count(tipo) > before);
    }

    @Test
    public void prepagosListsTheDriversRecords() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        App.nav(a, R.id.nav_prepagos);
        // The list view is null until the fragment's view exists, so the null check comes first;
        // the wait ends with two rows and no status.
        App.waitFor("prepagos", () -> a.findViewById(R.id.FPREPrepagosList) != null
                && ((ListView) a.findViewById(R.id.FPREPrepagosList)).getAdapter().getCount() == 2
                && status(a, R.id.FPREStatusRelative, R.id.FPREStatusText).equals(""));
        ListView list = (ListView) a.findViewById(R.id.FPREPrepagosList);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.FPREDesdeText)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(((TextView) row.findViewById(R.id.FPREHastaText)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(((TextView) row.findViewById(R.id.FPREValorText)).getText().toString().startsWith("$"));
        assertEquals("Linea 101", App.text(a, R.id.FPREFooterText));
        search(a, "PREPAGOS");

        // Logs in again as a driver who has no prepagos, again with the first line picked.
        MainActivity b = app.restartAs("22222222-2", "abcd", 0);
        App.nav(b, R.id.nav_prepagos);
        App.waitFor("none", () -> status(b, R.id.FPREStatusRelative, R.id.FPREStatusText).equals("Sin Prepagos"));
    }

    @Test
    public void salidasOfTheChosenDateWithTheirControls() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        App.nav(a, R.id.nav_salidas);
        // The header starts at today's date in the default time zone, in the same dd/MM/yyyy
        // format.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime()), App.text(a, R.id.FSALHeaderFechaText));
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.FSALSalidasExpList);
        App.waitFor("salidas", () -> list.getExpandableListAdapter().getGroupCount() > 0
                && status(a, R.id.FSALStatusRelative, R.id.FSALStatusText).equals(""));

        // A null convertView makes the adapter build a fresh group row.
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertTrue(((TextView) group.findViewById(R.id.FSALSalidasHoraText)).getText().toString().matches("\\d\\d:\\d\\d"));
        // Machine 12 belongs to the logged-in driver in the stub data.
        assertEquals("12", ((TextView) group.findViewById(R.id.FSALSalidasMaquinaText)).getText());
        list.expandGroup(0);
        assertTrue(list.getExpandableListAdapter().getChildrenCount(0) > 0);
        View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertTrue(((TextView) child.findViewById(R.id.FSALSalidasControlesHoraText)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(((TextView) child.findViewById(R.id.FSALSalidasControlesMultaText)).getText().toString().startsWith("$"));
        search(a, "SALIDAS");

        // The date picker: tomorrow has no salidas yet.
        a.findViewById(R.id.FSALHeaderFechaText).performClick();
        // Idling the main looper lets the date picker dialog fragment be added before it is looked
        // up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("Datepickerdialog");
        Calendar tomorrow = Calendar.getInstance();
        // Adding one day rolls the month and year over as needed, so 31 December becomes 1 January
        // of the next year.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar.MONTH is zero-based, and it is passed to the picker as it is.
        picker.onDayOfMonthSelected(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // The OK button confirms the picked date and updates the header.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime()), App.text(a, R.id.FSALHeaderFechaText));
        App.waitFor("no salidas", () -> status(a, R.id.FSALStatusRelative, R.id.FSALStatusText).equals("Sin Salidas"));
    }

    @Test
    public void salidasDiariasListsTheLinesDeparturesAndRefreshes() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        App.nav(a, R.id.nav_salidasdiarias);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.FSALSalidasExpList);
        App.waitFor("departures", () -> list.getAdapter().getItemCount() > 0);
        assertEquals("Linea 101", App.text(a, R.id.FSALFooterText));

        // Cancelled departures (Rosa's machine 18 at 08:30) are shaded, Juan's are not.
        boolean anulada = false;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Building and binding a holder for each position checks every row, whatever the
            // RecyclerView happened to lay out.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            String maquina = ((TextView) row.itemView.findViewById(R.id.maquina)).getText().toString();
            String salida = ((TextView) row.itemView.findViewById(R.id.salida)).getText().toString();
            // The row background is expected to be a ColorDrawable so that its color can be
            // compared with the resources.
            int fondo = ((ColorDrawable) row.itemView.findViewById(R.id.layoutsalidasconductores).getBackground()).getColor();
            if (maquina.equals("18") && salida.equals("08:30")) {
                anulada = true;
                assertEquals(ContextCompat.getColor(a, R.color.coloranuladas), fondo);
            } else if (maquina.equals("12")) {
                assertEquals(ContextCompat.getColor(a, R.color.colorBackGround), fondo);
            }
        }
        // At least one cancelled row must have been found, or the shading check above proved
        // nothing.
        assertTrue(anulada);

        int fetched = App.count("FRECUENCIA");
        // Moving the main looper's clock forward 50 seconds runs any delayed tasks due in that
        // span, including the screen's refresh timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        App.waitFor("refresh on the timer", () -> App.count("FRECUENCIA") > fetched);
        // The toolbar search also fetches FRECUENCIA again.
        search(a, "FRECUENCIA");
    }

    @Test
    public void salidasDiariasTabDisabledForTheLine() {
        MainActivity a = app.withLine("11111111-1", "1234", 1);
        App.nav(a, R.id.nav_salidasdiarias);
        App.waitFor("disabled", () -> status(a, R.id.FSALStatusRelative, R.id.FSALStatusText)
                .equals("La linea 'Linea 202' tiene esta pestaña deshabilitada"));
    }

    @Test
    public void salidasFromAnUnreachableLineServerIsAnError() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        Bd bd = new Bd(RuntimeEnvironment.getApplication()).abrir("Escribir");
        // Points every stored line at a host in the reserved .example domain, so the salidas
        // request cannot reach a server.
        bd.Bd_query("TRANSACCION", "update lineas set servidor_linea='caida.example'");
        bd.close();
        App.nav(a, R.id.nav_salidas);
        App.waitFor("salidas error", () -> status(a, R.id.FSALStatusRelative, R.id.FSALStatusText).equals("Error al cargar las salidas"));
    }

    @Test
    public void salidasDiariasLeftRefreshesNoMore() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        // Counted before the screen opens, so the wait below sees its first request.
        int frecuencia = App.count("FRECUENCIA");
        App.nav(a, R.id.nav_salidasdiarias);
        App.waitFor("departures", () -> App.count("FRECUENCIA") > frecuencia);
        App.nav(a, R.id.nav_mensajes);
        // After leaving for Mensajes, 60 seconds pass on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        App.settle();
        // Only the first fetch was made, so the timer stopped when the screen was left.
        assertEquals(frecuencia + 1, App.count("FRECUENCIA"));
    }
}
