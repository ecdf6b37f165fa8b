/*
 * Runs the main drawer screen of a driver app. Each onResume re-registers two receivers, asks for
 * location permission, stores the device ANDROID_ID and runs startup through delayed Handler
 * posts: inicio, inicio_Fcm (Firebase token), then inicio_dos (version check and session check).
 * With a saved session, selectLinea and the getLineas task sync the local "lineas" table with the
 * server, ask for a line when none is stored, and show one of five fragments. When the SU flag is
 * set, getTs adds a TS pick. State is shared through the "ConductoresElecon" preferences (SESION,
 * LINEA, RUT, NOM, SU, TOKEN, FCM_ID) and through fields such as sin_internet, which tells the
 * connectivity receiver which step to retry.
 */
package www.elecon.cl.conductoreselecon;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Bd.getMensajesToBd;
import www.elecon.cl.conductoreselecon.Fragments.Mensajes;
import www.elecon.cl.conductoreselecon.Fragments.Prepagos;
import www.elecon.cl.conductoreselecon.Fragments.Salidas;
import www.elecon.cl.conductoreselecon.Fragments.SalidasDiarias;
import www.elecon.cl.conductoreselecon.Fragments.TarjetaTab;
import www.elecon.cl.conductoreselecon.Utils.ConnectionDetector;
import www.elecon.cl.conductoreselecon.Utils.Functions;
import www.elecon.cl.conductoreselecon.Utils.HTTP;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static final String serverUrlLocal = "/sitio/sistemas/sgdo/peticiones/peticiones_conductoreselecon_token.php";
    /**
     * Central endpoint for the CHK, UNR and REG_VERSIONES posts, and the URL handed to
     * getMensajesToBd.
     */
    public static final String serverUrl = "https://api.fleetdriver.example/sitio/sistemas/sgdo/peticiones/peticiones_conductoreselecon_token.php";
    /**
     * Request code given to getErrorDialog in checkPlayServices when Play services need user
     * action.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "MainActivity";
    /**
     * Action that BroadcastMain is registered for in onResume. Its intents must carry both TIPO
     * and MSN extras, because onReceive trims each of them without a null check.
     */
    public static final String ACTION = "Pentacrono.MAIN";

    /**
     * Unread-message badge in the layout. cantidadMensajes shows it with the count, or hides it
     * when the count is zero.
     */
    TextView tv_nav_drawer_count ;

    private Context ctx;
    private Snackbar MainSnackbar;
    private Functions funciones = new Functions();


    private RelativeLayout MainLayout;
    private ProgressBar MainProgress;
    private TextView MainEstado;

    private Toolbar toolbar;
    private NavigationView navigationView;
    private FrameLayout fragment;

    /**
     * True only between onResume and onPause. The FCM polling thread and the delayed retries in
     * the connectivity receiver check it, so they stop or skip their work once the activity is
     * paused.
     */
    private Boolean MainActivo = false;
    /**
     * Retry state for ConnectivityChangeReceiver: 0 means nothing pending, 1 means startup stopped
     * before the token (rerun inicio), 2 means inicio_dos or selectLinea stopped (rerun
     * inicio_dos), 3 means the connection dropped after the screen was ready (only dismiss the
     * snackbar).
     */
    private int sin_internet = 0;
    /**
     * Set only when the splash layout is hidden in inicio_dos, and reset in onCreate and onPause.
     * While it is false, losing the connection shows no snackbar.
     */
    private Boolean onResumido_listo = false;
    /**
     * Lets selectLinea pick the first fragment only once per activity instance. Later calls keep
     * whatever screen is already shown.
     */
    private Boolean MainCreado = false;

    /**
     * Reassigned by onOptionsItemSelected, selectLinea and getLineas.onPostExecute. Each user
     * opens it, queries, and closes it before returning.
     */
    private Bd BD;
    private regVersiones SRH_Atask = null;
    private TextView MainSesion_text;
    private RelativeLayout MainSesion_relative;
    /**
     * Set in onCreateOptionsMenu. The dialog handlers and selectLinea toggle
     * action_toolbar_ma_lineas through it, so they need the options menu to exist first.
     */
    private Menu MainMenu;
    /**
     * Index last passed to setFragment. The line and TS dialogs restore this same screen, and
     * BroadcastMain only changes the title while it is 0.
     */
    private int currentFragment;
    /**
     * Holds "MENSAJE" when the starting intent carries FROM=MENSAJE. The first selectLinea that
     * reaches a stored line then opens the Mensajes fragment instead of fragment 0, and clears
     * this value.
     */
    String FROM = "";

    TextView mensajesC;




    /**
     * Only binds views and applies stored-state rules here. The loading work starts in onResume,
     * which runs after this and again every time the activity returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ctx = this;

        onResumido_listo = false;
        // The preferences are handed to Bd before its first open. The open-and-close pair runs
        // before any query in this class touches the database.
        BD = new Bd(ctx);
        SharedPreferences prefs = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        BD.setShared(prefs);
        BD.abrir("Leer");
        BD.close();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        MainLayout = (RelativeLayout) findViewById(R.id.MainLayoutInicio);
        MainProgress = (ProgressBar) findViewById(R.id.MainProgress);
        MainEstado = (TextView) findViewById(R.id.MainEstado);
        // Tints the spinner only on Lollipop and older.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
            MainProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
        // The splash layout, spinner and status text stay visible until inicio_dos hides them
        // after greeting a logged-in user. The startup steps write their progress or errors into
        // MainEstado.
        MainLayout.setVisibility(View.VISIBLE);
        MainProgress.setVisibility(View.VISIBLE);
        MainEstado.setVisibility(View.VISIBLE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar=toolbar;
        setSupportActionBar(toolbar);
        // The toolbar stays hidden during the splash. showViewEfectMain receives it when the
        // splash is dismissed.
        toolbar.setVisibility(View.GONE);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        this.navigationView=navigationView;
        navigationView.setNavigationItemSelectedListener(this);
        fragment = (FrameLayout) findViewById(R.id.fragment);
        MainSesion_text = (TextView) findViewById(R.id.MainSesion_text);
        MainSesion_relative = (RelativeLayout) findViewById(R.id.MainSesion_relative);


        // When the stored VERSION_CODE differs from the installed versionCode, the session keys
        // are cleared and the new code is stored, but only if SU is true or missing. Example: on a
        // first run the stored code is 0 and SU is absent, so it defaults to true; the keys are
        // removed and the installed code is saved. With SU stored as false, VERSION_CODE is never
        // written, so this comparison repeats on every create.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            SharedPreferences CE = getSharedPreferences("ConductoresElecon", MODE_PRIVATE);
            if(CE.getInt("VERSION_CODE",0)!=pinfo.versionCode){
                if(CE.getBoolean("SU",true)){
                    SharedPreferences.Editor PEED = CE.edit();
                    PEED.remove("SESION");
                    PEED.remove("LINEA");
                    PEED.remove("NOM");
                    PEED.remove("SU");
                    PEED.putInt("VERSION_CODE",pinfo.versionCode);
                    PEED.apply();
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }


        // The nav_mensajes item's action view is cast to TextView, so that item's action layout
        // must be a TextView. cantidadMensajes writes the unread count into it.
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_mensajes);
        mensajesC = (TextView) MenuItemCompat.getActionView(item);

         tv_nav_drawer_count = (TextView) findViewById(R.id.tv_nav_drawer_count);

        tv_nav_drawer_count.setVisibility(View.GONE);

        // Each nested check guards one null: a missing intent, missing extras, empty extras or a
        // missing FROM key all leave FROM empty.
        if(getIntent()!=null){
            if(getIntent().getExtras()!=null){
                if(!getIntent().getExtras().isEmpty()){
                    if(getIntent().getExtras().getString("FROM")!=null){
                        if(getIntent().getExtras().getString("FROM").equals("MENSAJE")){
                            FROM = "MENSAJE";
                        }
                    }
                }
            }
        }

    }

    /**
     * Counts unread messages by stepping a cursor over rows whose LEIDO_M holds the text 'false';
     * the selected columns and the ordering don't change the count. Example: 3 such rows put "3"
     * in both the menu label and the badge and show the badge; 0 rows blank the label and hide the
     * badge. It runs after getMensajesToBd finishes and on a CMEN broadcast.
     */
    private void cantidadMensajes(){
        Bd DB = new Bd(ctx);
        DB.abrir("Leer");
        String query = "select CID_MD,CID_D,LEIDO_M,TITULO_M,SUBTITULO_M,CUERPO_M,FECHA_M  from "+"mensajes"+" where 1=1 ";
        query+=" and LEIDO_M ='false'";
        query+=" order by  FECHA_M desc;";
        int men = 0;
        Cursor cursor = DB.Bd_query_select(query);
        if (cursor.moveToFirst()){
            do{
                men+=1;
            }while(cursor.moveToNext());
        }
        cursor.close();
        DB.close();

        // The styling is reapplied on every call, before the text is set.
        mensajesC.setGravity(Gravity.CENTER_VERTICAL);
        mensajesC.setTypeface(null, Typeface.BOLD);
        mensajesC.setTextColor(getResources().getColor(R.color.colorStatusBad));
        if(men==0){
            mensajesC.setText("");
            tv_nav_drawer_count.setVisibility(View.GONE);
        }else{
            mensajesC.setText(""+men);
            tv_nav_drawer_count.setVisibility(View.VISIBLE);
            tv_nav_drawer_count.setText(""+men);
        }
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first. Only a closed drawer lets the activity handle
        // back.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

//############################   OPTIONS MENU #################################################//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_main_activity, menu);

        // The search and TS items start hidden. Only the lines item's visibility is toggled later,
        // by selectLinea and the line dialog.
        MenuItem hide_buscar = menu.findItem(R.id.action_toolbar_ma_buscar);
        hide_buscar.setVisible(false);
        MenuItem hide_tss = menu.findItem(R.id.action_toolbar_ma_tss);
        hide_tss.setVisible(false);

        // Kept so other methods can reach menu items after the menu is built.
        MainMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reloads the lines from the local table, ordered by name, and preselects the stored
        // LINEA. ubicacion stays 0 when no row matches, so the first line is checked.
        if (id == R.id.action_toolbar_ma_lineas) {
            SharedPreferences SH_TD = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
            final SharedPreferences.Editor ED_TD = SH_TD.edit();
            String linea_cargada = SH_TD.getString("LINEA", "");
            final Boolean SU = SH_TD.getBoolean("SU", false);

            final ArrayList<String> Lineas_linea = new ArrayList<String>();
            final ArrayList<String> Lineas_nombre = new ArrayList<String>();

            int ubicacion = 0;
            BD = new Bd(ctx);
            BD.abrir("Leer");
            String query = "select linea,nombre_linea from "+"lineas"+" order by nombre_linea asc ;";
            Cursor cursor = BD.Bd_query("SELECT", query);
            if (cursor.moveToFirst()){
                do{
                    Lineas_linea.add(cursor.getString(0));
                    Lineas_nombre.add(cursor.getString(1));
                    if(cursor.getString(0).equals(linea_cargada)){
                        // The cursor position equals the list index, because rows are appended in
                        // cursor order.
                        ubicacion=cursor.getPosition();
                    }
                }while(cursor.moveToNext());
            }
            cursor.close();
            BD.close();

            AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Seleccione Linea");
            builder.setCancelable(false);
            // The click listener is empty because the ListView keeps the checked position itself.
            // Continuar reads that position.
            builder.setSingleChoiceItems(Lineas_nombre.toArray(new CharSequence[Lineas_nombre.size()]),
                    ubicacion, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ListView lw = ((AlertDialog) dialog).getListView();
                    // With an empty list nothing is saved, but the flow still goes on with the old
                    // LINEA.
                    if (Lineas_linea.size() > 0) {
                        ED_TD.putString("LINEA", Lineas_linea.get(lw.getCheckedItemPosition()));
                        ED_TD.apply();
                    }
                    dialog.dismiss();
                    // Cleared so that selectLinea, which only builds a line dialog while this is
                    // null, can show one again.
                    dialogLineas = null;
                    // When SU is set, a new line also needs a new TS choice, so the TS list is
                    // fetched. Otherwise the lines item is shown, the content replaces the session
                    // message, and the current fragment is rebuilt for the new line.
                    if (SU) {
                        alertDialogTs();
                    }else{
                        MainMenu.findItem(R.id.action_toolbar_ma_lineas).setVisible(true);
                        funciones.showHideViewEfect(ctx, fragment, true);
                        funciones.showHideViewEfect(ctx, MainSesion_relative, false);
                        setFragment(currentFragment,null);
                    }



                }
            });
            dialogLineas = builder.create();
            dialogLineas.show();
            // Recolors the dialog title and divider by looking up framework ids by name. If an id
            // doesn't resolve, the lookup yields no view, and the exception from using it is
            // caught so the dialog still shows.
            try {
                Resources res = dialogLineas.getContext().getResources();
                int titleId = res.getIdentifier("alertTitle", "id", "android");
                TextView tv_txt = (TextView) dialogLineas.getWindow().getDecorView().findViewById(titleId);
                funciones.setTextColor(ctx,tv_txt,R.color.colorAccent);
                int dividerId = res.getIdentifier("titleDivider", "id", "android");
                View divider = dialogLineas.getWindow().getDecorView().findViewById(dividerId);
                funciones.setViewBackgroundColor(ctx,divider,R.color.colorAccent);
            }catch (Exception e){e.printStackTrace();}

            // The lines branch returns here. The TS branch below falls through to super.
            return true;
        }

        if (id == R.id.action_toolbar_ma_tss) {
            alertDialogTs();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Drawer items 0 to 4 map to setFragment indexes. Info opens InfoActivity and salir logs
        // out. The drawer closes in every case, even after salir finishes the activity.
        if (id == R.id.nav_ts) {
            setFragment(0,item);
        } else if (id == R.id.nav_prepagos) {
            setFragment(1,item);
        } else if (id == R.id.nav_salidas) {
            setFragment(2,item);
        }else if (id == R.id.nav_salidasdiarias) {
            setFragment(3,item);
        }else if (id == R.id.nav_mensajes) {
            setFragment(4,item);
        } else if (id == R.id.nav_info) {
            Intent ITInfo = new Intent(ctx, InfoActivity.class);
            startActivity(ITInfo);
        } else if (id == R.id.nav_salir) {
            clearSessonFinish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Replaces the content container and sets the toolbar title. The title comes from the tapped
     * item, or, when item is null, from the drawer menu item at the same index, so the first five
     * drawer items must keep the order of cases 0 to 4.
     */
    private void setFragment(int Fragment, MenuItem item){
        FragmentManager fragmentManager =  getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The custom title view is cleared and hidden on every switch, so text sent by a TITULO
        // broadcast for fragment 0 doesn't stay on other screens.
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("");
        funciones.showHideViewEfect(ctx,toolbarTitle,false);


        // Set before the switch, because the null-item title lookup reads currentFragment as the
        // new index.
        currentFragment = Fragment;
        switch(Fragment){
            case 0: {
                // fragment.getId() equals R.id.fragment because the view was found by that id, so
                // every case replaces the same container.
                transaction.replace(fragment.getId(), new TarjetaTab()).commit();
                if(item==null){
                    toolbar.setTitle(navigationView.getMenu().getItem(currentFragment).getTitle());
                }else{
                    toolbar.setTitle(item.getTitle());
                }
                break;
            }
            case 1: {
                transaction.replace(R.id.fragment, new Prepagos()).commit();
                if(item==null){
                    toolbar.setTitle(navigationView.getMenu().getItem(currentFragment).getTitle());
                }else{
                    toolbar.setTitle(item.getTitle());
                }

                break;
            }
            case 2: {
                transaction.replace(R.id.fragment, new Salidas()).commit();
                if(item==null){
                    toolbar.setTitle(navigationView.getMenu().getItem(currentFragment).getTitle());
                }else{
                    toolbar.setTitle(item.getTitle());
                }

                break;
            }
            case 3: {
                transaction.replace(R.id.fragment, new SalidasDiarias()).commit();
                if(item==null){
                    toolbar.setTitle(navigationView.getMenu().getItem(currentFragment).getTitle());
                }else{
                    toolbar.setTitle(item.getTitle());
                }

                break;
            }
            case 4: {
                transaction.replace(R.id.fragment, new Mensajes()).commit();
                if(item==null){
                    // Index 4 is also reached without a tap when FROM is MENSAJE. The drawer item
                    // is then checked here so the drawer matches the screen shown.
                    toolbar.setTitle(navigationView.getMenu().getItem(4).getTitle());
                    navigationView.getMenu().getItem(4).setChecked(true);
                }else{
                    toolbar.setTitle(item.getTitle());
                }

                break;
            }
            case -1: {
                // Index -1 only empties the container's views and commits no transaction.
                fragment.removeAllViewsInLayout();
                break;
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing MainActivo ends the FCM polling loop at its next check and stops the delayed
        // retries from running startup steps while paused.
        MainActivo = false;
        onResumido_listo = false;

        // Both receivers are registered in every onResume, so they are unregistered here. The
        // catch absorbs the error raised for a receiver that was never registered.
        try{
            unregisterReceiver(BroadcastMain);
            unregisterReceiver(ConnectivityChangeReceiver);
        }catch (Exception e){}
    }
    @Override
    protected void onResume() {

        super.onResume();
        MainActivo = true;

        // Connectivity changes drive the sin_internet retries. The ACTION receiver handles TITULO,
        // FINISH and CMEN messages.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(ConnectivityChangeReceiver, filter);
        IntentFilter Bf = new IntentFilter(ACTION);

        registerReceiver(BroadcastMain,Bf);


        // From API 23, startup needs both location permissions. If either is missing, they are
        // requested with code 1 and startup stops. The permission dialog pauses this activity, so
        // the onResume that follows the answer checks again and, after a grant, reaches inicio().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  || checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 1);
                MainEstado.setText("Necesito los permisos.");
            }else{

                SharedPreferences CE = getSharedPreferences("ConductoresElecon", MODE_PRIVATE);
                // The ANDROID_ID is stored under the key "IMEI". UnRegistra and regVersiones send
                // it as the imei value.
                String ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                SharedPreferences.Editor CEE = CE.edit();
                CEE.putString("IMEI", ANDROID_ID);
                CEE.apply();

                inicio();
            }
        }else{
            SharedPreferences CE = getSharedPreferences("ConductoresElecon", MODE_PRIVATE);
            String ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferences.Editor CEE = CE.edit();
            CEE.putString("IMEI", ANDROID_ID);
            CEE.apply();

            inicio();
        }
    }

    /**
     * First startup step. Without a stored FCM_ID a token is needed, so inicio_Fcm runs after 400
     * ms if online; offline, the status asks for internet and sin_internet becomes 1 so the
     * connectivity receiver reruns this method. With a stored id, startup goes straight to
     * inicio_dos after 500 ms.
     */
    private void inicio(){
        SharedPreferences CE = getSharedPreferences("ConductoresElecon", MODE_PRIVATE);
        String FCM_ID_BD = CE.getString("FCM_ID", "");
        if (FCM_ID_BD.equals("")) {
            if (internet()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        inicio_Fcm();
                    }
                }, 400);
            } else {
                MainEstado.setText("Necesito Internet para continuar");
                sin_internet = 1;
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    inicio_dos();
                }
            }, 500);

        }
    }

    /**
     * Checks connectivity again because it runs after a delay. A background thread asks Firebase
     * for the token once per second until one is stored or the activity pauses. commit() is
     * synchronous, so the next loop read sees the saved token and ends the loop.
     */
    private void inicio_Fcm(){
        if(internet()) {
            if(checkPlayServices()){
                MainEstado.setText("Cargando ...");
                final Handler handler = new Handler();
                Thread thread = new Thread(new Runnable(){
                    public void run() {
                        Boolean FCM_MAIN_IS = true;
                        while(MainActivo && FCM_MAIN_IS){
                            SharedPreferences CE = ctx.getSharedPreferences("ConductoresElecon", ctx.MODE_PRIVATE);
                            if(CE.getString("FCM_ID","").equals("")) {
                                SharedPreferences.Editor CEE = CE.edit();
                                // A null token leaves FCM_ID empty, so the loop asks again after
                                // the next sleep.
                                CEE.putString("FCM_ID", FirebaseInstanceId.getInstance().getToken());
                                CEE.commit();
                            }else{
                                FCM_MAIN_IS=false;
                            }
                            try{
                                Thread.sleep(1000);
                            }catch(Exception e){e.getLocalizedMessage();}
                        }
                        // The handler was created on the main thread, so inicio_dos() runs on the
                        // UI thread. It is posted only when the loop ended with a token; after a
                        // pause, onResume starts over.
                        if(MainActivo) handler.postDelayed(new Runnable() {
                            public void run() {
                                inicio_dos();
                            }
                        }, 0);
                    }
                });
                thread.start();
            }else{
                MainEstado.setText("Necesito Los servivios de Google Play");
            }
        }else {
            MainEstado.setText("Necesito Internet para continuar");
            sin_internet = 1;
        }
    }

    /**
     * Second startup step. Online, it first fetches the store version: get() waits for
     * VersionChecker's result before going on. Both versions are saved to preferences. If both
     * parse as floats and the remote one is larger (for example "1.5" against "1.4"), the update
     * dialog opens. A non-numeric version is caught and skips the comparison.
     */
    private void inicio_dos(){

        String newVersion  = null;
        String localVersion  = null;
        if(internet()){
            try{
                VersionChecker versionChecker = new VersionChecker();
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                newVersion = versionChecker.execute().get();
                localVersion = pInfo.versionName;
                SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
                SharedPreferences.Editor CEE = CE.edit();
                CEE.putString("remoteVersion",newVersion);
                CEE.putString("localVersion",localVersion);
                CEE.apply();
                if (newVersion != null) {
                    if(!newVersion.equals("")){
                        try {
                            Float nv_float = Float.parseFloat(newVersion );
                            Float lv_float = Float.parseFloat(localVersion);
                            if(nv_float>lv_float){
                                pop_nueva_version();
                            }
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                }

                // newVersion may be null here, and string concatenation then logs the text "null".
                Log.i("latestVersion",newVersion+" "+localVersion);

            }catch (InterruptedException e){e.printStackTrace();}catch (ExecutionException e){e.printStackTrace();}catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
        }

        // Session check: without SESION the login screen is started and this activity stays
        // underneath, so returning from it runs onResume and this step again.
        SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        Boolean ESTA_LOGEADO = CE.getBoolean("SESION",false);
        String NOMBRE = CE.getString("NOM","");
        String token = CE.getString("TOKEN","");

        TextView NAV_Nombre = (TextView) navigationView.findViewById(R.id.NAV_Nombre);
        NAV_Nombre.setText(NOMBRE);

        if(!ESTA_LOGEADO){
            Intent ITLogin = new Intent(ctx, LoginActivity.class);
            startActivity(ITLogin);
        }else{
            // On the first pass the splash is still visible. It greets the user, then after 700 ms
            // hides the splash, marks the screen ready and calls selectLinea(0). On later passes
            // the splash is already gone, so selectLinea runs at once.
            if(MainLayout.getVisibility() == View.VISIBLE){
                MainEstado.setText("Hola " + NOMBRE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        onResumido_listo = true;
                        funciones.showViewEfectMain(ctx, MainLayout, toolbar, false);
                        onResumido_listo = true;
                        selectLinea(0);
                    }
                }, 700);
            }else{
                selectLinea(0);
            }


            // Online, the version registration and the message download start in parallel. The
            // message task gets its own Bd and calls cantidadMensajes when done. Offline,
            // sin_internet 2 makes a returning connection rerun this whole step.
            if (internet()) {
                SRH_Atask = new regVersiones(1);
                SRH_Atask.execute();

                new getMensajesToBd(ctx, serverUrl,new Bd(ctx), new Runnable() {
                    public void run() {
                        cantidadMensajes();
                    }
                }).execute();
            }else{
                sin_internet = 2;
                SnackBarShow();
            }
        }
    }

    /**
     * Decides what to show from the local lines table. op 0 is the normal startup call; op 1 comes
     * from getLineas after it rebuilt the table and cleared LINEA. With SU set, the
     * super_usuario_rut resource replaces the stored RUT in the server check. Example first
     * launch: table empty, op 0, so getLineas(rut, linea, 0) fetches lines; that clears LINEA and
     * calls back with op 1; the filled table and empty LINEA then show the line dialog.
     */
    private void selectLinea(int op) {
        SharedPreferences SH_TD = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        final SharedPreferences.Editor ED_TD = SH_TD.edit();
        String linea = SH_TD.getString("LINEA", "");
        final String RUT = SH_TD.getString("RUT", "");
        String NOM = SH_TD.getString("NOM","");
        final Boolean SU = SH_TD.getBoolean("SU",false);
        String rut = RUT;
        if(SU){
            rut = getString(R.string.super_usuario_rut);
        }

        TextView NAV_Nombre = (TextView) navigationView.findViewById(R.id.NAV_Nombre);
        NAV_Nombre.setText(NOM);

        ArrayList<String> Lineas_linea = new ArrayList<String>();
        ArrayList<String> Lineas_nombre = new ArrayList<String>();

        BD = new Bd(ctx);
        BD.abrir("Leer");
        String query = "select linea,nombre_linea from "+"lineas"+" order by nombre_linea asc ;";
        Cursor cursor = BD.Bd_query("SELECT", query);
        if (cursor.moveToFirst()){
            do{
                Lineas_linea.add(cursor.getString(0));
                Lineas_nombre.add(cursor.getString(1));
            }while(cursor.moveToNext());
        }
        cursor.close();
        BD.close();

        if (internet()) {
            // An empty table under op 1 means the server just returned no lines. The lines item
            // and the content are hidden, a message is shown, and SesionMain is stored as false.
            // Under op 0 the lines are fetched instead.
            if(Lineas_linea.size()==0){
                if(op==1){
                    MainMenu.findItem(R.id.action_toolbar_ma_lineas).setVisible(false);
                    funciones.showHideViewEfect(ctx, fragment, false);
                    funciones.showHideViewEfect(ctx, MainSesion_relative, true);
                    MainSesion_text.setText("Usted no Posee Lineas");

                    SharedPreferences CONDUCTORES = getSharedPreferences("ConductoresElecon", MODE_PRIVATE);
                    SharedPreferences.Editor CEE = CONDUCTORES.edit();
                    CEE.putBoolean("SesionMain", false);
                    CEE.apply();

                }else{
                    getLineas Atask = new getLineas(rut,linea,0);
                    Atask.execute();
                }
            }else{
                if(linea.equals("")){
                    // Only one line dialog at a time: Continuar nulls dialogLineas, which lets a
                    // later call build another.
                    if(dialogLineas==null){
                        AlertDialog.Builder builder;
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        } else {
                            builder = new AlertDialog.Builder(this);
                        }
                        builder.setTitle("Seleccione Linea");
                        builder.setCancelable(false);
                        // The first line is preselected because no line is stored yet.
                        builder.setSingleChoiceItems(Lineas_nombre.toArray(new CharSequence[Lineas_nombre.size()]), 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ListView lw = ((AlertDialog)dialog).getListView();
                                if(Lineas_linea.size()>0){
                                    ED_TD.putString("LINEA", Lineas_linea.get(lw.getCheckedItemPosition()));
                                    ED_TD.apply();
                                }
                                dialog.dismiss();
                                dialogLineas=null;

                                // The lines item becomes visible once a line is chosen.
                                MainMenu.findItem(R.id.action_toolbar_ma_lineas).setVisible(true);

                                // When SU is set, RUT is read with the super-user value as
                                // default. Still equal to it means no TS was chosen yet, so the TS
                                // list is fetched. Any other RUT was stored by an earlier TS pick,
                                // so fragment 0 opens directly.
                                if(SU){

                                    SharedPreferences SH_TD = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
                                    String RUT = SH_TD.getString("RUT", getString(R.string.super_usuario_rut));
                                    if(RUT.equals(getString(R.string.super_usuario_rut))){
                                        alertDialogTs();
                                    }else{
                                        funciones.showHideViewEfect(ctx, fragment, true);
                                        funciones.showHideViewEfect(ctx, MainSesion_relative, false);
                                        setFragment(0,null);
                                    }
                                }else{
                                    funciones.showHideViewEfect(ctx, fragment, true);
                                    funciones.showHideViewEfect(ctx, MainSesion_relative, false);
                                    setFragment(0,null);
                                }
                            }
                        });
                        dialogLineas = builder.create();
                        dialogLineas.show();
                        try {
                            Resources res = dialogLineas.getContext().getResources();
                            int titleId = res.getIdentifier("alertTitle", "id", "android");
                            TextView tv_txt = (TextView) dialogLineas.getWindow().getDecorView().findViewById(titleId);
                            funciones.setTextColor(ctx,tv_txt,R.color.colorAccent);
                            int dividerId = res.getIdentifier("titleDivider", "id", "android");
                            View divider = dialogLineas.getWindow().getDecorView().findViewById(dividerId);
                            funciones.setViewBackgroundColor(ctx,divider,R.color.colorAccent);
                        }catch (Exception e){e.printStackTrace();}
                    }
                }else{
                    // With a stored line, op 0 starts a background check with op 1, which keeps
                    // the line only if the server still returns it unchanged. This call doesn't
                    // wait for that check.
                    if(op==0) {
                        getLineas Atask = new getLineas(rut,linea,1);
                        Atask.execute();
                    }
                    // The first screen opens here only once, using FROM to choose between messages
                    // and fragment 0.
                    if(!MainCreado){
                        MainCreado=true;
                        if(FROM.equals("MENSAJE")){
                            setFragment(4, null);
                            FROM="";
                        }else{
                            setFragment(0,null);
                        }
                    }
                }
            }
        } else {
            // Offline, sin_internet 2 makes the connectivity receiver rerun inicio_dos, which
            // calls this method again.
            sin_internet = 2;
            SnackBarShow();
        }
    }
    /**
     * Posts a CHK request with rut and token to serverUrl and expects JSON with OK, LINEAS (a JSON
     * array in text) and NOM. mOp 0 means the local table was empty; mOp 1 means a stored line is
     * being checked. onPostExecute runs on the main thread and may call selectLinea(1).
     */
    public class getLineas extends AsyncTask<Void, Integer, String> {
        private final String mRut , mLinea ;
        private final int mOp ;
        getLineas(String rut,String linea,int op) {
            mRut = rut;
            mLinea = linea;
            mOp = op;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            SharedPreferences SH_TD = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
            final String token = SH_TD.getString("TOKEN","");

            Map<String, String> urlParameters = new HashMap<>();
            urlParameters.put("tipo", "CHK");
            urlParameters.put("rut",mRut);
            urlParameters.put("token",token);
            Log.i("MENSAJE", "CHK : "+urlParameters.keySet());

            try{
                result = HTTP.post(serverUrl, urlParameters);
                Log.i("getLineas",result);
            }catch (IOException e){}
            return result;
        }

        @Override
        protected void onPostExecute(final String res) {

            if(res!=null){
                try {
                    Log.i("XXX",res);
                    JSONObject obj = new JSONObject(res.trim());
                    // A missing OK, LINEAS or NOM key throws a JSONException, which drops the
                    // whole response into the log.
                    Boolean ok = obj.getBoolean("OK");
                    String lineas = obj.getString("LINEAS");
                    String nombre = obj.getString("NOM");

                    SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor CEE = CE.edit();
                    Boolean su = CE.getBoolean("SU",false);

                    // NOM is updated only when SU is false, so the "(SU) name" stored by a TS pick
                    // is not overwritten.
                    if(!su){
                        CEE.putString("NOM", nombre);
                        CEE.apply();
                    }


                    if(ok){
                        Log.i("XXX",lineas);
                        Boolean sin_linea_cargada = true;
                        Boolean visible_maqadelatras_cargado = true;
                        Boolean visible_maqadelatras_actual = visible_maqadelatras_cargado;

                        // The stored line's visible_maqadelatras is read before the table is
                        // cleared, so it can be compared with the server's value. It stays true
                        // when the row is missing.
                        if(!mLinea.equals("")){
                            BD.abrir("Leer");
                            String query = "select visible_maqadelatras from "+"lineas"+" where linea='"+sqlEscape(mLinea)+"';";
                            Cursor cursor = BD.Bd_query("SELECT", query);
                            if (cursor.moveToFirst()){
                                do{
                                    visible_maqadelatras_actual = Boolean.parseBoolean(cursor.getString(0));
                                }while(cursor.moveToNext());
                            }
                            cursor.close();
                            BD.close();
                        }

                        // The table is rebuilt: one DELETE, then one INSERT per array element,
                        // with every value passed through sqlEscape. An element missing a key is
                        // skipped by the inner catch, and the rest are still inserted.
                        BD = new Bd(ctx);
                        BD.abrir("Escribir");
                        BD.Bd_query("TRANSACCION", "DELETE FROM "+"lineas");

                        JSONArray JSON_LINEAS = new JSONArray(lineas.trim());
                        for(int i=0; i<JSON_LINEAS.length();i++){
                            try {
                                JSONObject JSON_LINEA = JSON_LINEAS.getJSONObject(i);
                                String linea = JSON_LINEA.getString("linea");
                                String estado_cliente = JSON_LINEA.getString("estado_cliente");
                                String nombre_linea = JSON_LINEA.getString("nombre_linea");
                                String servidor_linea = JSON_LINEA.getString("servidor_linea").trim();
                                String basedato_linea = JSON_LINEA.getString("basedato_linea").trim();
                                String estado_linea = JSON_LINEA.getString("estado_linea");
                                String visible_conductores = JSON_LINEA.getString("visible_conductores");
                                String visible_maqadelatras = JSON_LINEA.getString("visible_maqadelatras");
                                String visible_conductores_salidas = JSON_LINEA.getString("visible_conductores_salidas");
                                String ssl_linea = JSON_LINEA.getString("ssl_linea");
                                BD.Bd_query("TRANSACCION","INSERT INTO  "+"lineas"+" (linea,estado_cliente,nombre_linea,servidor_linea,basedato_linea,estado_linea,visible_conductores,visible_maqadelatras,visible_conductores_salidas,ssl_linea)  VALUES ('" + sqlEscape(linea) +"','"+sqlEscape(estado_cliente) +"','"+sqlEscape(nombre_linea)+"','"+sqlEscape(servidor_linea)+"','"+sqlEscape(basedato_linea)+"','"+sqlEscape(estado_linea)+"','"+sqlEscape(visible_conductores)+"','"+sqlEscape(visible_maqadelatras)+"','"+sqlEscape(visible_conductores_salidas)+"','"+sqlEscape(ssl_linea)+"') ");

                                // Only under op 1 can the stored line be confirmed. Under op 0,
                                // sin_linea_cargada stays true, so LINEA is always cleared and the
                                // user picks again.
                                if(mOp==1){
                                    if(linea.equals(mLinea)){
                                        sin_linea_cargada = false;
                                    }
                                }

                                // A changed flag also forces a new pick. Example: the row stored
                                // "true" and the server sends "false", so
                                // visible_maqadelatras_cargado becomes false.
                                if(linea.equals(mLinea)){
                                    if(visible_maqadelatras_actual!=Boolean.parseBoolean(visible_maqadelatras)){
                                        visible_maqadelatras_cargado=false;
                                    }
                                }

                            }catch (JSONException e){e.printStackTrace();}
                        }
                        BD.close();

                        // LINEA is cleared and selectLinea(1) runs. With lines present this shows
                        // the line dialog; with none it shows the no-lines message.
                        if(sin_linea_cargada||(!visible_maqadelatras_cargado)){
                            CEE.putString("LINEA", "");
                            CEE.apply();
                            selectLinea(1);
                        }
                    }else{

                    }
                }catch (JSONException e){Log.e("LINEAS", e.getMessage());}
            }else if(mOp==0){
                // With no lines stored yet, a failed request is handled as no connection: the
                // snackbar shows, and the connection's return runs inicio_dos() again.
                sin_internet = 2;
                SnackBarShow();
            }
        }
        @Override
        protected void onCancelled() {}
    }

    /**
     * Each field is non-null while its dialog is showing and is nulled by Continuar, which
     * prevents stacked duplicates. Both dialogs are not cancelable, so Continuar is the only way
     * out.
     */
    private AlertDialog dialogTs ;
    private AlertDialog dialogLineas ;
    /**
     * Starts getTs for the stored LINEA. The dialog appears only when the request succeeds.
     */
    public void alertDialogTs(){
        SharedPreferences SH_TD = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        final SharedPreferences.Editor ED_TD = SH_TD.edit();
        String linea = SH_TD.getString("LINEA", "");
        getTs Atask = new getTs(linea);
        Atask.execute();
    }

    /**
     * Looks up the chosen line's server and database name in the local table, then posts a TSS
     * request with the database name and token to that line's host. onPostExecute builds the TS
     * dialog from the TSS array.
     */
    public class getTs extends AsyncTask<Void, Integer, String> {
        private final String mLinea;

        getTs(String linea) {
            mLinea = linea;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            // Its own Bd: the main thread opens and closes the BD field meanwhile.
            Bd BD = new Bd(ctx);

            SharedPreferences SH_TD = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
            final String token = SH_TD.getString("TOKEN","");

            String servidor_linea = "";
            String basedato_linea = "";
            BD.abrir("Leer");
            // With several matching rows, the last one wins. With none, both strings stay empty.
            String query = "select servidor_linea,basedato_linea from "+"lineas"+" where linea='"+sqlEscape(mLinea)+"';";
            Cursor cursor = BD.Bd_query("SELECT", query);
            if (cursor.moveToFirst()){
                do{
                    servidor_linea=cursor.getString(0);
                    basedato_linea=cursor.getString(1);
                }while(cursor.moveToNext());
            }
            cursor.close();
            BD.close();

            Map<String, String> urlParameters = new HashMap<>();
            urlParameters.put("tipo", "TSS");
            urlParameters.put("basedato_linea",basedato_linea);
            urlParameters.put("token",token);
            Log.i("MENSAJE", "TSS : "+urlParameters.keySet());

            String localServerUrl = "https://"+servidor_linea+serverUrlLocal;
            try{
                result = HTTP.post(localServerUrl, urlParameters);
                Log.d("SERVIDOR",""+servidor_linea);
                Log.i("TSS TIPO" , result);
            }catch (IOException e){}
            return result;
        }

        @Override
        protected void onPostExecute(final String res) {
            if(res!=null){
                try {
                    JSONObject obj = new JSONObject(res.trim());
                    Boolean ok = obj.getBoolean("OK");
                    String tss = obj.getString("TSS");
                    SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
                    // CTS holds the last chosen TS; "0" is used when none is stored.
                    String cts = CE.getString("CTS", "0");

                    if(ok){
                        // The four lists are appended together for each element, so one dialog
                        // position indexes all of them.
                        ArrayList<String> TS_CTS = new ArrayList<String>();
                        ArrayList<String> TS_CRUT = new ArrayList<String>();
                        ArrayList<String> TS_NOM = new ArrayList<String>();
                        ArrayList<String> TS_LABELS = new ArrayList<String>();
                        int posicion = 0;
                        JSONArray JSON_TSS = new JSONArray(tss.trim());
                        for(int i=0; i<JSON_TSS.length();i++){
                            try {
                                JSONObject JSON_TS = JSON_TSS.getJSONObject(i);
                                String CA_TARJETASALIDA = JSON_TS.getString("CA_TARJETASALIDA");
                                String HORA = JSON_TS.getString("HORA");
                                String MAQUINA = JSON_TS.getString("MAQUINA");
                                String CVARIANTE = JSON_TS.getString("CVARIANTE");
                                String CRUT = JSON_TS.getString("CRUT");
                                String CONDUCTOR = JSON_TS.getString("CONDUCTOR");
                                String CONDUCTORN = JSON_TS.getString("CONDUCTORN");
                                // Preselects the entry whose CA_TARJETASALIDA equals the stored
                                // CTS, else the first. Each label reads HORA | M:MAQUINA |
                                // V:CVARIANTE | CONDUCTOR.
                                if(cts.equals(CA_TARJETASALIDA)){
                                    posicion = i;
                                }
                                TS_CTS.add(CA_TARJETASALIDA);
                                TS_CRUT.add(CRUT);
                                TS_NOM.add(CONDUCTORN);
                                TS_LABELS.add(HORA +" | M:"+MAQUINA +" | V:"+CVARIANTE +" | "+CONDUCTOR);
                            }catch (JSONException e){e.printStackTrace();}
                        }

                        // A response that arrives while a TS dialog is open is dropped.
                        if(dialogTs==null){
                            AlertDialog.Builder builder;
                            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
                            } else {
                                builder = new AlertDialog.Builder(ctx);
                            }
                            builder.setTitle("Seleccione TS");
                            builder.setCancelable(false);
                            builder.setSingleChoiceItems(TS_LABELS.toArray(new CharSequence[TS_LABELS.size()]), posicion, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which){
                            }});

                            builder.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ListView lw = ((AlertDialog)dialog).getListView();
                                    SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
                                    final SharedPreferences.Editor CEE = CE.edit();
                                    // The chosen driver's name is stored with a "(SU) " prefix,
                                    // and its CRUT and CTS are stored too. A RUT different from
                                    // the super-user one later makes the line dialog skip the TS
                                    // step.
                                    if(TS_NOM.size()>0){
                                        TextView NAV_Nombre = (TextView) navigationView.findViewById(R.id.NAV_Nombre);
                                        NAV_Nombre.setText("(SU) "+TS_NOM.get(lw.getCheckedItemPosition()));
                                        CEE.putString("NOM", "(SU) "+TS_NOM.get(lw.getCheckedItemPosition()));
                                        CEE.putString("RUT", TS_CRUT.get(lw.getCheckedItemPosition()));
                                        CEE.putString("CTS", TS_CTS.get(lw.getCheckedItemPosition()));
                                        CEE.apply();
                                    }
                                    dialog.dismiss();
                                    dialogTs=null;

                                    funciones.showHideViewEfect(ctx, fragment, true);
                                    funciones.showHideViewEfect(ctx, MainSesion_relative, false);
                                    // Rebuilds the current screen so it loads data for the chosen
                                    // TS.
                                    setFragment(currentFragment,null);

                                }
                            });
                            dialogTs = builder.create();
                            dialogTs.show();

                            try {
                                Resources resources = dialogTs.getContext().getResources();
                                int titleId = resources.getIdentifier("alertTitle", "id", "android");
                                TextView tv_txt = (TextView) dialogTs.getWindow().getDecorView().findViewById(titleId);
                                funciones.setTextColor(ctx,tv_txt,R.color.colorAccent);
                                int dividerId = resources.getIdentifier("titleDivider", "id", "android");
                                View divider = dialogTs.getWindow().getDecorView().findViewById(dividerId);
                                funciones.setViewBackgroundColor(ctx,divider,R.color.colorAccent);
                            }catch (Exception e){e.printStackTrace();}
                        }
                    }else{

                    }
                }catch (JSONException e){}
            }
        }


        @Override
        protected void onCancelled() {}
    }

    /**
     * Works only when online; offline it does nothing. It starts the unregister request, removes
     * the session keys at once and finishes. RUT, IMEI and FCM_ID are kept, so UnRegistra can
     * still read them.
     */
    public void clearSessonFinish(){
        if (internet()) {
            UnRegistra salir = new UnRegistra();
            salir.execute();
            SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
            // Each key is removed in its own edit and applied separately.
            CE.edit().remove("SESION").apply();
            CE.edit().remove("LINEA").apply();
            CE.edit().remove("NOM").apply();
            CE.edit().remove("SU").apply();
            CE.edit().remove("TOKEN").apply();
            CE.edit().remove("VSMEN").apply();
            finish();
            Toast.makeText(this, "Saliendo", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A grant needs no action here because the next onResume continues startup. A denial of
        // code 1, the request made in onResume, only shows a snackbar.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Snackbar.make(MainLayout, "Es Necesario para continuar", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                break;
            }case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(ctx,"Es Necesario para continuar",Toast.LENGTH_SHORT).show();
                }
                break;
            }case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(ctx,"Es Necesario para continuar",Toast.LENGTH_SHORT).show();
                }
                break;
            }default:break;
        }
        return;
    }

    private boolean internet(){
        if (new ConnectionDetector(getApplicationContext()).isConnectingToInternet()){
            return true;
        }else{
            return false;
        }
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal.
    private static String sqlEscape(String value){
        // Example: a'b becomes a''b. A null value passes through, and string concatenation then
        // writes the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns true only when Play services are available. A user-resolvable error shows the fix
     * dialog; any other error finishes the activity. inicio_Fcm fetches a token only on true.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Posts UNR with the stored rut, ANDROID_ID and FCM token. It usually completes after
     * clearSessonFinish has already called finish. An OK response removes SESION and LINEA again
     * and calls finish again.
     */
    public class UnRegistra extends AsyncTask<String, String, String> {
        @Override protected void onPreExecute() { }
        @Override protected String doInBackground(String... aurl) {
            String result = null;
            if (internet()){
                Map<String, String> data = new HashMap<String, String>();
                SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
                // The literal default is used only when no RUT is stored.
                String rut = CE.getString("RUT", "12345678-9");
                String ANDROID_ID = CE.getString("IMEI", "0");
                String FCM_ID = CE.getString("FCM_ID", "");

                data.put("tipo", "UNR");
                data.put("rut", rut);
                data.put("imei", ANDROID_ID);
                data.put("REG_id", FCM_ID);

                Log.i("MENSAJE", "UNR : "+data.keySet());
                try{
                    result = HTTP.post(serverUrl, data);
                    Log.d("MENSAJE", "UNR TIPO" + result.trim());
                }catch (IOException e){}
            }
            return result;
        }

        @Override protected void onProgressUpdate(String... values) { }

        @Override
        protected void onPostExecute(final String res) {
            super.onPostExecute(res);
            if(res!=null){
                try {
                    JSONObject obj = new JSONObject(res.trim());
                    Boolean ok = obj.getBoolean("OK");
                    if(ok){
                        SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
                        CE.edit().remove("SESION").apply();
                        CE.edit().remove("LINEA").apply();
                        finishh();
                    }
                } catch (JSONException e) {e.printStackTrace();}
            }
        }

        private void finishh() {
            finish();//salir completamente
        }

        @Override protected void onCancelled() {}

    }


    /**
     * Registers the installed app version with the server, sending token, rut, imei, FCM_ID,
     * versionName and the SU flag. The reply either triggers the update dialog or, for a rejected
     * token, a logout. The op passed in is stored in mOp.
     */
    public class regVersiones extends AsyncTask<Void, String, String> {
        private int mOp;
        public regVersiones(int op){
            mOp = op;
        }

        @Override
        protected String doInBackground(Void... args) {
            String result = null;
            Map<String, String> data = new HashMap<String, String>();

            SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
            String TOKEN = CE.getString("TOKEN","");
            String RUT = CE.getString("RUT","");
            String IMEI = CE.getString("IMEI","0");
            String FCM_ID = CE.getString("FCM_ID","");
            Boolean SU = CE.getBoolean("SU",false);

            int versionCode = android.os.Build.VERSION.SDK_INT;
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            SharedPreferences td = getSharedPreferences("ConductoresElecon", MODE_PRIVATE);
            SharedPreferences.Editor ed = td.edit();
            // Stores the text form of the PackageInfo object under "VS".
            ed.putString("VS",String.valueOf(pInfo));
            ed.apply();


            data.put("tipo", "REG_VERSIONES");
            data.put("token", TOKEN);
            data.put("rut", RUT);
            data.put("imei",IMEI);
            data.put("FCM_ID",FCM_ID);
            data.put("vapk", pInfo.versionName);
            data.put("from", "elecon");
            data.put("su",""+SU);

            Log.d("MENSAJE", "REGISTRO DE VERSIONES"+data.keySet());

            try{
                result = HTTP.post(serverUrl, data);
                Log.i("VERSIONES",result);
            }catch (IOException e){}

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final String res) {
            if(res==null){

            }else{
                try
                {
                    JSONObject obj = new JSONObject(res.trim());
                    Boolean ok = obj.getBoolean("OK");
                    Boolean token_bad = obj.getBoolean("TOKEN_BAD");
                    String version = obj.getString("VERSION");

                    // Versions are compared as exact strings, so any difference, higher or lower,
                    // opens the update dialog.
                    if(ok){
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version_local = pInfo.versionName;
                        Log.d("MENSAJE"," VERSION "+version+"-----"+version_local);
                        if(version.equals(version_local)){
                            Log.d("MENSAJE"," SON IGUALES");
                        }else{
                            pop_nueva_version();
                            Log.d("MENSAJE"," NO SON IGUALES");
                        }
                    }else{
                        // OK false with TOKEN_BAD true logs out through clearSessonFinish. A
                        // missing key throws a JSONException, which is swallowed.
                        if(token_bad){
                            clearSessonFinish();
                        }else{

                        }
                    }
                } catch (JSONException e) {
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The indefinite snackbar is built once and reused. The callback is replaced on each call, so
     * only one is active. Showing and dismissing broadcast the snackbar height with INTERNET_NOT
     * or INTERNET_IS to the "CondunctoresElecon.FragTD" action, so a receiver there can react.
     */
    private void SnackBarShow(){
        if(MainSnackbar==null){
            MainSnackbar = Snackbar
                    .make(MainLayout, R.string.error_not_internet, Snackbar.LENGTH_INDEFINITE);
            View sbView = MainSnackbar.getView();
            new Functions().setViewBackgroundColor(this,sbView,R.color.colorStatusBad);
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);

        }
        MainSnackbar.setCallback(new Snackbar.Callback() {

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                String h = ""+MainSnackbar.getView().getHeight();
                BroFrame(ctx,"CondunctoresElecon.FragTD",h,"INTERNET_NOT");
            }

            @Override
            public void onDismissed(Snackbar snackbar,int event) {
                super.onDismissed(snackbar,event);
                String h = ""+MainSnackbar.getView().getHeight();
                BroFrame(ctx,"CondunctoresElecon.FragTD",h,"INTERNET_IS");
            }

        });
        MainSnackbar.show();
    }

    /**
     * Sends a plain broadcast with TIPO and MSN extras, the same extras BroadcastMain reads.
     */
    static void BroFrame(Context ctx, String accion, String msn, String tipo) {
        final Intent intent = new Intent(accion);
        intent.putExtra("TIPO", tipo);
        intent.putExtra("MSN", msn);
        ctx.sendBroadcast(intent);
    }

    /**
     * Acts on sin_internet when the connection returns. State 1 reruns inicio after 600 ms. State
     * 2 dismisses the snackbar and reruns inicio_dos after 300 ms. State 3 only resets and
     * dismisses. The reset for states 1 and 2 happens inside the delayed task, which skips the
     * rerun if the activity paused meanwhile.
     */
    private final BroadcastReceiver ConnectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Handler handler = new Handler();
            ConnectionDetector CD = new ConnectionDetector(MainActivity.this.ctx);
            boolean ConexionActiva = CD.isConnectingToInternet();

            if(ConexionActiva){
                if(sin_internet==1){
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            sin_internet = 0;
                            if(MainActivo){
                                inicio();
                            }
                        }
                    }, 600);
                }
                if(sin_internet==2){
                    if(MainSnackbar!=null){
                        if(MainSnackbar.isShown()){
                            MainSnackbar.dismiss();
                        }
                    }
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            sin_internet = 0;
                            if(MainActivo){
                                inicio_dos();
                            }
                        }
                    }, 300);
                }
                if(sin_internet==3){
                    sin_internet = 0;
                    if(MainSnackbar!=null){
                        if(MainSnackbar.isShown()){
                            MainSnackbar.dismiss();
                        }
                    }
                }

            }else{
                // A lost connection shows the snackbar only after the splash is gone. Earlier
                // losses are caught by the startup steps' own checks.
                if(onResumido_listo){
                    sin_internet = 3;
                    SnackBarShow();
                }
            }

        }
    };

    /**
     * Handles TITULO (custom toolbar text, only while fragment 0 is shown), FINISH (closes the
     * activity) and CMEN (recounts unread messages).
     */
    private final BroadcastReceiver BroadcastMain = new BroadcastReceiver() {
        public void onReceive(Context contexto, Intent datoRecibido) {
            String mensaje_HM = datoRecibido.getExtras().getString("MSN").trim();
            String tipo = datoRecibido.getExtras().getString("TIPO").trim();

            if(tipo.equals("TITULO")){
                if(currentFragment==0){
                    toolbar.setTitle("");
                    TextView _toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                    _toolbarTitle.setText(mensaje_HM);
                    funciones.showHideViewEfect(ctx, _toolbarTitle,true);
                }
            }

            if(tipo.equals("FINISH")){
                finish();
            }



            if(tipo.equals("CMEN")){
                cantidadMensajes();
            }

        }
    };

    /**
     * Offers the store page for this package. If no app can open the market URI, the
     * ActivityNotFoundException is caught and a toast is shown instead. "Ahora no" only closes the
     * dialog.
     */
    private void pop_nueva_version(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder.setMessage("¿Desea actualizar la versión de la aplicación?")
                .setCancelable(false)
                .setNeutralButton("Actualizar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        final String appPackageName = getPackageName();

                        Intent intentDetails = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        try {
                            startActivity(intentDetails);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Toast.makeText(ctx, " No encuentro Marker Google Play", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Ahora no", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }


    /**
     * Reads the text of the first div[itemprop=softwareVersion] element on the Play Store details
     * page for this package, waiting at most 5000 ms. An IOException leaves newVersion as it was,
     * and that value is returned to inicio_dos.
     */
    public class VersionChecker extends AsyncTask<String, String, String> {

        String newVersion;

        @Override
        protected String doInBackground(String... params) {

            try {
                if (newVersion != null) {
                    newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=es")
                            .timeout(5000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com")
                            .get()
                            .select("div[itemprop=softwareVersion]")
                            .first()
                            .ownText();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return newVersion;
        }
    }
}
