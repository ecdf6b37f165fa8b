/*
 * Shows a list of rows, each with a start, an end and a value, fetched from the server of the line
 * stored under the "LINEA" preference. onCreateView builds the views in the loading state and
 * binds the adapter to Prepagos_array. onResume registers two receivers, reads the line's row from
 * the local lineas table, and starts a GPrepagos thread only when the line passes every check;
 * otherwise it writes a status message. GPrepagos posts back to the main thread, where its
 * PrepagosRunnable copies the fetched rows into the fragment's lists and sets the status views.
 * onSPD runs on pause, stop and view destruction: it clears thread_live_TD so pending runnables do
 * nothing, interrupts and drops the thread, and unregisters the receivers.
 */
package www.elecon.cl.conductoreselecon.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Listas.ListaPrepagos;
import www.elecon.cl.conductoreselecon.R;
import www.elecon.cl.conductoreselecon.Utils.ConnectionDetector;
import www.elecon.cl.conductoreselecon.Utils.Functions;
import www.elecon.cl.conductoreselecon.Utils.HTTP;
import www.elecon.cl.conductoreselecon.Utils.Lista_adaptador;
import www.elecon.cl.conductoreselecon.Utils.WakeLocker;

public class Prepagos  extends Fragment {

    /**
     * Action string that BroadcastFrag is registered for while the fragment is resumed; BroFrame
     * called with this action and the TIPO and MSN extras reaches it.
     */
    public static final String ACTION = "CondunctoresElecon.FragPRE";

    public Context ctx = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private ConnectionDetector cd;
    private Functions funciones;

    /**
     * Read by PrepagosRunnable on the main thread. It is true only between a passing line check in
     * onResume and the next onSPD, so a thread that outlives a pause cannot change the views.
     */
    private Boolean thread_live_TD = false;
    /**
     * These three fields are filled from the lineas row by the delayed check in onResume.
     * onOptionsItemSelected reuses servidor_linea and basedato_linea for a refetch.
     */
    private String nombre_linea="";
    private String servidor_linea="";
    private String basedato_linea="";
    private Bd BD;

    /**
     * Set when a check in onResume lets a fetch start; the search menu item starts a refetch only
     * after that.
     */
    private boolean isOK=false;
    /** Runs the line check that onResume posts; onSPD drops it when the fragment pauses first. */
    private final Handler handler = new Handler();

    /**
     * The current fetch thread, or null. onResume starts one only when this is null, and onSPD
     * clears it so the next resume starts a new one.
     */
    private GPrepagos TPrepagos;

    /**
     * Root of the inflated layout, held in a static field and replaced on each onCreateView.
     */
    private static View FMMRootView;

    private RelativeLayout FPREStatusRelative;
    private ProgressBar FPREStatusProgress;
    private TextView FPREStatusText;
    private ListView FPREPrepagosList;
    private TextView FPREFooterText;

    private Lista_adaptador FPREPrepagosAdapter;
    /**
     * Cleared and refilled in place, never reassigned, because the adapter keeps a reference to
     * Prepagos_array. Prepagos_Id runs parallel to it with one CPREPAGO per row.
     */
    private ArrayList<String> Prepagos_Id = new ArrayList<String>();
    private ArrayList<ListaPrepagos> Prepagos_array = new ArrayList<ListaPrepagos>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The context is taken from the container, so group must be non-null here.
        ctx = group.getContext();
        cd = new ConnectionDetector(ctx);

        FMMRootView = inflater.inflate(R.layout.fragment_prepagos, group, false);

        funciones = new Functions();

        FPREStatusRelative = (RelativeLayout) FMMRootView.findViewById(R.id.FPREStatusRelative);
        FPREStatusProgress = (ProgressBar) FMMRootView.findViewById(R.id.FPREStatusProgress);
        FPREStatusText = (TextView) FMMRootView.findViewById(R.id.FPREStatusText);
        FPREPrepagosList=(ListView) FMMRootView.findViewById(R.id.FPREPrepagosList);
        FPREFooterText=(TextView) FMMRootView.findViewById(R.id.FPREFooterText);

