/*
 * Shows one line's departures for today in a list, refreshed from the line's server while the
 * screen is in front. onCreateView stores today's date as "fecha" and the time as "hora" in the
 * "ConductoresElecon" preferences, then binds the adapter to Salidas_array. onResume looks up the
 * chosen line in the local lineas table half a second later and, if its flags allow, starts a
 * cycle that runs getData_Atask: the task posts the request, parses the JSON into the shared
 * lists, and posts a SalidasRunnable that redraws the list and the status overlay. onPause, onStop
 * and onDestroyView all call onSPD, which stops the cycle, cancels the task and unregisters the
 * receivers.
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
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Listas.ListaSalidasDiarias;
import www.elecon.cl.conductoreselecon.R;
import www.elecon.cl.conductoreselecon.Utils.ConnectionDetector;
import www.elecon.cl.conductoreselecon.Utils.Functions;
import www.elecon.cl.conductoreselecon.Utils.HTTP;
import www.elecon.cl.conductoreselecon.Utils.RecycleViewAdapter;
import www.elecon.cl.conductoreselecon.Utils.RecycleViewGenericViewHolder;
import www.elecon.cl.conductoreselecon.Utils.WakeLocker;

/**
 * Fragment for the departures screen; the lists and the flags below belong to the instance, so
 * they outlive a recreated view for as long as the fragment lives.
 */
public class SalidasDiarias extends Fragment {

