/*
 * Shows one driver's departures for a chosen day in an expandable list, where each departure
 * expands into its controls. On resume, a delayed check on the main thread reads the stored line
 * from the local lines table and decides whether fetching is allowed. If it is, a TSalidas thread
 * posts the day, RUT, token and line database to that line's server and parses the JSON into its
 * own lists. SalidasRunnable then copies those lists, on the main thread, into the lists the
 * adapter holds. Picking a date or the search menu item starts a new fetch once the check has
 * passed, and onSPD stops the work on pause, stop or view destruction.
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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Listas.ListaSalidas;
import www.elecon.cl.conductoreselecon.Listas.ListaSalidasControles;
import www.elecon.cl.conductoreselecon.R;
import www.elecon.cl.conductoreselecon.Utils.ConnectionDetector;
import www.elecon.cl.conductoreselecon.Utils.ExpandableListAdapter;
import www.elecon.cl.conductoreselecon.Utils.Functions;
import www.elecon.cl.conductoreselecon.Utils.HTTP;
import www.elecon.cl.conductoreselecon.Utils.WakeLocker;

public class Salidas extends Fragment {
    //Fragment Configurations

    static final public String ACTION = "CondunctoresElecon.FragSAL";
    /**
     * Set from the container in onCreateView and used for every view effect, the database and the
     * connection checks that follow.
     */
    public Context ctx = null;
    /**
     * True from a passing line check until onSPD. SalidasRunnable applies nothing while it is
     * false, so results from a thread still running after a pause are dropped.
     */
    private Boolean thread_live_TD = false;
    /**
     * True only after the delayed line check in onResume passes. The date picker and the search
     * menu item start a fetch only while it holds, and onResume clears it first so neither can
     * fetch before the check runs again.
     */
    private boolean isOK = false;
    /** Runs the line check that onResume posts; onSPD drops it when the fragment pauses first. */
    private final Handler handler = new Handler();
    // Data Control View
    private static View FMMRootView;
    //Declaracion de Objetos
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ConnectionDetector cd;
    private TextView FSALHeaderFechaText, FSALStatusText, FSALFooterText;
    private LinearLayout FSALHeaderLinear;
    private RelativeLayout FSALStatusRelative;
    private ProgressBar FSALStatusProgress;
    private ExpandableListView FSALSalidasExpList;
    private DatePickerDialog FSALHeaderFechaDPD;
    private TSalidas TTSalidas;
    private Functions funciones;
    //BD
    private Bd BD;
    /**
     * Parallel lists: index i of each holds the card id, the departure and the control list of the
     * same departure. TSalidas adds to its three lists together, and SalidasRunnable copies all
     * three at once.
     */
    private ArrayList<String> Salidas_Id = new ArrayList<>();
    private ArrayList<ListaSalidas> Salidas_array = new ArrayList<>();
    private ArrayList<ArrayList<?>> SalidasDetalle_array = new ArrayList<>();
    private ExpandableListAdapter FSALSalidasExpAdapter;
    //Datos Conexion
    private String nombre_linea, servidor_linea, basedato_linea;

    /**
     * Receives broadcasts with ACTION, such as those BroFrame sends, and reads the MSN and TIPO
     * extras. It is registered in onResume and unregistered in onSPD.
     */
    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String MENSAJE = intent.getExtras().getString("MSN").trim();
            String TIPO = intent.getExtras().getString("TIPO").trim();
        }
    };

    /**
     * Registered for the connectivity change broadcast in onResume and removed in onSPD.
     */
    private final BroadcastReceiver ConnectivityChangeReceiverFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler mHandler = new Handler();
            ConnectionDetector cd = new ConnectionDetector(ctx);
            cd.isConnectingToInternet();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Obtenction Context View
        ctx = container.getContext();
        cd = new ConnectionDetector(ctx);

        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself.
        FMMRootView = inflater.inflate(R.layout.fragment_salidas, container, false);
        funciones = new Functions();
        //Inicio de Objetos
        FSALStatusRelative = (RelativeLayout) FMMRootView.findViewById(R.id.FSALStatusRelative);
        FSALStatusProgress = (ProgressBar) FMMRootView.findViewById(R.id.FSALStatusProgress);
        FSALStatusText = (TextView) FMMRootView.findViewById(R.id.FSALStatusText);
        FSALHeaderLinear = (LinearLayout) FMMRootView.findViewById(R.id.FSALHeaderLinear);
        FSALHeaderFechaText = (TextView) FMMRootView.findViewById(R.id.FSALHeaderFechaText);
        FSALSalidasExpList = (ExpandableListView) FMMRootView.findViewById(R.id.FSALSalidasExpList);
        FSALFooterText = (TextView) FMMRootView.findViewById(R.id.FSALFooterText);
        //--------------------------------------------------
        FSALStatusRelative.setVisibility(View.VISIBLE);
        FSALStatusText.setText("Cargando ...");
        FSALStatusText.setVisibility(View.VISIBLE);
        FSALStatusProgress.setVisibility(View.VISIBLE);
        //--------------------------------------------------
        BD = new Bd(ctx);
        // Preferences under ConductoresElecon supply LINEA and SU to the line check, and RUT and
        // TOKEN to each fetch.
        prefs = getActivity().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Today's date goes into the header as dd/mm/yyyy, with each part zero padded when it has
        // one digit: day 7 and month index 2 become "07" and "03". Calendar months start at 0,
        // hence the +1.
        final Calendar myCalendar = Calendar.getInstance();
        //Set Fecha
        String myFormat = ((((""+myCalendar.get(Calendar.DAY_OF_MONTH)).length()==1)?"0":"")+myCalendar.get(Calendar.DAY_OF_MONTH))+"/"+
                (((""+(myCalendar.get(Calendar.MONTH) + 1)).length()==1)?"0":"")+(myCalendar.get(Calendar.MONTH) + 1)+"/"+
                myCalendar.get(Calendar.YEAR);
        // The picker opens on today, and Calendar.MONTH is passed unchanged because the picker
        // also counts months from 0.
        FSALHeaderFechaDPD = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Same padding as the header, so a dayOfMonth of 4 and a monthOfYear of 8 give
                // "04" and "09"; dateFormate depends on this shape.
                String myDia = ((""+dayOfMonth).length()==1)?"0"+dayOfMonth:""+dayOfMonth;
                String myMes = ((""+(monthOfYear + 1)).length()==1)?"0"+(monthOfYear + 1):""+(monthOfYear + 1);
                FSALHeaderFechaText.setText(myDia+"/"+myMes+"/"+year);
                // A new date refetches only when the line check has passed. The previous thread
                // keeps running, but its results are dropped because TTSalidas no longer points to
                // it.
                if(isOK){
                    TTSalidas = new TSalidas(servidor_linea, basedato_linea);
                    TTSalidas.start();
                }
            }}, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        FSALHeaderFechaDPD.setTitle("Fecha");
        // The header text is the only store of the chosen date: each TSalidas reads it and
        // converts it with dateFormate, so it must stay dd/mm/yyyy.
        FSALHeaderFechaText.setText(myFormat);
        FSALHeaderFechaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show is given the activity's platform FragmentManager here, not the fragment's
                // support one.
                FSALHeaderFechaDPD.show(getActivity().getFragmentManager(), "Datepickerdialog");
            }
        });
        //Ponemos el color al progresbar en sdk <= LOLLIPOP
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // On these API levels the indeterminate drawable is tinted by hand to colorAccent with
            // SRC_IN, which keeps the drawable's shape and replaces its color.
            FSALStatusProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
        // The adapter must exist before onResume, since every SalidasRunnable of type "1" calls
        // notifyDataSetChanged on it.
        adapter_exp();
        return FMMRootView;
    }
    //-----------------------------LineaOnlice------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // A wake lock still held is released when this screen is shown again.
        if (WakeLocker.isHeld()) {
            WakeLocker.release();
        }
        isOK = false;
        Log.i("TD", "onResume");
        // Both receivers are registered here and removed in onSPD, so each resume and pause pair
        // keeps registration balanced.
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter( ACTION) );
        getActivity().registerReceiver(ConnectivityChangeReceiverFrag, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        //Salidas Real
        final String LINEA = prefs.getString("LINEA", "");
        // SU lets the fetch start without the driver active check further down.
        final Boolean SU = prefs.getBoolean("SU", false);
        // With no stored line, the status panel shows the message with the spinner hidden, and no
        // check is scheduled.
        if(LINEA.equals("")){
            FSALStatusText.setText("Sin Linea");
            funciones.showHideViewEfect(ctx, FSALStatusRelative, true);
            funciones.showHideViewEfect(ctx, FSALStatusProgress, false);
        }else{
            // The handler was created on the main thread, so this check runs on the UI thread 500
            // ms after resume.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Name and server are reset so that a line missing from the table shows up as
                    // the empty name tested below.
                    nombre_linea = "";
                    servidor_linea = "";
                    Boolean cliente_activo = false, linea_activa = false, linea_servicio = false;
                    // The database is opened for reading and closed right after the cursor, before
                    // any view work.
                    BD.abrir("Leer");
                    String LV = "select nombre_linea,servidor_linea,basedato_linea,estado_cliente,estado_linea,visible_conductores from lineas where linea='"+LINEA+"';";
                    Cursor c = BD.Bd_query("SELECT", LV);
                    // If several rows match, the loop leaves the values of the last one; with
                    // none, the fields keep their reset values.
                    if (c.moveToFirst()) {
                        do {
                            nombre_linea = c.getString(0);
                            servidor_linea = c.getString(1);
                            basedato_linea = c.getString(2);
                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // so any other stored text, such as "1", counts as false.
                            cliente_activo = Boolean.parseBoolean(c.getString(3));
                            linea_activa = Boolean.parseBoolean(c.getString(4));
                            linea_servicio = Boolean.parseBoolean(c.getString(5));
                        } while (c.moveToNext());
                    }
                    c.close();
                    BD.close();
                    // The checks run in this order: line exists, line active, driver service
                    // enabled, then, unless SU, driver active. The first that fails shows its
                    // message and leaves isOK false.
                    if(nombre_linea.equals("")){
                        FSALStatusText.setText("Sin Linea");
                        funciones.showHideViewEfect(ctx, FSALStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FSALStatusProgress, false);
                    }else{
                        FSALFooterText.setText(nombre_linea);
                        if (!linea_activa) {
                            FSALStatusText.setText("La linea '" + nombre_linea + "' esta desactivada");
                            funciones.showHideViewEfect(ctx, FSALStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FSALStatusProgress, false);
                        } else {
                            if (!linea_servicio) {
                                FSALStatusText.setText("La linea '" + nombre_linea + "' tiene el servicio de Conductores desactivado");
                                funciones.showHideViewEfect(ctx, FSALStatusRelative, true);
                                funciones.showHideViewEfect(ctx, FSALStatusProgress, false);
                            } else {
                                // isOK and thread_live_TD are set before the thread starts, so its
                                // first SalidasRunnable is accepted.
                                if (SU) {
                                    isOK = true;
                                    thread_live_TD = true;
                                    // onSPD sets TTSalidas to null, so after each pause this
                                    // starts a fresh fetch; a thread that is already current is
                                    // not replaced.
                                    if (TTSalidas == null) {
                                        TTSalidas = new TSalidas(servidor_linea, basedato_linea);
                                        TTSalidas.start();
                                    }
                                } else {
                                    if (!cliente_activo) {
                                        FSALStatusText.setText("Conductor Desactivado en linea '" + nombre_linea + "'");
                                        funciones.showHideViewEfect(ctx, FSALStatusRelative, true);
                                        funciones.showHideViewEfect(ctx, FSALStatusProgress, false);
                                    } else {
                                        isOK = true;
                                        thread_live_TD = true;
                                        if (TTSalidas == null) {
                                            TTSalidas = new TSalidas(servidor_linea, basedato_linea);
                                            TTSalidas.start();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }, 500);}
    }

    /**
     * Stops all work tied to the visible fragment. It can run up to three times per teardown, from
     * onPause, onStop and onDestroyView, and each step tolerates being repeated.
     */
    private void onSPD(){
        thread_live_TD = false;
        // Removes the pending line check so it cannot start a thread after the pause.
        handler.removeCallbacksAndMessages(null);
        if(TTSalidas != null){
            // Whatever the thread does after interrupt, clearing thread_live_TD above and
            // TTSalidas below makes its posted runnables do nothing.
            TTSalidas.interrupt();
        }
        TTSalidas = null;
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // happens on the second and third call of a teardown; the catch absorbs it.
        try{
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
    public void onDestroyView () {
        super.onDestroyView();
        onSPD();
    }
    //--------------------------------------------------------------------------------------------
    public class TSalidas extends Thread {
        /**
         * Server host and line database are fixed at construction, so a fetch keeps the line it
         * started with. SalidasHandler is created when the thread object is built, which every
         * caller here does on the main thread, so its runnables run there.
         */
        private String mServidor, mBaseDatos;
        //Handler
        private Handler SalidasHandler = new Handler();
        //Snackbar
        private Snackbar SalidasSnackbar;
        // This fetch's own lists, under the fragment's names. SalidasRunnable "1" puts them in the
        // adapter's lists on the main thread.
        private ArrayList<String> Salidas_Id = new ArrayList<>();
        private ArrayList<ListaSalidas> Salidas_array = new ArrayList<>();
        private ArrayList<ArrayList<?>> SalidasDetalle_array = new ArrayList<>();

        public TSalidas(String servidor, String basedato) {
            this.mServidor = servidor;
            this.mBaseDatos = basedato;
        }

        /**
         * Runs off the main thread: it checks connectivity, posts the loading state, fetches and
         * parses, and then always posts the final SalidasRunnable.
         */
        public void run() {
            // This local isOK shadows the fragment's field. It starts as the connection result,
            // turns false on any failure, and chooses the message posted at the end.
            Boolean isOK = cd.isConnectingToInternet();
            if(isOK){
                // A delay of 0 still goes through the main thread's queue, so the loading state
                // appears before the result runnable, which is posted with a one-second delay.
                SalidasHandler.postDelayed(new SalidasRunnable("0", ""),  0);
                //Parametros POST que se envian al Servidor
                Map<String, String> data = new HashMap<String, String>();
                // RUT falls back to a fixed placeholder and TOKEN to empty when they are not
                // stored.
                String RUT = prefs.getString("RUT", "12345678-9");
                String TOKEN = prefs.getString("TOKEN", "");
                data.put("tipo", "SALIDAS");
                data.put("rut", RUT);
                // The header's dd/mm/yyyy text is sent as yyyy-mm-dd through dateFormate.
                data.put("fecha", dateFormate(FSALHeaderFechaText.getText().toString()));
                data.put("basedato_linea", mBaseDatos);
                data.put("token", TOKEN);
                //El token no se escribe en el log
                Map<String, String> logData = new HashMap<String, String>(data);
                logData.remove("token");
                Log.d("MENSAJE", "SALIDAS" + logData);
                try {
                    // The host comes from the line row, and the response body is trimmed before
                    // parsing.
                    String response = HTTP.post("https://"+mServidor+"/sitio/sistemas/sgdo/peticiones/peticiones_conductoreselecon_token.php", data);
                    Log.i("RESp", "SALIDAS TIPO: " + response.trim());
                    JSONObject jsonObj = new JSONObject(response.trim());
                    Boolean OK = jsonObj.getBoolean("OK");
                    // SALIDAS is read before OK is checked, so a response without that key fails
                    // as a JSON error even when OK is false. Its value is itself JSON array text,
                    // parsed below.
                    String mensajeJson = jsonObj.getString("SALIDAS");
                    // These are this fetch's own lists. Offline, on IOException, on malformed JSON
                    // or when OK is false, the fetch counts as failed and its message is shown.
                    Salidas_Id.clear();
                    Salidas_array.clear();
                    SalidasDetalle_array.clear();
                    if(OK){
                        // Each element is one departure, and its DETALLE field is again JSON array
                        // text listing that departure's controls.
                        JSONArray jsonArr = new JSONArray(mensajeJson);
                        for(int a=0;a<jsonArr.length();a++){
                            // jsonObj is reused: every departure field is read before the inner
                            // loop overwrites it with control objects.
                            jsonObj = jsonArr.getJSONObject(a);
                            String CA_TARJETASALIDA = jsonObj.getString("CA_TARJETASALIDA");
                            String HORA = jsonObj.getString("HORA");
                            String MAQUINA = jsonObj.getString("MAQUINA");
                            String CVARIANTE = jsonObj.getString("CVARIANTE");
                            // getInt throws JSONException when a count is missing or not numeric,
                            // which fails the whole fetch.
                            int CCONTROLES = jsonObj.getInt("CCONTROLES");
                            int CCOK = jsonObj.getInt("CCOK");
                            int CCAB = jsonObj.getInt("CCAB");
                            int CCSD = jsonObj.getInt("CCSD");
                            int CCBAD = jsonObj.getInt("CCBAD");
                            String MULTA = jsonObj.getString("MULTA");
                            String MULTAP = jsonObj.getString("MULTAP");
                            String MULTAE = jsonObj.getString("MULTAE");
                            String DETALLE = jsonObj.getString("DETALLE");
                            //Aqui tratamos el detalle de los controles
                            ArrayList<ListaSalidasControles> SalidasControles_Array = new ArrayList<>();
                            JSONArray jsonArrD = new JSONArray(DETALLE);
                            for(int b=0;b<jsonArrD.length();b++){
                                jsonObj = jsonArrD.getJSONObject(b);
                                String VORDEN = jsonObj.getString("VORDEN");
                                String NCONTROL = jsonObj.getString("NCONTROL");
                                String SENTIDO = jsonObj.getString("SENTIDO");
                                String LAT1 = jsonObj.getString("LAT1");
                                String LON1 = jsonObj.getString("LON1");
                                String LAT2 = jsonObj.getString("LAT2");
                                String LON2 = jsonObj.getString("LON2");
                                String HORAPROGRA = jsonObj.getString("HORAPROGRA");
                                String HORAREAL = jsonObj.getString("HORAREAL");
                                String MULTAD = jsonObj.getString("MULTA");
                                String CTIPO = jsonObj.getString("CTIPO");
                                String NTIPO = jsonObj.getString("NTIPO");
                                // Controls keep the order the server sent them in.
                                SalidasControles_Array.add(new ListaSalidasControles(VORDEN, NCONTROL, SENTIDO, LAT1, LON1, LAT2, LON2, HORAPROGRA, HORAREAL, MULTAD, CTIPO, NTIPO));
                            }
                            // The three adds happen together so the lists stay index aligned. A
                            // JSON error in a later element leaves the earlier departures in the
                            // lists, and they are still copied to the adapter along with the error
                            // message.
                            Salidas_Id.add(CA_TARJETASALIDA);
                            Salidas_array.add(new ListaSalidas(CA_TARJETASALIDA, HORA, MAQUINA, CVARIANTE, CCONTROLES, CCOK, CCBAD, CCSD, CCAB, MULTA, MULTAP, MULTAE));
                            SalidasDetalle_array.add(SalidasControles_Array);
                        }
                    }else{
                        isOK = false;
                    }
                } catch (IOException e) {
                    isOK = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    isOK = false;
                }
            }
            // Posted whether or not there was a connection or an error, so the loading state is
            // always replaced. It runs one second later, with the message of a failed fetch.
            SalidasHandler.postDelayed(new SalidasRunnable("1", isOK ? "" : "Error al cargar las salidas"), 1000);
            if(isOK){
            }
        }

        /**
         * Runs on the main thread through SalidasHandler. Tipo "0" shows the loading state, and
         * tipo "1" refreshes the list and shows "Sin Salidas" when it is empty, or data, the
         * message of a failed fetch. A fetch that a newer one replaced shows nothing.
         */
        private class SalidasRunnable implements Runnable {
            private String tipo, data;
            public SalidasRunnable(String ntipo, String ndata) {
                tipo = ntipo;
                data = ndata;
            }

            @Override
            public void run() {
                // Besides a newer fetch, onSPD also silences this thread by clearing
                // thread_live_TD and TTSalidas.
                if(thread_live_TD && TTSalidas == TSalidas.this) {
                    if (tipo.equals("0")) {
                        FSALStatusText.setText("Cargando ...");
                        funciones.showHideViewEfect(ctx, FSALStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FSALStatusProgress, true);
                    }
                    if (tipo.equals("1")) {
                        Salidas.this.Salidas_Id.clear();
                        Salidas.this.Salidas_Id.addAll(Salidas_Id);
                        Salidas.this.Salidas_array.clear();
                        Salidas.this.Salidas_array.addAll(Salidas_array);
                        Salidas.this.SalidasDetalle_array.clear();
                        Salidas.this.SalidasDetalle_array.addAll(SalidasDetalle_array);
                        FSALSalidasExpAdapter.notifyDataSetChanged();
                        // A successful fetch with 0 departures shows "Sin Salidas". A failed fetch
                        // shows its message whatever the list holds. Three departures and no
                        // message hide the status panel.
                        if(Salidas_Id.size()==0 || !data.equals("")){
                            FSALStatusText.setText(data.equals("") ? "Sin Salidas" : data);
                            funciones.showHideViewEfect(ctx, FSALStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FSALStatusProgress, false);
                        }else{
                            FSALStatusText.setText("");
                            funciones.showHideViewEfect(ctx, FSALStatusRelative, false);
                            funciones.showHideViewEfect(ctx, FSALStatusProgress, false);
                        }
                    }
                }
            }
        }
    }
    //Funciones Extras
    //Change Format Date
    private String dateFormate(String mFecha){
        // Splits on "/" and reverses the three parts, so "dd/mm/yyyy" becomes "yyyy-mm-dd". Text
        // with fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] Fecha = mFecha.split("/");//Recibe dia/mes/año.
        return Fecha[2]+"-"+Fecha[1]+"-"+Fecha[0];
    }
    //Adapter de Expanded List View
    private void adapter_exp(){
        // The adapter holds the lists that SalidasRunnable "1" refills from each fetch, so
        // notifyDataSetChanged is enough to show new data.
        FSALSalidasExpAdapter = new ExpandableListAdapter(ctx, Salidas_Id, Salidas_array, SalidasDetalle_array, R.layout.list_salidas, R.layout.list_salidas_controles) {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // The base adapter supplies the list_salidas row, and this override fills it from
                // the entry at the same position in Salidas_array.
                View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                if(Salidas_array.size()>0 && Salidas_array.get(groupPosition)!=null){
                    ListaSalidas mItem = Salidas_array.get(groupPosition);
                    TextView FSALSalidasIconText = (TextView) v.findViewById(R.id.FSALSalidasIconText);
                    if(FSALSalidasIconText!=null){
                        // get_Icon records the arrow last drawn for the departure, so the animated
                        // change plays only when the expanded state differs from it. Otherwise the
                        // arrow is set without the effect, which also repaints recycled rows.
                        if(isExpanded){
                            if(mItem.get_Icon()!=R.drawable.ic_keyboard_arrow_up_black_24dp){
                                funciones.changeIconBackgroundEfect(ctx, FSALSalidasIconText, R.drawable.ic_keyboard_arrow_up_black_24dp);
                                Salidas_array.get(groupPosition).set_Icon(R.drawable.ic_keyboard_arrow_up_black_24dp);
                            }else{
                                funciones.changeIconBackgroundNoEfect(ctx, FSALSalidasIconText, R.drawable.ic_keyboard_arrow_up_black_24dp);
                            }
                        }else{
                            if(mItem.get_Icon()!=R.drawable.ic_keyboard_arrow_down_black_24dp){
                                funciones.changeIconBackgroundEfect(ctx, FSALSalidasIconText, R.drawable.ic_keyboard_arrow_down_black_24dp);
                                Salidas_array.get(groupPosition).set_Icon(R.drawable.ic_keyboard_arrow_down_black_24dp);
                            }else{
                                funciones.changeIconBackgroundNoEfect(ctx, FSALSalidasIconText, R.drawable.ic_keyboard_arrow_down_black_24dp);
                            }
                        }
                        // The accent tint is applied again on every bind.
                        funciones.setViewBackgroundTintColor(ctx, FSALSalidasIconText, R.color.colorAccent);
                    }
                    TextView FSALSalidasHoraText = (TextView) v.findViewById(R.id.FSALSalidasHoraText);
                    if(FSALSalidasHoraText!=null){FSALSalidasHoraText.setText(mItem.get_Hora());}
                    TextView FSALSalidasMaquinaText = (TextView) v.findViewById(R.id.FSALSalidasMaquinaText);
                    if(FSALSalidasMaquinaText!=null){FSALSalidasMaquinaText.setText(mItem.get_Maquina());}
                    TextView FSALSalidasVarianteText = (TextView) v.findViewById(R.id.FSALSalidasVarianteText);
                    if(FSALSalidasVarianteText!=null){FSALSalidasVarianteText.setText(mItem.get_Cvariante());}
                    TextView FSALSalidasCControlesText = (TextView) v.findViewById(R.id.FSALSalidasCControlesText);
                    if(FSALSalidasCControlesText!=null){FSALSalidasCControlesText.setText(""+mItem.get_Ccontroles());}
                    TextView FSALSalidasOkText = (TextView) v.findViewById(R.id.FSALSalidasOkText);
                    if(FSALSalidasOkText!=null){FSALSalidasOkText.setText(""+mItem.get_Ccok());}
                    TextView FSALSalidasBadText = (TextView) v.findViewById(R.id.FSALSalidasBadText);
                    if(FSALSalidasBadText!=null){FSALSalidasBadText.setText(""+mItem.get_Ccbad());}
                    TextView FSALSalidasSDText = (TextView) v.findViewById(R.id.FSALSalidasSDText);
                    if(FSALSalidasSDText!=null){FSALSalidasSDText.setText(""+mItem.get_Ccsd());}
                    TextView FSALSalidasABText = (TextView) v.findViewById(R.id.FSALSalidasABText);
                    if(FSALSalidasABText!=null){FSALSalidasABText.setText(""+mItem.get_Ccab());}
                    TextView FSALSalidasMulta = (TextView) v.findViewById(R.id.FSALSalidasMulta);
                    if(FSALSalidasMulta!=null){FSALSalidasMulta.setText(mItem.get_Multa());}
                    TextView FSALSalidasAbonoText = (TextView) v.findViewById(R.id.FSALSalidasAbonoText);
                    if(FSALSalidasAbonoText!=null){
                        // Multae values -1, 0 and 2 give the Multap text the ok color; any other
                        // value gives it the bad color.
                        if(mItem.get_Multae().equals("-1") || mItem.get_Multae().equals("0") || mItem.get_Multae().equals("2")){
                            funciones.setTextColor(ctx, FSALSalidasAbonoText, R.color.colorStatusOk);
                        }else{
                            funciones.setTextColor(ctx, FSALSalidasAbonoText, R.color.colorStatusBad);
                        }
                        FSALSalidasAbonoText.setText(mItem.get_Multap());
                    }
                }
                return v;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Children come from the control list at the group's index in
                // SalidasDetalle_array.
                View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                if(SalidasDetalle_array.size()>0 && SalidasDetalle_array.get(groupPosition)!=null){
                    // The list is typed with a wildcard, so each entry is cast back to
                    // ListaSalidasControles.
                    ListaSalidasControles mItem = (ListaSalidasControles) (SalidasDetalle_array.get(groupPosition)).get(childPosition);
                    TextView FSALSalidasControlesNombreText = (TextView) v.findViewById(R.id.FSALSalidasControlesNombreText);
                    if(FSALSalidasControlesNombreText!=null){FSALSalidasControlesNombreText.setText(mItem.get_ncontrol());}
                    TextView FSALSalidasControlesHoraText = (TextView) v.findViewById(R.id.FSALSalidasControlesHoraText);
                    if(FSALSalidasControlesHoraText!=null){FSALSalidasControlesHoraText.setText(mItem.get_horaProgra());}
                    TextView FSALSalidasControlesMinText = (TextView) v.findViewById(R.id.FSALSalidasControlesMinText);
                    if(FSALSalidasControlesMinText!=null){
                        FSALSalidasControlesMinText.setText(mItem.get_ntipo());
                        // ctipo values -3, -2, -1 and 1 pick the SD, AB, bad and ok colors; any
                        // other value sets no color.
                        if(mItem.get_ctipo().equals("-3")){funciones.setTextColor(ctx, FSALSalidasControlesMinText, R.color.colorStatusSD);}
                        if(mItem.get_ctipo().equals("-2")){funciones.setTextColor(ctx, FSALSalidasControlesMinText, R.color.colorStatusAB);}
                        if(mItem.get_ctipo().equals("-1")){funciones.setTextColor(ctx, FSALSalidasControlesMinText, R.color.colorStatusBad);}
                        if(mItem.get_ctipo().equals("1")){funciones.setTextColor(ctx, FSALSalidasControlesMinText, R.color.colorStatusOk);}
                    }
                    TextView FSALSalidasControlesMultaText = (TextView) v.findViewById(R.id.FSALSalidasControlesMultaText);
                    if(FSALSalidasControlesMultaText!=null){
                        FSALSalidasControlesMultaText.setText(mItem.get_multa());
                        // A fine of exactly "$0" gets colorStatusM, and any other text gets the
                        // bad color.
                        if(mItem.get_multa().equals("$0")){
                            funciones.setTextColor(ctx, FSALSalidasControlesMultaText, R.color.colorStatusM);
                        }else{
                           funciones.setTextColor(ctx, FSALSalidasControlesMultaText, R.color.colorStatusBad);
                        }
                    }
                }
                return v;
            }
        };
        // The list view gets the wrapper, while notifyDataSetChanged is called on the inner
        // adapter.
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(FSALSalidasExpAdapter);
        FSALSalidasExpList.setAdapter(wrapperAdapter);
        FSALSalidasExpList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition, long id) {
                // Returning false leaves the click unhandled, so the list expands or collapses the
                // group itself.
                return false;
            }
        });
    }
    //AQUI TERMINAMOS EL ADAPTO DEL EXPANDED LIST VIEW
    //----------------------Menu----------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item refetches for the date in the header once the line check has passed. It
        // returns true either way, so the item counts as handled even when nothing starts.
        int id = item.getItemId();
        if(id == R.id.action_toolbar_ma_buscar){
            if(isOK){
                TTSalidas = new TSalidas(servidor_linea, basedato_linea);
                TTSalidas.start();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items come from the host's menu: search is shown and the other is hidden. findItem
        // returns null for an absent id, so both ids must be in that menu.
        menu.findItem(R.id.action_toolbar_ma_buscar).setVisible(true);
        menu.findItem(R.id.action_toolbar_ma_tss).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }
    //----------------------Menu----------------------------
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
    //---------------------Reciver--------------------------
    static void BroFrame(Context context, String act, String msn, String tipo) {
        // The intent carries TIPO and MSN, the extras BroadcastFrag reads, under the action given
        // in act, such as ACTION.
        Intent intent = new Intent(act);
        intent.putExtra("TIPO", tipo);
        intent.putExtra("MSN", msn);
        context.sendBroadcast(intent);
    }
    //--------------------Funciones Extras------------------
    //Snack------
    private void SnackBarShow(View mView, int mColor, String mMensaje, int mDuration){
        // The snackbar background takes mColor through Functions, and snackbar_text, the design
        // library's message view, is set to white.
        Snackbar mSnackbar = Snackbar.make(mView, mMensaje, mDuration);
        View mSnackbarView = mSnackbar.getView();
        Functions mFunctions = new Functions();
        mFunctions.setViewBackgroundColor(getContext(), mSnackbarView, mColor);
        TextView myTextView = (TextView) mSnackbarView.findViewById(R.id.snackbar_text);
        myTextView.setTextColor(Color.WHITE);
        mSnackbar.show();
    }
    //Alerts-------
    private void AlertShow(String tittle, String Mensaje, String mTextPos, String mTextNeg, final Runnable func){
        // The dialog cannot be dismissed by back or by a tap outside it. The positive button
        // closes it and then runs func, which must not be null, and the negative button only
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        // An empty title leaves the dialog without a title.
        if(!tittle.equals("")){builder.setTitle(tittle);}
        builder.setMessage(Mensaje)
                .setCancelable(false)
                .setPositiveButton(mTextPos, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        func.run();
                    }
                })
                .setNegativeButton(mTextNeg, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
