/*
 * Tests downloading, reading and deleting driver messages, the info screen, and push handling by
 * MyFirebaseMessagingService. Message state is read straight from the local mensajes table, the
 * unread badge from the navigation drawer, and server traffic from App.count of request types. The
 * downloaded helper makes every message test start from one completed download with three messages
 * stored. The push helper feeds the service a RemoteMessage whose "data" entry holds the raw
 * payload text, so bad text can be tested too.
 */
package www.elecon.cl.conductoreselecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Fcm.MyFirebaseMessagingService;
import www.elecon.cl.conductoreselecon.Fragments.Mensajes;

import stubserver.StubServer;

/**
 * Messages, info and push jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class MensajesTest {
    private final App app = new App();

    @After
    public void close() {
        app.close();
    }

    /** LEIDO_M of each stored message, by CID_MD, e.g. "11=true 12=false". */
    private static String stored() {
        // Reads every row ordered by CID_MD and joins them with single spaces; an empty table
        // gives "".
        Bd bd = new Bd(RuntimeEnvironment.getApplication()).abrir("Leer");
        Cursor c = bd.Bd_query_select("select CID_MD, LEIDO_M from mensajes order by CID_MD");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(s.length() == 0 ? "" : " ").append(c.getString(0)).append('=').append(c.getString(1));
        c.close();
        bd.close();
        return s.toString();
    }

    private static String unread(MainActivity a) {
        // A hidden counter counts as "", so stale text in a hidden view cannot satisfy a check.
        return a.findViewById(R.id.tv_nav_drawer_count).getVisibility() == View.VISIBLE ? App.text(a, R.id.tv_nav_drawer_count) : "";
    }

    private MainActivity downloaded() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        App.waitFor("messages", () -> App.count("MENSAJES_RECIBIDOS") == 1);
        App.settle();
        return a;
    }

    @Test
    public void messagesAreDownloadedReadAndDeleted() {
        MainActivity a = downloaded();
        // Message 11 arrives already read, which leaves 12 and 13 unread and gives the badge "2".
        assertEquals("11=true 12=false 13=false", stored());
        assertEquals("3", App.prefs().getString("VSMEN", ""));
        assertEquals("2", unread(a));

        App.nav(a, R.id.nav_mensajes);
        ListView list = (ListView) a.findViewById(R.id.FMENMensajesList);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the newest message, 13, and its title is bold because it is unread.
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.FMENTituloText);
        assertEquals("Prepago renovado", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());

        // Opening the newest (13) shows its body and reports it read.
        list.performItemClick(null, 0, 0);
        AlertDialog open = app.dialog("Prepago renovado");
        assertEquals("Administracion\n\nSu prepago del mes fue registrado.", shadowOf(open).getMessage().toString());
        // The badge drops from 2 to 1 only after the read has been reported.
        App.waitFor("read", () -> unread(a).equals("1"));
        assertEquals("11=true 12=false 13=true", stored());

        // Deleting it.
        App.press(open, AlertDialog.BUTTON_NEGATIVE);
        App.waitFor("deleted", () -> list.getAdapter().getCount() == 2);
        assertEquals("11=true 12=false", stored());
        // Opening the message made one read request and deleting it made one delete request.
        assertEquals(1, App.count("MENSAJES_LEIDOS"));
        assertEquals(1, App.count("MENSAJES_ELIMINADOS"));
    }

    @Test
    public void storedMessagesAreNotInsertedAgainAndKeepTheirState() {
        downloaded();
        Bd bd = new Bd(RuntimeEnvironment.getApplication()).abrir("Escribir");
        // Marks 12 as read only in the local table; the stub still has it unread.
        bd.Bd_query("TRANSACCION", "update mensajes set LEIDO_M='true' where CID_MD='12'");
        bd.close();
        // A stored version older than every message: the server sends them all again.
        App.prefs().edit().putString("VSMEN", "0").apply();
        app.main.pause().resume();
        // A count of 2 means the resumed start-up made exactly one more download.
        App.waitFor("second download", () -> App.count("MENSAJES_RECIBIDOS") == 2);
        App.settle();
        // Message 12 is still true after the second download, so stored rows keep their local
        // state instead of being overwritten.
        assertEquals("11=true 12=true 13=false", stored());
    }

    @Test
    public void failedReadLeavesTheMessageUnread() {
        MainActivity a = downloaded();
        App.nav(a, R.id.nav_mensajes);
        StubServer.reset();   // the server no longer knows the session's token
        ((ListView) a.findViewById(R.id.FMENMensajesList)).performItemClick(null, 0, 0);
        // Waits for the read attempt itself, then settles, so the refused outcome has been handled
        // before the state is checked.
        App.waitFor("read refused", () -> App.count("MENSAJES_LEIDOS") == 1);
        App.settle();
        // The refused read changes nothing: 13 stays unread and the badge stays at 2.
        assertEquals("11=true 12=false 13=false", stored());
        assertEquals("2", unread(a));
    }

    @Test
    public void infoShowsWhatStartUpStored() {
        MainActivity a = downloaded();
        App.nav(a, R.id.nav_info);
        InfoActivity info = app.follow(InfoActivity.class).get();
        // "1.0" is the local version; the other fields must match what start-up stored in
        // preferences.
        assertEquals("1.0", App.text(info, R.id.InfoVersionLocal));
        assertEquals(App.prefs().getString("IMEI", "-"), App.text(info, R.id.InfoImei));
        assertEquals(App.prefs().getString("FCM_ID", "-"), App.text(info, R.id.InfoFcm));
        assertFalse(App.text(info, R.id.InfoFcm).isEmpty());
    }

    /**
     * Looks the posted notification up by id in the NotificationManager's shadow.
     */
    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static void push(String data) {
        // The service is built by Robolectric and called directly; the message's only data entry
        // is "data", holding the raw text.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Collections.singletonMap("data", data)));
    }

    @Test
    public void messagePushNotifiesFetchesAndOpensMensajes() throws Exception {
        MainActivity a = downloaded();
        App.nav(a, R.id.nav_mensajes);
        // The central server has a new message for Juan, and pushes it.
        StubServer.data().getJSONArray("conductores").getJSONObject(0).getJSONArray("mensajes").put(new JSONObject()
                .put("cid_md", 14).put("cid_m", 7).put("version", 4).put("dias", 0).put("hora", "07:00")
                .put("titulo", "Cambio de turno").put("subtitulo", "Linea 101").put("cuerpo", "Mañana parte a las 06:00."));
        // The payload is a string nested in the JSON, with TIPO MENSAJE and IDM 14, and the
        // notification is posted under id 14 to match.
        push("{payload: '{TIPO: MENSAJE, DATA: {IDM: 14}}', message: 'Mañana parte a las 06:00.', title: 'Cambio de turno'}");

        Notification n = notification(14);
        assertEquals("Cambio de turno", shadowOf(n).getContentTitle().toString());
        assertEquals("Mañana parte a las 06:00.", shadowOf(n).getContentText().toString());
        App.waitFor("fetched", () -> App.count("MENSAJES_RECIBIDOS") == 2);
        // Three unread (12, 13 and 14) and four rows in the list show that the push fetched
        // message 14 and refreshed both views.
        App.waitFor("count and list", () -> unread(a).equals("3")
                && ((ListView) a.findViewById(R.id.FMENMensajesList)).getAdapter().getCount() == 4);

        // The notification opens MainActivity on the Mensajes screen.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("MENSAJE", open.getStringExtra("FROM"));
        // The current activities are closed first, so the notification's intent starts a new
        // MainActivity.
        app.close();
        MainActivity b = app.start(open);
        App.waitFor("Mensajes", () -> b.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof Mensajes);
    }

    @Test
    public void updatePushOffersTheStoreAndBadPushIsSkipped() {
        // An UPDATE push is posted under id 0 and points to the store listing.
        push("{payload: '{TIPO: UPDATE}', message: '', title: ''}");
        Notification n = notification(0);
        assertEquals("Actualización pendiente", shadowOf(n).getContentTitle().toString());
        assertEquals("market://details?id=www.elecon.cl.conductoreselecon", shadowOf(n.contentIntent).getSavedIntent().getDataString());

        push("no es JSON");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The text that is not JSON adds no notification, so only the UPDATE one remains.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
