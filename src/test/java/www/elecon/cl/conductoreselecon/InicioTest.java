/*
 * Runs the app's start-up and session flows under Robolectric and checks their results in three
 * places: view texts, the shared preferences (SESION, RUT, NOM, SU, TOKEN, LINEA, FCM_ID) and the
 * request types StubServer records. Each test drives activities through the App helper field, and
 * close shuts them down afterwards. Several tests depend on a fixed order of steps. They log in,
 * wait until a given request has been recorded, change or reset the stub's data, and then pause
 * and resume the main activity so that start-up runs again against the changed server.
 */
package www.elecon.cl.conductoreselecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import www.elecon.cl.conductoreselecon.Fcm.MyFirebaseInstanceIDService;

import com.google.firebase.iid.FirebaseInstanceId;

import stubserver.StubServer;

/**
 * Start-up, log in, log out, version and token jobs, run as the user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    /**
     * JUnit builds a new InicioTest for every test method, so each test gets its own helper and
     * shares no activities with the others.
     */
    private final App app = new App();

    /**
     * Runs after every test, including failed ones, so whatever the helper opened is shut before
     * the next test starts.
     */
    @After
    public void close() {
        app.close();
    }

    @Test
    public void startUpAsksPermissionThenGetsTokenAndOpensLogin() {
        // The permission is denied before the first start, so start-up has to request it; the next
        // assertion reads that request back from the activity's shadow.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = app.start(null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Necesito los permisos.", App.text(a, R.id.MainEstado));
        // Pops the started-activity intent recorded so far, so the LoginActivity checked after the
        // grant comes from the resumed start-up.
        shadowOf(a).getNextStartedActivity();

        // The user grants it at the prompt; the activity resumes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming runs the resume path again, and the test relies on that path to
        // re-check the permission and continue.
        app.main.pause().resume();
        App.waitFor("Cargando", () -> App.text(a, R.id.MainEstado).equals("Cargando ..."));
        app.follow(LoginActivity.class);
        // The value stored under FCM_ID must be exactly the token FirebaseInstanceId hands out.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), App.prefs().getString("FCM_ID", ""));
    }

    @Test
    public void startUpWaitsForTheConnection() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what ConnectivityManager reports when there is no connection at
        // all.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = app.start(null);
        App.waitFor("no Internet", () -> App.text(a, R.id.MainEstado).equals("Necesito Internet para continuar"));

        // A connected Wi-Fi network with subtype 0 that is marked available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the network alone is not enough; the broadcast is what lets a registered
        // receiver notice the change and let start-up go on to login.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.follow(LoginActivity.class);
    }

    @Test
    public void loginStoresTheSessionAndGreetsTheDriver() {
        app.login("11111111-1", "1234");
        assertTrue(App.prefs().getBoolean("SESION", false));
        assertEquals("11111111-1", App.prefs().getString("RUT", ""));
        assertEquals("Juan Perez", App.prefs().getString("NOM", ""));
        assertFalse(App.prefs().getBoolean("SU", true));
        // Only non-emptiness is checked, because the token's content comes from the stub server.
        assertFalse(App.prefs().getString("TOKEN", "").isEmpty());
        MainActivity a = app.main.get();
        App.waitFor("greeting", () -> App.text(a, R.id.MainEstado).equals("Hola Juan Perez"));
        assertEquals("Juan Perez", App.text(a, R.id.NAV_Nombre));
    }

    @Test
    public void refusedOrEmptyLoginShowsAMessageAndStoresNothing() {
        app.start(null);
        LoginActivity login = app.follow(LoginActivity.class).get();
        // The first click is made with both fields empty.
        login.findViewById(R.id.LoginEntrar).performClick();
        assertEquals("Ingrese su RUT y su clave", App.text(login, R.id.LoginEstado));

        ((android.widget.EditText) login.findViewById(R.id.LoginRut)).setText("11111111-1");
        ((android.widget.EditText) login.findViewById(R.id.LoginClave)).setText("mala");
        login.findViewById(R.id.LoginEntrar).performClick();
        App.waitFor("refusal", () -> App.text(login, R.id.LoginEstado).equals("RUT o clave incorrecta"));
        // A refusal keeps the login screen open, and contains() fails even if a false or empty
        // value had been written.
        assertFalse(login.isFinishing());
        assertFalse(App.prefs().contains("SESION"));
        assertFalse(App.prefs().contains("TOKEN"));
    }

    @Test
    public void salirUnregistersAndEndsTheSession() {
        MainActivity a = app.withLine("11111111-1", "1234", 0);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_salir, 0);
        assertTrue(a.isFinishing());
        assertFalse(App.prefs().contains("SESION"));
        assertFalse(App.prefs().contains("TOKEN"));
        assertFalse(App.prefs().contains("LINEA"));
        // The UNR request can arrive after the activity is already finishing, so it is waited for
        // rather than checked at once.
        App.waitFor("UNR", () -> StubServer.requests().contains("UNR"));

        // The next start opens LoginActivity.
        app.start(null);
        app.follow(LoginActivity.class);
    }

    @Test
    public void rejectedTokenEndsTheSession() {
        app.login("11111111-1", "1234");
        MainActivity a = app.main.get();
        App.waitFor("REG_VERSIONES", () -> StubServer.requests().contains("REG_VERSIONES"));
        // The server forgets the token (a session closed elsewhere); the next start-up checks it.
        StubServer.reset();
        app.main.pause().resume();
        // Start-up's token check fails against the reset stub, and the activity finishing is the
        // sign of it.
        App.waitFor("finished", a::isFinishing);
        assertFalse(App.prefs().contains("SESION"));
    }

    @Test
    public void newVersionOffersTheStore() throws Exception {
        app.login("11111111-1", "1234");
        App.waitFor("REG_VERSIONES", () -> StubServer.requests().contains("REG_VERSIONES"));
        // Setting the stub's version above the local "1.0" is what makes the next start-up show
        // the update question.
        StubServer.data().put("version", "1.1");
        app.main.pause().resume();
        AlertDialog update = app.dialog("¿Desea actualizar la versión de la aplicación?");
        // The neutral button is the one that opens the store listing.
        App.press(update, AlertDialog.BUTTON_NEUTRAL);
        Intent store = shadowOf(app.main.get()).getNextStartedActivity();
        assertEquals("market://details?id=www.elecon.cl.conductoreselecon", store.getDataString());
    }

    @Test
    public void tokenRefreshStoresTheNewToken() {
        // Robolectric builds the service, and onTokenRefresh is called directly so nothing depends
        // on Firebase calling it.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), App.prefs().getString("FCM_ID", ""));
    }
}