    /**
     * BroadcastFrag is registered for this action in onResume, and BroFrame sends intents with
     * whatever action it is given.
     */
    public static final String ACTION = "CondunctoresElecon.FragSAL";
    /**
     * Static, so it is shared by every instance of the fragment; each onCreateView replaces it.
     */
    private static View FMMRootView;
    private RecyclerView FSALSalidasExpList;
    private TextClock FTS_HoraActual;
    private LinearLayout FSALHeaderLinear;
    private TextView FSALHeaderFechaText,FSALFooterText;
    private RelativeLayout FSALStatusRelative;
    private ProgressBar FSALStatusProgress;
    private TextView FSALStatusText;
    private DatePickerDialog FSALHeaderFechaDPD;
    /**
     * Taken from the container in onCreateView; the adapter and every Functions call use it.
     */
    public Context ctx = null;
    /**
     * The fetch in flight; each timer tick and the search action assign a new task, and
     * onPostExecute, onCancelled and onSPD set it back to null.
     */
    private getData_Atask GD_Atask = null;
    private TextView relojhms;
    /**
     * Filled from the lineas row in onResume: servidor_linea becomes the host of the request URL
     * and basedato_linea is sent as a parameter.
     */
    private String nombre_linea,servidor_linea,basedato_linea;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ConnectionDetector cd;
    private Bd BD;
    private ProgressBar Progress;
    private Functions funciones;
    private RecycleViewAdapter FSALSalidasExpAdapter;
    /**
     * Gate for SalidasRunnable: true once the fetch cycle is started, false after onSPD, so UI
     * posts still queued after a pause do nothing.
     */
    private Boolean thread_live_TD = false;
    /**
     * True only when the line checks in onResume pass; the search action fetches only then.
     */
    private boolean isOK=false;
    /**
     * Runs the line check and the refresh cycle that onResume starts; onSPD drops both.
     */
    private final Handler handlers = new Handler();
    /**
     * Salidas_Id and Salidas_array grow in step, one entry per departure at the same index; the
     * third list is cleared with them.
     */
    private ArrayList<String> Salidas_Id = new ArrayList<>();
    private ArrayList<ListaSalidasDiarias> Salidas_array = new ArrayList<>();
    private ArrayList< ArrayList<?> > SalidasDetalle_array = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container must be non-null, so this view must be attached to a parent container.
        ctx = container.getContext();
        cd = new ConnectionDetector(ctx);
        FMMRootView = inflater.inflate(R.layout.fragment_salidas_diarias, container, false);
        funciones = new Functions();
        FSALStatusRelative = (RelativeLayout) FMMRootView.findViewById(R.id.FSALStatusRelative);
        FSALStatusProgress = (ProgressBar) FMMRootView.findViewById(R.id.FSALStatusProgress);
        FSALStatusText = (TextView) FMMRootView.findViewById(R.id.FSALStatusText);
        FSALHeaderLinear = (LinearLayout) FMMRootView.findViewById(R.id.FSALHeaderLinear);
        FSALHeaderFechaText = (TextView ) FMMRootView.findViewById(R.id.FSALHeaderFechaText);
        FSALSalidasExpList = (RecyclerView) FMMRootView.findViewById(R.id.FSALSalidasExpList);
        FSALFooterText = (TextView) FMMRootView.findViewById(R.id.FSALFooterText);
        FTS_HoraActual = (TextClock) FMMRootView.findViewById(R.id.FTS_HoraActual);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Salidas");
        // The loading overlay stays up until the check in onResume or a finished fetch replaces
        // it.
        FSALStatusRelative.setVisibility(View.VISIBLE);
        FSALStatusText.setText("Cargando ...");
        FSALStatusText.setVisibility(View.VISIBLE);
        FSALStatusProgress.setVisibility(View.VISIBLE);
        BD = new Bd(ctx);
        // The same preferences file is opened again below and in RHMS; the values written there
        // are read back from this object in doInBackground.
        prefs = this.getContext().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        Calendar c = Calendar.getInstance();
        // Pads to two digits: day 5 gives "05", day 12 stays "12".
        String DA = (c.get(Calendar.DAY_OF_MONTH) + "").length()==1? "0"+c.get(Calendar.DAY_OF_MONTH)+"":""+c.get(Calendar.DAY_OF_MONTH)+"";
        // Calendar.MONTH is zero-based, so it is raised by one before padding: index 2 gives "03".
        String MO = ((c.get(Calendar.MONTH)+1) + "").length()==1? "0"+(c.get(Calendar.MONTH)+1)+"":""+(c.get(Calendar.MONTH)+1)+"";
        String YE = ""+c.get(Calendar.YEAR)+"";
        final String FECHA = DA+"/"+MO+"/"+YE;
        // The picker opens on today; the month goes in zero-based, as the library takes it.
        FSALHeaderFechaDPD = DatePickerDialog.newInstance(new Datelistener(),c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)) ;
        FSALHeaderFechaDPD.setTitle("Fecha");
        // On Lollipop and older the spinner is tinted with colorAccent through a colour filter.
        if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.LOLLIPOP){
            FSALStatusProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        Log.d("MENSAJE","FECHAAAAAAAA"+FECHA);
        // Saved as "fecha", this is the date doInBackground sends, so every fetch asks for the day
        // on which the view was created.
        SharedPreferences.Editor RFECHA = this.getContext().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE).edit();
        RFECHA.putString("fecha", FECHA);
        RFECHA.apply();

        //RELOJ
        RHMS();

        // Clears the lists before the adapter is built, so a recreated view does not show old
        // departures.
        Salidas_Id.clear();
        Salidas_array.clear();
        SalidasDetalle_array.clear();

        // The adapter holds Salidas_array itself, so later fills of that list appear after
        // notifyDataSetChanged.
        adapter_salidas();
        return FMMRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releases the WakeLocker lock if one is held when the screen comes back.
        if(WakeLocker.isHeld()){
            WakeLocker.release();
        }
        // Reset on each resume; only a passing line check sets it again.
        isOK = false;
        Log.i("TD", "onResume");
        // Both receivers are registered on every resume and removed by onSPD.
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter(ACTION));
        getActivity().registerReceiver(ConnectivityChangeReceiverFrag, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        final String LINEA = prefs.getString("LINEA" ,"");
        final Boolean SU =prefs.getBoolean("SU",false);
        // With no line chosen, the overlay shows "Sin Linea" without a spinner and no fetch cycle
        // starts.
        if(LINEA.equals("")){
            FSALStatusText.setText("Sin Linea");
            funciones.showHideViewEfect( ctx , FSALStatusRelative , true );
            funciones.showHideViewEfect( ctx , FSALStatusProgress , false );
        }else {
            // The lookup runs 500 ms later on the main thread; pausing within that window removes
            // it through onSPD before it runs.
            handlers.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that a line with no matching row leaves the name empty and
                    // ends in "Sin Linea".
                    nombre_linea = "";
                    servidor_linea = "";
                    BD.abrir("Leer");
                    // quotes are doubled so the value stays inside the SQL string literal
                    String QUERY = "select nombre_linea,servidor_linea,basedato_linea,estado_cliente,estado_linea,visible_conductores,visible_conductores_salidas from lineas where linea='"+LINEA.replace("'", "''")+"';";
                    Cursor C = BD.Bd_query("SELECT", QUERY);
                    boolean Bestado_cliente = false,Bestado_linea= false,Bvisible_conductores= false,Bvisible_conductores_salidas = false;

                    // If several rows match, the last one wins.
                    if (C.moveToFirst()) {
                        do {
                            nombre_linea = C.getString(0);
                            servidor_linea = C.getString(1);
                            basedato_linea = C.getString(2);
                            // Boolean.parseBoolean gives true only for "true" in any case; any
                            // other text, or null, counts as false.
                            Bestado_cliente = Boolean.parseBoolean(C.getString(3));
                            Bestado_linea = Boolean.parseBoolean(C.getString(4));
                            Bvisible_conductores = Boolean.parseBoolean(C.getString(5));
                            Bvisible_conductores_salidas = Boolean.parseBoolean(C.getString(6));

                            Log.d("MENSAJE", "SERVIDOR LINEA " + servidor_linea);
                            Log.d("MENSAJE", "BD " + basedato_linea);
                            Log.d("MENSAJE", "Bvisible_conductores_salidas " + Bvisible_conductores_salidas);
                        } while (C.moveToNext());
                    }
                    C.close();
                    BD.close();
                    if(nombre_linea.equals("")){
                        FSALStatusText.setText("Sin Linea");
                        funciones.showHideViewEfect( ctx , FSALStatusRelative , true );
                        funciones.showHideViewEfect( ctx , FSALStatusProgress , false );
                    }else {
                        FSALFooterText.setText(nombre_linea);
                        // A disabled line wins over every other flag and stops here without a
                        // fetch.
                        if (!Bestado_linea) {
                            FSALStatusText.setText("La linea '" + nombre_linea + "' esta desactivada");
                            funciones.showHideViewEfect( ctx , FSALStatusRelative , true );
                            funciones.showHideViewEfect( ctx , FSALStatusProgress , false );
                        } else if (Bvisible_conductores && Bvisible_conductores_salidas) {
                            // With SU set, the estado_cliente check is skipped.
                            if (SU) {
                                isOK = true;
                                thread_live_TD = true;
                                Log.d("ACTUALIZANDO---DATOS","NOTIFY....");
                                // The first fetch runs 8 s later, and each run reposts itself 50 s
                                // on, so fetches start about 8.5 s, 58.5 s and 108.5 s after
                                // resume.
                                handlers.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("ACTUALIZANDO.---.DATOS","ACTUALIZANDO....");
                                        GD_Atask = new getData_Atask(1);
                                        GD_Atask.execute();
                                        handlers.postDelayed(this,50000);
                                    }
                                }, 8000);
                            } else {
                                // For a normal user an inactive estado_cliente shows the driver as
                                // disabled and starts no fetch.
                                if (!Bestado_cliente) {
                                    FSALStatusText.setText("Conductor Desactivado en linea '" + nombre_linea + "'");
                                    funciones.showHideViewEfect( ctx , FSALStatusRelative , true );
                                    funciones.showHideViewEfect( ctx , FSALStatusProgress , false );
                                } else {
                                    isOK = true;
                                    thread_live_TD = true;
                                    Log.d("ACTUALIZANDO---DATOS","NOTIFY....");
                                    // Same cycle as the SU branch: 8 s to the first fetch, then
                                    // one every 50 s.
                                    handlers.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("ACTUALIZANDO.---.DATOS","ACTUALIZANDO....");
                                            GD_Atask = new getData_Atask(1);
                                            GD_Atask.execute();
                                            handlers.postDelayed(this,50000);
                                        }
                                    }, 8000);
                                }
                            }
                        } else {
                            // When both flags are false, the second message below overwrites this
                            // one, so only the disabled-tab text shows.
                            if (!Bvisible_conductores) {
                                FSALStatusText.setText("La linea '" + nombre_linea + "' tiene el servicio de Conductores desactivado");
                                funciones.showHideViewEfect( ctx , FSALStatusRelative , true );
                                funciones.showHideViewEfect( ctx , FSALStatusProgress , false );
                            }
                            if (!Bvisible_conductores_salidas) {
                                FSALStatusText.setText("La linea '" + nombre_linea + "' tiene esta pestaña deshabilitada");
                                funciones.showHideViewEfect( ctx , FSALStatusRelative , true );
                                funciones.showHideViewEfect( ctx , FSALStatusProgress , false );
                            }
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Called from onPause, onStop and onDestroyView, so it can run several times in a row; each
     * step copes with that.
     */
    private void onSPD(){
        thread_live_TD = false;
        // A null token removes every pending post on this handler: the delayed line check and the
        // 50 s cycle alike.
        handlers.removeCallbacksAndMessages(null);
        if(GD_Atask != null){
            // A cancelled task skips onPostExecute, so a fetch under way leaves the lists alone.
            GD_Atask.cancel(true);
        }
        GD_Atask = null;
        // After the first call the receivers are no longer registered and unregisterReceiver
        // throws; the catch absorbs this so the repeat calls do not crash.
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



    /**
     * Writes the picked date into the header as dd/MM/yyyy; it does not change the stored "fecha"
     * and starts no fetch.
     */
    private class Datelistener implements DatePickerDialog.OnDateSetListener{
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            final String DA = (dayOfMonth + "").length()==1? "0"+dayOfMonth+"":""+dayOfMonth+"";
            final String MO = ((monthOfYear+1) + "").length()==1? "0"+(monthOfYear+1)+"":""+(monthOfYear+1)+"";
            final String YE = ""+year+"";
            FSALHeaderFechaText.setText(DA+"/"+MO+"/"+YE);
        }
    }


    /**
     * On each connectivity change it runs the connection check but keeps no result, so nothing on
     * screen changes.
     */
    private final BroadcastReceiver ConnectivityChangeReceiverFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler h = new Handler();
            ConnectionDetector c = new ConnectionDetector(ctx);
            c.isConnectingToInternet();
        }
    };

    /**
     * Reads and trims the MSN and TIPO extras; if either is missing, trim throws a
     * NullPointerException.
     */
    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            final String MSN =  extras.getString("MSN").trim();
            final String TIPO = extras.getString("TIPO").trim();
        }
    };

    /**
     * Runs one fetch: onPreExecute shows loading on the main thread, doInBackground posts the
     * request off it, and onPostExecute refills the lists and posts the redraw.
     */
    public class getData_Atask extends AsyncTask<String, String, String> {
        private String tipo,data;
        private int mOp;
        public getData_Atask(String tipo,String data) {
            this.tipo = tipo;
            this.data = data;
        }
        public getData_Atask(int mOp) {
            this.mOp = mOp;
        }

        @Override
        protected void onPreExecute() {
                // onPreExecute runs on the main thread, so these handlers post there: the "0"
                // runnable shows the overlay at once, and 100 ms later the text and spinner are
                // forced visible.
                new Handler().postDelayed(new SalidasRunnable("0", ""), 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FSALStatusText.setVisibility(View.VISIBLE);
                        FSALStatusProgress.setVisibility(View.VISIBLE);
                    }
                }, 100);

        }


        @Override
        protected String doInBackground(String... params) {
            String response = null;
            Map<String,String> requestParams = new HashMap<String,String>();
            // These values are read from the preferences on the background thread.
            String rut = prefs.getString("RUT", "12345678-9");
            String token = prefs.getString("TOKEN", "");
            String fecha = "";
            fecha = prefs.getString("fecha", "");
            String hora = prefs.getString("hora", "");
            String basedato = prefs.getString("mBaseDatos", "");
            String servidor = prefs.getString("mServidor", "");

            // Fixed values: rut and cvariante go empty, and fecha is the date stored in
            // onCreateView.
            requestParams.put("tipo", "FRECUENCIA");
            requestParams.put("rut", "");
            requestParams.put("fecha", fecha);
            requestParams.put("anuladas", "true");
            requestParams.put("cvariante", "");
            // basedato_linea is the field the line lookup in onResume filled, read here from the
            // background thread.
            requestParams.put("basedato_linea", basedato_linea);
            requestParams.put("token", token);


            // The host comes from servidor_linea; this replaces the value read from mServidor
            // above.
            servidor = "https://"+servidor_linea+"/sitio/sistemas/sgdo/peticiones/peticiones_conductoreselecon_token.php";
            try {
                // An IOException gives a null response, which onPostExecute takes as a failed
                // fetch.
                response = HTTP.post(servidor, requestParams);
                Log.i("RESp", "resp: " + response.trim());
            } catch (IOException e) {
                response = null;
                Log.d("RESPUESTA", "FALLO");
            }

            return response;

        }

        @Override
        protected void onProgressUpdate(String... values) {
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, and only if the task was not cancelled.
            super.onPostExecute(result);
            GD_Atask = null;

            Handler h = new Handler();
            // Starts as the success of the HTTP call and turns false when the server answers
            // OK=false or when the JSON fails to parse.
            Boolean ok = result != null;
            JSONObject jsonResponse;

            // On a null result, from an IOException, the lists keep their previous contents, and
            // the "1" post shows the error over them.
            if(result != null){
                try {
                    // A body that is not JSON, or one missing any of these four keys, throws
                    // before the lists are cleared, so the previous departures stay under the
                    // error.
                    jsonResponse = new JSONObject(result.trim());
                    final Boolean B_OK = jsonResponse.getBoolean("OK");
                    String SALIDAS_F = jsonResponse.getString("SALIDAS_F");
                    long TIME = jsonResponse.getLong("TIME");
                    String TOKEN_BAD = jsonResponse.getString("TOKEN_BAD");

                    // From here on, a JSONException in one item leaves just the items before it in
                    // the lists, under the error. When B_OK is false, the lists stay empty under the
                    // error.
                    Salidas_Id.clear();
                    Salidas_array.clear();
                    SalidasDetalle_array.clear();
                    if(B_OK){
                        // SALIDAS_F comes as a string that holds a JSON array, so it is parsed a
                        // second time.
                        JSONArray jsonArraysalidas = new JSONArray(SALIDAS_F);
                        for(int i = 0; i < jsonArraysalidas.length(); i++)
                        {
                            // Each item must carry all thirteen keys; a missing one throws
                            // JSONException for the rest of the list.
                            JSONObject  jsonChildObject = jsonArraysalidas.getJSONObject(i);
                            String CA_TARJETASALIDA = jsonChildObject.getString("CA_TARJETASALIDA");
                            String HORA = jsonChildObject.getString("HORA");
                            String MAQUINA = jsonChildObject.getString("MAQUINA");
                            String CVARIANTE = jsonChildObject.getString("CVARIANTE");
                            String SALIDA = jsonChildObject.getString("SALIDA");
                            String NOMBREVARIANTE = jsonChildObject.getString("NOMBREVARIANTE");
                            String LLEGADA = jsonChildObject.getString("LLEGADA");
                            String RETORNO = jsonChildObject.getString("RETORNO");
                            String AB = jsonChildObject.getString("AB");
                            String COLOR = jsonChildObject.getString("COLOR");
                            String FRECUENCIA = jsonChildObject.getString("FRECUENCIA");
                            String TIEMPO = jsonChildObject.getString("TIEMPO");
                            String IESTADO = jsonChildObject.getString("IESTADO");

                            // Salidas_Id is the list whose size the redraw checks to decide on
                            // "Sin Salidas".
                            Salidas_Id.add(CA_TARJETASALIDA);
                            // The constructor takes SALIDA before MAQUINA and HORA after
                            // NOMBREVARIANTE, which is not the order in which they were read.
                            Salidas_array.add( new ListaSalidasDiarias(CA_TARJETASALIDA,SALIDA,MAQUINA,CVARIANTE,NOMBREVARIANTE,HORA,LLEGADA,RETORNO,AB,COLOR,FRECUENCIA,TIEMPO,IESTADO));
                        }
                    }else{
                        ok = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
            // The UI update goes through SalidasRunnable so it stays gated on thread_live_TD like
            // the loading state. It carries the message of a failed fetch.
            h.postDelayed(new SalidasRunnable("1", ok ? "" : "Error al cargar las salidas"), 0);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task lands here instead of in onPostExecute; onSPD also clears the
            // field.
            GD_Atask = null;
        }

        /**
         * Posted UI update with a kind and a message; it acts only while thread_live_TD is true,
         * so posts from a task that finishes after a pause change nothing.
         */
        private class SalidasRunnable implements Runnable {
            private String tipo,data;
            public SalidasRunnable(String tipo,String data) {
                this.tipo = tipo;
                this.data = data;
            }
            @Override
            public void run(){
                if(thread_live_TD){
                    // "0" shows the loading overlay; "1" redraws the list and then shows either
                    // "Sin Salidas", data (the message of a failed fetch) or nothing.
                    if(tipo.equals("0")){
                        FSALStatusText.setText("Cargando ...");
                        funciones.showHideViewEfect( ctx , FSALStatusRelative , true );
                        funciones.showHideViewEfect( ctx , FSALStatusProgress , true );
                    }
                    if(tipo.equals("1")){
                        // Setting 100 and then indeterminate again leaves the spinner ready for
                        // the next "0".
                        FSALStatusProgress.setProgress(100);
                        FSALStatusProgress.setIndeterminate(true);
                        FSALSalidasExpAdapter.notifyDataSetChanged();
                        // A failed fetch with no items shows its error; a good fetch with 0 items
                        // shows "Sin Salidas"; a good fetch with 3 items hides the overlay.
                        if(Salidas_Id.size()==0 || !data.equals("")){
                            FSALStatusText.setText(data.equals("") ? "Sin Salidas" : data);
                            funciones.showHideViewEfect( ctx , FSALStatusRelative , true );
                            funciones.showHideViewEfect( ctx , FSALStatusProgress , false );
                        }else{
                            FSALStatusText.setText("");
                            funciones.showHideViewEfect( ctx , FSALStatusRelative , false );
                            funciones.showHideViewEfect( ctx , FSALStatusProgress , false );
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds the time as HH:mm:ss with each part padded to two digits, so 9:5:7 becomes
     * "09:05:07", and stores it as "hora" once per view creation.
     */
    public void RHMS(){
        GregorianCalendar gc = new GregorianCalendar( );
        String H = gc.get(Calendar.HOUR_OF_DAY)+"";
        String M = gc.get(Calendar.MINUTE)+"";
        String S = gc.get(Calendar.SECOND)+"";
        final String RHMS = ((H).length()==1? "0"+H:H)+":"+((M).length()==1? "0"+M:M)+":"+((S).length()==1? "0"+S:S);
        Log.d("MENSAJE","RELOJ"+RHMS);
        SharedPreferences.Editor SHMS = this.getContext().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE).edit();
        SHMS.putString("hora", RHMS);
        SHMS.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search action starts a fetch at once, outside the 50 s cycle, only once the line
        // checks have passed; it returns true either way, so the event is consumed.
        if(item.getItemId() == (R.id.action_toolbar_ma_buscar)){
            if(isOK){
                GD_Atask = new getData_Atask(1);
                GD_Atask.execute();
            }
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the adapter over Salidas_array and attaches it with a one-column grid, which lays the
     * rows out as a vertical list.
     */
    private void adapter_salidas(){
        final GridLayoutManager llm =  new GridLayoutManager(ctx, 1);
        FSALSalidasExpAdapter = new RecycleViewAdapter(Salidas_array) {
            @Override
            public RecycleViewGenericViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_salidas_diarias, parent, false);
                return new TsDetalleViewHolderRecycleView(view);
            }

            @Override
            public void onBindViewHolder(RecycleViewGenericViewHolder holder, int position) {
                // Binding is left to the base adapter.
                super.onBindViewHolder(holder, position);
            }

            class TsDetalleViewHolderRecycleView extends RecycleViewGenericViewHolder {
                public View item;
                public TsDetalleViewHolderRecycleView(View view) {
                    super(view);
                    this.item = view;
                }

                @Override
                public void setDataOnView(int position) {
                    // The row's position is kept as the view's tag.
                    this.item.setTag(position);
                    // Reads the row from the field itself, so it sees the current contents after
                    // each refill.
                    final ListaSalidasDiarias sal = Salidas_array.get(position);
                    final TextView maquina = (TextView) this.item.findViewById(R.id.maquina);
                    // Each view is filled only if the inflated layout has that id.
                    if (maquina != null) {
                        maquina.setText(sal.get_Maquina());
                    }

                    final TextView variante = (TextView) this.item.findViewById(R.id.variante);
                    if (variante != null) {
                        // The variant text gets one leading space.
                        variante.setText(" " + sal.get_variante());
                    }

                    final TextView llegada = (TextView) this.item.findViewById(R.id.llegada);
                    if (llegada != null) {
                        // The view with the id llegada shows the value from getFrecuencia.
                        llegada.setText(sal.getFrecuencia());
                    }
                    final TextView salida = (TextView) this.item.findViewById(R.id.salida);
                    if (salida != null) {
                        salida.setText(sal.getSalida());
                    }
                    final LinearLayout layoutsalidasconductores = (LinearLayout) this.item.findViewById(R.id.layoutsalidasconductores);
                    final TextView separacion = (TextView) this.item.findViewById(R.id.separacion);
                    final TextView llegadacopia = (TextView) this.item.findViewById(R.id.llegada);
                    if (separacion != null) {
                        // The separator turns red only for state "0" with tiempo "pasado". Other
                        // rows get the layout's colour back, as the view may come from a red row.
                        if(sal.getEstado().equals("0") && sal.getTiempo().equals("pasado")) {
                            funciones.setViewBackgroundColor(ctx, separacion, R.color.colorStatusBad);
                        } else {
                            funciones.setViewBackgroundColor(ctx, separacion, R.color.coloranuladas);
                        }
                    }
                    if (layoutsalidasconductores != null) {
                        // State "9" gets the coloranuladas background and any other state the
                        // normal one, as the view may come from a row of another state.
                        if(sal.getEstado().equals("9")) {
                            funciones.setViewBackgroundColor(ctx, layoutsalidasconductores, R.color.coloranuladas);
                            Log.d("MENSAJE","ESTADO:  "+sal.getEstado());
                        } else {
                            funciones.setViewBackgroundColor(ctx, layoutsalidasconductores, R.color.colorBackGround);
                            Log.d("MENSAJE","ESTADO:  "+sal.getEstado());
                        }
                    }

                    final TextView color = (TextView) this.item.findViewById(R.id.color);

                    if (color != null) {
                        // The chip is tinted with getColorr, which holds the COLOR field the
                        // server sent.
                        funciones.setViewBackgroundTintColor(ctx, color, sal.getColorr());
                    }
                }
            }
        };
        FSALSalidasExpList.setLayoutManager(llm);
        FSALSalidasExpList.setAdapter(FSALSalidasExpAdapter);
        FSALSalidasExpList.setNestedScrollingEnabled(false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items must exist in the menu the host inflates; findItem returns null otherwise and
        // setVisible throws.
        menu.findItem(R.id.action_toolbar_ma_buscar).setVisible(true);
        menu.findItem(R.id.action_toolbar_ma_tss).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public SalidasDiarias() {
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
     * Sends a broadcast with the given action and the TIPO and MSN extras; with this fragment's
     * ACTION, BroadcastFrag receives it between onResume and onSPD.
     */
    static void BroFrame(final Context ctx,final String ACTION,final String MSN,final String TIPO){
        Intent BroFrame = new Intent(ACTION);
        BroFrame.putExtra("TIPO",TIPO);
        BroFrame.putExtra("MSN",MSN);
        ctx.sendBroadcast(BroFrame);
    }

    /**
     * COLOR is a colour resource id passed to setViewBackgroundColor, as in the other calls to it;
     * the Snackbar text is set to white.
     */
    private void SnackBarShow(View view,final int COLOR,final String msn,final int time){
        Snackbar snackbar = Snackbar.make(view, msn, time);
        final View snackbarView = snackbar.getView();
        Functions func = new Functions();
        func.setViewBackgroundColor(getContext(),snackbarView,COLOR);
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
    /**
     * An empty Title shows no title; the dialog cannot be dismissed by tapping outside it, so only
     * the buttons close it, and only the positive one runs func, after the dialog is dismissed.
     */
    private void AlertShow(String Title,String msn,String OK,String Cancel, final Runnable func){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        if(!Title.equals("")){
            builder.setTitle(Title);
        }
        builder.setMessage(msn)
                .setCancelable(false)
                .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {dialog.cancel(); func.run();}
                })
                .setNegativeButton(Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