        // Starts in the loading state; the delayed check or a fetch result later replaces the text
        // and the spinner.
        FPREStatusRelative.setVisibility(View.VISIBLE);
        FPREStatusText.setText("Cargando ...");
        FPREStatusText.setVisibility(View.VISIBLE);
        FPREStatusProgress.setVisibility(View.VISIBLE);

        BD = new Bd(ctx);

        prefs = getActivity().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Tints the spinner with the accent colour on API 21 and lower only.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            FPREStatusProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        // Must follow the findViewById calls, because setadapter binds to FPREPrepagosList.
        setadapter();

        return FMMRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releases the wake lock held through WakeLocker, if any, on every resume.
        if (WakeLocker.isHeld()) {
            WakeLocker.release();
        }

        Log.i("TD","onResume");

        // Registered on every resume and unregistered in onSPD, so each receiver is live only
        // while the fragment is resumed.
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter(ACTION));
        getActivity().registerReceiver(ConnectivityChangeReceiverFrag, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // Read once per resume and captured as finals by the delayed runnable.
        final String LINEA = prefs.getString("LINEA", "");
        final Boolean SU = prefs.getBoolean("SU",false);

        // With no line set, no database read happens and no thread starts.
        if (LINEA.equals("")) {

            FPREStatusText.setText("Sin Linea");
            funciones.showHideViewEfect(ctx,FPREStatusRelative, true);
            funciones.showHideViewEfect(ctx,FPREStatusProgress, false);

        }else {
            // The handler was created on the main thread, so the database read and the checks
            // below run there, 500 ms after resume.
            handler.postDelayed(new Runnable() {
                public void run() {
                    nombre_linea = "";
                    servidor_linea = "";
                    basedato_linea = "";
                    Boolean estado_cliente = false;
                    Boolean estado_linea = false;
                    Boolean visible_conductores = false;

                    // Reads the line's row. If several rows match, the loop keeps the last row's
                    // values; with no row, nombre_linea stays empty.
                    BD.abrir("Leer");
                    String select_linea = "select nombre_linea,servidor_linea,basedato_linea,estado_cliente,estado_linea,visible_conductores from lineas where linea='" + LINEA + "';";
                    Cursor dq = BD.Bd_query("SELECT", select_linea);

                    if (dq.moveToFirst()) {
                        do {
                            nombre_linea = dq.getString(0);
                            servidor_linea = dq.getString(1);
                            basedato_linea = dq.getString(2);
                            // parseBoolean gives true only for the text "true" in any letter case;
                            // null or any other text gives false.
                            estado_cliente = Boolean.parseBoolean(dq.getString(3));
                            estado_linea = Boolean.parseBoolean(dq.getString(4));
                            visible_conductores = Boolean.parseBoolean(dq.getString(5));
                        } while (dq.moveToNext());
                    }
                    // The cursor is closed before the database it came from.
                    dq.close();

                    BD.close();

                    // An empty name covers both a missing row and a row whose name is empty.
                    if (nombre_linea.equals("")) {
                        FPREStatusText.setText("Sin Linea");
                        funciones.showHideViewEfect(ctx, FPREStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FPREStatusProgress, false);
                    } else {
                        // The footer shows the line name even when a later check fails.
                        FPREFooterText.setText(nombre_linea);

                        // Checks run in order: the line is active, drivers are visible, then
                        // either SU is set or estado_cliente is true. The first failing check
                        // writes its message and stops the spinner, and only a full pass starts a
                        // fetch. Example: estado_linea true, visible_conductores true, SU false
                        // and estado_cliente false give the "Conductor Desactivado" message.
                        if (estado_linea) {
                            if (visible_conductores) {


                                if (SU) {
                                    thread_live_TD = true;
                                    isOK=true;
                                    // Skips the start when a thread reference is already held.
                                    if (TPrepagos == null) {
                                        TPrepagos = new GPrepagos(servidor_linea,basedato_linea);
                                        TPrepagos.start();
                                    }
                                } else {
                                    if (!estado_cliente) {
                                        FPREStatusText.setText("Conductor Desactivado en linea '" + nombre_linea + "'");
                                        funciones.showHideViewEfect(ctx, FPREStatusRelative, true);
                                        funciones.showHideViewEfect(ctx, FPREStatusProgress, false);
                                    } else {
                                        thread_live_TD = true;
                                        isOK=true;
                                        if (TPrepagos == null) {
                                            TPrepagos = new GPrepagos(servidor_linea,basedato_linea);
                                            TPrepagos.start();
                                        }
                                    }
                                }
                            } else {
                                FPREStatusText.setText("La linea '" + nombre_linea + "' tiene el servicio de Conductores desactivado");
                                funciones.showHideViewEfect(ctx, FPREStatusRelative, true);
                                funciones.showHideViewEfect(ctx, FPREStatusProgress, false);
                            }
                        } else {
                            FPREStatusText.setText("La linea '" + nombre_linea + "' esta desactivada");
                            funciones.showHideViewEfect(ctx, FPREStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FPREStatusProgress, false);
                        }
                    }
                }
            }, 500);

        }
    }

    /**
     * Runs from onPause, onStop and onDestroyView, so it can run several times in one cycle.
     * Setting the flag and the null check give the same result on repeats, and the try absorbs the
     * later unregister calls.
     */
    private void onSPD(){
        thread_live_TD=false;
        handler.removeCallbacksAndMessages(null);
        if (TPrepagos != null) {
            // Results of a fetch that keeps running after this are dropped by PrepagosRunnable,
            // since thread_live_TD is now false.
            TPrepagos.interrupt();
        }
        TPrepagos = null;
        // After the first onSPD the receivers are no longer registered. unregisterReceiver then
        // throws IllegalArgumentException, which the empty catch absorbs.
        try {
            getActivity().unregisterReceiver(BroadcastFrag);
            getActivity().unregisterReceiver(ConnectivityChangeReceiverFrag);
        }catch (Exception e){
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onSPD();
    }

    @Override
    public void onStop() {
        super.onStop();
        onSPD();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onSPD();
    }

    public void setadapter(){
        // The adapter holds Prepagos_array, which PrepagosRunnable "1" refills from each fetch.
        // notifyDataSetChanged alone therefore refreshes the list.
        FPREPrepagosAdapter = new Lista_adaptador(ctx,R.layout.list_prepagos,Prepagos_array) {
            @Override
            public void onEntrada(Object entrada, View view) {

                if (entrada != null) {

                    ListaPrepagos _Prepagos = (ListaPrepagos) entrada;

                    TextView TEDESDE = (TextView) view.findViewById(R.id.FPREDesdeText);
                    if (TEDESDE != null) {
                        TEDESDE.setText(_Prepagos.get_Finicio());
                    }

                    TextView TEHASTA = (TextView) view.findViewById(R.id.FPREHastaText);
                    if (TEHASTA != null) {
                        TEHASTA.setText(_Prepagos.get_Ffin());
                    }

                    TextView TEVALOR = (TextView) view.findViewById(R.id.FPREValorText);
                    if (TEVALOR != null) {
                        TEVALOR.setText(_Prepagos.get_Valor());
                    }

                }
            }

            @Override
            public View getView( final int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };
                FPREPrepagosList.setAdapter(FPREPrepagosAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each tap starts a new GPrepagos with the line values from the last passing check and
        // stores it in TPrepagos. Its results reach the views only while thread_live_TD is true.
        if (item.getItemId() ==  R.id.action_toolbar_ma_buscar) {

            if (isOK){
                TPrepagos = new GPrepagos(servidor_linea, basedato_linea);
                TPrepagos.start();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host's menu must already hold both items, since findItem returns null for a missing
        // one and setVisible would then throw.
        MenuItem mi1 = menu.findItem(R.id.action_toolbar_ma_buscar);
        mi1.setVisible(true);
        // Hide Item
        MenuItem mi2 = menu.findItem(R.id.action_toolbar_ma_tss);
        mi2.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Sends a broadcast carrying the TIPO and MSN extras, the shape that BroadcastFrag reads.
     */
    static void BroFrame(Context context, String ACTION,String msn,String tipo){
        Intent intent = new Intent(ACTION);
        intent.putExtra("TIPO", tipo);
        intent.putExtra("MSN", msn);
        context.sendBroadcast(intent);
    }

    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            // Both extras must be present. If either is missing, getString returns null and
            // trim throws NullPointerException.
            String msn = intent.getExtras().getString("MSN").trim();
            String tipo = intent.getExtras().getString("TIPO").trim();
        }
    };


    private final BroadcastReceiver ConnectivityChangeReceiverFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final android.os.Handler handler = new android.os.Handler();

            ConnectionDetector cd = new ConnectionDetector(ctx);
            Boolean isInternetPresent = cd.isConnectingToInternet();
        }
    };


    /**
     * Builds a snackbar on FRView and passes TDuracion to Snackbar.make as its duration. Functions
     * colours the background by TipodeMensaje, and the message text is set to white.
     */
    private void SnackBarShow(View FRView,int TipodeMensaje,String Mensaje,int TDuracion){
        // Snackbar
        final Snackbar SReMS= Snackbar.make(FRView, Mensaje, TDuracion);

        // Access to the layout
        View sbView = SReMS.getView();
        // Customize the Background Color
        Functions funciones=new Functions();
        funciones.setViewBackgroundColor(getContext(),sbView,TipodeMensaje);
        // Access to the text of the layout
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        // Customize text colour
        textView.setTextColor(Color.WHITE);
        SReMS.show();
    }

    /**
     * Shows a dialog that back or an outside tap cannot close; an empty Titulo leaves it without a
     * title. The positive button closes the dialog and then runs func, while the negative button
     * only closes it.
     */
    private void AlertShow(String Titulo,String Mensaje,String Positivo,String Negativo,final Runnable func){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        if (!Titulo.equals("")) {
            builder.setTitle(Titulo);
        }
        builder.setMessage(Mensaje)
                .setCancelable(false)
                .setPositiveButton(Positivo, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        func.run();
                    }
                })
                .setNegativeButton(Negativo, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each start does one fetch. The Handler field is created on the thread that builds the
     * object, which here is the main thread (the runnable posted in onResume, or
     * onOptionsItemSelected), so its posts run there.
     */
    public class GPrepagos extends Thread  {

        private Handler PrepagosHandler = new Handler();
        private String mServidor,mbasedato_linea;
        private Snackbar PrepagosSnackbar;
        // This fetch's own rows, under the fragment's names. PrepagosRunnable "1" puts them in
        // the adapter's lists on the main thread.
        private ArrayList<String> Prepagos_Id = new ArrayList<String>();
        private ArrayList<ListaPrepagos> Prepagos_array = new ArrayList<ListaPrepagos>();

        public GPrepagos(String Servidor,String basedato_linea){
            this.mServidor=Servidor;
            this.mbasedato_linea=basedato_linea;
        }

        @Override
        public void run() {
            // Uses the outer fragment's cd and prefs from this worker thread.
            Boolean conectado=cd.isConnectingToInternet();

            // When offline, no request is made, and the "1" post below shows the error.
            if (conectado) {

                // Even with a zero delay, the loading state is applied on the main thread, not on
                // this thread.
                PrepagosHandler.postDelayed(new PrepagosRunnable("0",""),0);

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String RUT = prefs.getString("RUT", "12345678-9");
                String TOKEN = prefs.getString("TOKEN", "");
                // The request sends four fields: tipo, rut, token and basedato_linea, with rut and
                // token read from preferences.
                postDataParams.put("tipo", "PREPAGOS");
                postDataParams.put("rut", RUT);
                postDataParams.put("token", TOKEN);
                postDataParams.put("basedato_linea", mbasedato_linea);
                // The token is kept out of the log
                HashMap<String, String> logParams = new HashMap<String, String>(postDataParams);
                logParams.remove("token");
                Log.d("MENSAJE", "RESPONSE" + logParams);
                try {
                    // Posts over HTTPS to a fixed path on the line's server; an IOException from
                    // HTTP.post marks the fetch as failed.
                    String resp = HTTP.post("https://" + mServidor + "/sitio/sistemas/sgdo/peticiones/peticiones_conductoreselecon_token.php", postDataParams);
                    Log.i("RESp", "resp: " + resp.trim());

                    JSONObject json = new JSONObject(resp.trim());
                    // A missing "OK" or "PREPAGOS" key throws JSONException, and the fetch
                    // counts as failed.
                    Boolean OK = json.getBoolean("OK");
                    String json_Prepagos = json.getString("PREPAGOS");

                    Prepagos_Id.clear();
                    Prepagos_array.clear();

                    // When OK is false, the fetch counts as failed.
                    if (OK) {
                        JSONArray TD = new JSONArray(json_Prepagos);
                        // If one row throws, the rows parsed before it stay in the lists. Runnable
                        // "1" still copies them into the adapter and shows the failure message in
                        // the status panel.
                        for (int i = 0; i < TD.length(); i++) {
                            // A row missing any of the four keys throws JSONException, and the
                            // fetch counts as failed.
                            JSONObject object = TD.getJSONObject(i);

                            String CPREPAGO=object.getString("CPREPAGO");
                            String DESDE=object.getString("DESDE");
                            String HASTA=object.getString("HASTA");
                            String VALOR=object.getString("VALOR");

                            Prepagos_Id.add(CPREPAGO);
                            Prepagos_array.add(new ListaPrepagos(CPREPAGO,DESDE,HASTA,VALOR));
                        }
                    }else {
                        conectado=false;
                    }
                } catch (IOException e) {
                    conectado=false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    conectado=false;
                }
            }
            // Always posted, whatever the outcome, with the message of a failed fetch. The 1000 ms
            // delay keeps the loading state visible for at least that long.
            PrepagosHandler.postDelayed(new PrepagosRunnable("1", conectado ? "" : "Error al cargar los prepagos"),1000);
        }

        /**
         * tipo "0" shows the loading state, and "1" refreshes the list and picks the empty or
         * filled state, or shows data, the message of a failed fetch. Both do nothing once
         * thread_live_TD is false.
         */
        private class PrepagosRunnable implements Runnable {

            /**
             * tipo selects the branch; data is empty on success or holds the failure text.
             */
            private String tipo,data;

            public PrepagosRunnable(String tipo,String data) {
                this.tipo=tipo;
                this.data=data;
            }

            @Override
            public void run() {
                if (thread_live_TD) {

                    if(tipo.equals("0")) {
                        if (tipo.equals("0")) {
                            FPREStatusText.setText("Cargando ...");
                            funciones.showHideViewEfect(ctx, FPREStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FPREStatusProgress, true);
                        }
                    }

                    // Within GPrepagos the unqualified list names refer to this fetch's fields, so
                    // these lines copy its rows into the adapter's lists and then notify. Example:
                    // 3 rows with data "" hide the status panel; 0 rows with data "" show "Sin
                    // Prepagos"; any non-empty data shows that text, even when there are rows.
                    if (tipo.equals("1")){
                        Prepagos.this.Prepagos_Id.clear();
                        Prepagos.this.Prepagos_Id.addAll(Prepagos_Id);
                        Prepagos.this.Prepagos_array.clear();
                        Prepagos.this.Prepagos_array.addAll(Prepagos_array);
                        FPREPrepagosAdapter.notifyDataSetChanged();
                        if(Prepagos_Id.size()==0 || !data.equals("")){
                            FPREStatusText.setText(data.equals("") ? "Sin Prepagos" : data);
                            funciones.showHideViewEfect(ctx,FPREStatusRelative, true);
                            funciones.showHideViewEfect(ctx,FPREStatusProgress, false);
                        }else{
                            FPREStatusText.setText("");
                            funciones.showHideViewEfect(ctx,FPREStatusRelative, false);
                            funciones.showHideViewEfect(ctx,FPREStatusProgress, false);
                        }
                    }

                }
            }
        }
    }

}
