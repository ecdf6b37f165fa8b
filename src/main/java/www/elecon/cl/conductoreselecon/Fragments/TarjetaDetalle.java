/*
 * Shows a list of scheduled controls for the saved line, with a countdown to the current one, and
 * keeps it up to date through two background threads. onResume checks the line in the local lines
 * table and, if the checks pass, starts PrepagoTime. PrepagoTime polls the line's server and posts
 * each result to the main thread, where it starts or resyncs the Reloj clock, refills the row
 * lists and sets the status panel, footer and offline snackbar. Reloj ticks once a second from the
 * server time and posts RelojRunnable, which picks the current row and writes the countdown
 * header. Both threads loop only while thread_live_TD is true and they are still the instance held
 * in TPreTime or Treloj. Most results also go out as broadcasts carrying TIPO and MSN extras.
 */
package www.elecon.cl.conductoreselecon.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Listas.ListaControles;
import www.elecon.cl.conductoreselecon.R;
import www.elecon.cl.conductoreselecon.Utils.ConnectionDetector;
import www.elecon.cl.conductoreselecon.Utils.Functions;
import www.elecon.cl.conductoreselecon.Utils.HTTP;
import www.elecon.cl.conductoreselecon.Utils.Lista_adaptador;
import www.elecon.cl.conductoreselecon.Utils.WakeLocker;

public class TarjetaDetalle extends Fragment {

    /**
     * Same action string onResume registers BroadcastFrag for, so senders can use this constant to
     * reach that receiver.
     */
    public static final String ACTION = "CondunctoresElecon.FragTD";
    /**
     * Taken from the container in onCreateView; helpers, the database, dialogs and broadcasts in
     * this class all use it, so it has to be set before onResume runs.
     */
    public Context ctx      = null;

    //-------- DECLARO VARIABLES -------//
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    private LinearLayout FTDLinear;

    private RelativeLayout FTDStatusRelative;
    private ProgressBar FTDStatusProgress;
    private TextView FTDStatusText;

    private LinearLayout FTDHeaderLinear;
    private TextView FTDHeaderNmarcarText;
    private TextView FTDHeaderHmarcarText;

    private ListView FTDControlesList;
    private Lista_adaptador FTDControlesAdapter;
    private TextView FTDFooterText;

    private ConnectionDetector cd;
    private Functions funciones;
    private String nombre_linea;

    private Bd BD;

    private static View FMMRootView = null;

    /**
     * Run flag for both threads: set to true just before a poller is started in onResume and
     * cleared by onSPD. Main-thread posts check it too, so late messages are dropped.
     */
    private Boolean thread_live_TD = false;
    /**
     * The running clock and poller. Each thread's loop also requires that it is still the object
     * held here, so nulling a field stops that thread even while the flag stays true for a newer
     * one.
     */
    private Reloj  Treloj;
    private PrepagoTime TPreTime;
    /** Runs the line check that onResume posts; onSPD drops it when the fragment pauses first. */
    private final Handler handler = new Handler();

    //-----Oredenamiento de los datos del Fragment -----//
    private ArrayList<String> Controles_Id      = new ArrayList<String>();
    /**
     * Parallel to Controles_Id: index i of one describes the same row as index i of the other, and
     * IDs take the form card_order, for example "A7_3". The adapter is built over this list, and
     * the poller's copies are put into it in place, on the main thread.
     */
    private ArrayList<ListaControles> Controles_array = new ArrayList<ListaControles>();

    /**
     * Index of the row being counted down to, or -1 when none is chosen. RelojRunnable moves it
     * forward, and the poller's handoff sets it back to -1 when the rows are rebuilt.
     */
    private int currentControl = -1;
    /**
     * Read from the local lines table in onResume; when false, onEntrada shows "XX" in the
     * TDControlMinmaText column instead of the server value.
     */
    private Boolean visible_maqadelatras = true;

    /**
     * A no-argument constructor is needed because the framework rebuilds fragments through it.
     */
    public TarjetaDetalle() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The context comes from the container, so this view needs a non-null parent view group.
        ctx = container.getContext();
        cd = new ConnectionDetector(ctx);

        FMMRootView = inflater.inflate(R.layout.fragment_tarjeta_detalle, container,false);

        funciones = new Functions();
        FTDLinear = (LinearLayout) FMMRootView.findViewById(R.id.FTDLinear);

        FTDStatusRelative = (RelativeLayout) FMMRootView.findViewById(R.id.FTDStatusRelative);
        FTDStatusProgress = (ProgressBar) FMMRootView.findViewById(R.id.FTDStatusProgress);
        FTDStatusText = (TextView) FMMRootView.findViewById(R.id.FTDStatusText);

        FTDHeaderLinear = (LinearLayout) FMMRootView.findViewById(R.id.FTDHeaderLinear);
        FTDHeaderNmarcarText = (TextView) FMMRootView.findViewById(R.id.FTDHeaderNmarcarText);
        FTDHeaderHmarcarText = (TextView) FMMRootView.findViewById(R.id.FTDHeaderHmarcarText);

        FTDControlesList = (ListView) FMMRootView.findViewById(R.id.FTDControlesList);
        FTDFooterText = (TextView) FMMRootView.findViewById(R.id.FTDFooterText);

        // The status panel starts visible with a loading text and a spinner; onResume or the
        // poller later replaces the text or hides the panel.
        FTDStatusRelative.setVisibility(View.VISIBLE);
        FTDStatusText.setText("Cargando ...");
        FTDStatusText.setVisibility(View.VISIBLE);
        FTDStatusProgress.setVisibility(View.VISIBLE);

        BD =  new Bd(ctx);


        // Preferences come from the app's private file; onResume and the poller read LINEA, SU,
        // RUT, IMEI, FCM_ID and TOKEN from it.
        prefs = getActivity().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // On API 21 and lower the indeterminate spinner is tinted with the accent color through a
        // color filter.
        if(android.os.Build.VERSION.SDK_INT <=android.os.Build.VERSION_CODES.LOLLIPOP) FTDStatusProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        // The adapter is bound here, so the list has one before any poller post calls
        // notifyDataSetChanged on it.
        setadapter();

        return FMMRootView;
    }

    /**
     * Releases any wake lock and registers both receivers, then checks the saved line. With a line
     * set, it waits 500 ms and checks the local row in this order: missing, line disabled, service
     * disabled. SU users then start the poller at once, disabled clients get a message, and other
     * users start it after another 500 ms. Each failed check puts its own text in the status panel
     * and starts no thread.
     */
    @Override
    public void onResume() {
        super.onResume();

        //----- Apago mantecnimiento de pantalla -----//
        if(WakeLocker.isHeld()){
            WakeLocker.release();
        }

        // Registration happens on every resume and matches the unregister in onSPD, so a
        // pause-resume cycle leaves one registration of each receiver.
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter("CondunctoresElecon.FragTD"));
        getActivity().registerReceiver(ConnectivityChangeReceiverFrag, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // An empty LINEA, including no saved value at all, stops here with "Sin Linea" and starts
        // no thread.
        final String LINEA = prefs.getString("LINEA", "");
        final Boolean SU = prefs.getBoolean("SU", false);

        if(LINEA.equals("")){
            FTDStatusText.setText("Sin Linea");
            funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
            funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
        }else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    // These defaults send a line with no matching row into the "Sin Linea" branch
                    // below.
                    String servidor_linea = "", basedato_linea="";
                    nombre_linea = "";
                    boolean estado_cliente = false, estado_linea = false, visible_detalle=false;
                    BD.abrir("Leer");
                    // Quotes are doubled so the value stays inside the SQL string literal
                    String CONSULTA = "select nombre_linea,servidor_linea,basedato_linea,estado_cliente,estado_linea,visible_conductores,visible_maqadelatras from lineas where linea='"+LINEA.replace("'", "''")+"';";
                    Cursor REG = BD.Bd_query("SELECT", CONSULTA);
                    // If several rows match, the loop keeps the values of the last one. Flag
                    // columns are read as text, and Boolean.parseBoolean is true only for "true"
                    // in any letter case, so "1" or null counts as false.
                    if (REG.moveToFirst()) {

                        do {
                            nombre_linea = REG.getString(0);
                            servidor_linea = REG.getString(1);
                            basedato_linea = REG.getString(2);
                            estado_cliente = Boolean.parseBoolean(REG.getString(3));
                            estado_linea = Boolean.parseBoolean(REG.getString(4));
                            visible_detalle = Boolean.parseBoolean(REG.getString(5));
                            visible_maqadelatras = Boolean.parseBoolean(REG.getString(6));

                        } while (REG.moveToNext());
                    }
                    REG.close();
                    BD.close();
                    if (nombre_linea.equals("")) {
                        FTDStatusText.setText("Sin Linea");
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                    } else if(!estado_linea)  {
                        FTDStatusText.setText("La linea '" + nombre_linea + "' esta desactivada");
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                    }else if(!visible_detalle)  {
                        FTDStatusText.setText("La linea '" + nombre_linea + "' tiene el servicio de Conductores desactivado");
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                    }else {
                        // SU users skip the estado_cliente check and start polling with no extra
                        // delay.
                        if (SU){

                            FTDStatusText.setText("");
                            funciones.showHideViewEfect(ctx, FTDStatusRelative, false);
                            funciones.showHideViewEfect(ctx, FTDStatusProgress, false);

                            // Must be set before the thread starts, because PrepagoTime and Reloj
                            // loop only while it is true and they are still TPreTime and Treloj.
                            thread_live_TD = true;
                            // The null check keeps a second poller from starting while one is
                            // held; onSPD nulls the field, so each resume after a pause builds a
                            // new poller.
                            if (TPreTime == null) {
                                TPreTime = new PrepagoTime(servidor_linea,basedato_linea);
                                TPreTime.start();
                            }
                        }
                        else if(!estado_cliente){
                            FTDStatusText.setText("Conductor Desactivado en linea '" + nombre_linea + "'");
                            funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
                            funciones.showHideViewEfect(ctx, FTDStatusProgress, false);

                        } else {
                            FTDStatusText.setText("");
                            funciones.showHideViewEfect(ctx, FTDStatusRelative, false);
                            funciones.showHideViewEfect(ctx, FTDStatusProgress, false);

                            thread_live_TD = true;
                            final String finalServidor_linea = servidor_linea;
                            final String finalBasedato_linea = basedato_linea;
                            // Regular clients start the poller 500 ms later, about one second
                            // after onResume.
                            final Handler handlerTime = new Handler();
                            handlerTime.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (TPreTime == null) {
                                        TPreTime = new PrepagoTime(finalServidor_linea,finalBasedato_linea);
                                        TPreTime.start();
                                    }
                                }
                            }, 500);


                        }
                    }
                }
            }, 500);
        }
    }
    /**
     * Stops both threads: clearing thread_live_TD and the two fields ends their loops, and
     * interrupt cuts a sleep short. The wake lock goes too; the next card loaded takes it again.
     * It runs from onPause, onStop and onDestroyView. On the later calls the receivers are
     * already unregistered, and the exception that throws is ignored.
     */
    private void onSPD(){
        thread_live_TD = false;
        handler.removeCallbacksAndMessages(null);
        if(WakeLocker.isHeld()) WakeLocker.release();
        if(TPreTime != null) TPreTime.interrupt();
        if(Treloj != null) Treloj.interrupt();

        // Once these are null, the null checks of a later onResume build fresh instances.
        TPreTime = null;
        Treloj = null;

        try {
            getActivity().unregisterReceiver(BroadcastFrag);
            getActivity().unregisterReceiver(ConnectivityChangeReceiverFrag);
        }catch(Exception e){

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
     * Builds the adapter over Controles_array with an onEntrada that fills one list_controles row
     * from a ListaControles item. Name and time share one color rule: a type "0" row gets the
     * accent color when it is current and colorStatusD otherwise, and other types get
     * colorStatusM. The minutes column and the TDControlMinmaText column each take their color
     * from their own type: "0", "2", "3" and "4" map to D, AB, Ok and Bad, and any other value
     * leaves the color as it was.
     */
    public void setadapter(){
        FTDControlesAdapter = new Lista_adaptador(ctx,R.layout.list_controles,Controles_array)
        {
            @Override
            public void onEntrada(Object itemObj, View view) {
                if(itemObj == null) return;
                ListaControles itemload = (ListaControles) itemObj;

                TextView texto = (TextView) view.findViewById(R.id.TDControlNombreText);
                if (texto != null) {
                    texto.setText(itemload.get_ncontrol());

                    if(itemload.get_tipo_control().equals("0")){
                        // vorden is parsed as an int, so an order that is not a number throws
                        // here. Example: a row with orden_control "3" is highlighted when
                        // currentControl is 2.
                        if(currentControl == Integer.parseInt(itemload.get_vorden()) - 1){
                            funciones.setTextColor(ctx, texto, R.color.colorAccent);
                        } else {
                            funciones.setTextColor(ctx, texto, R.color.colorStatusD);
                        }
                    } else {
                        funciones.setTextColor(ctx, texto, R.color.colorStatusM);
                    }

                }

                texto = (TextView) view.findViewById(R.id.TDControlHoraText);
                if (texto != null) {
                    texto.setText(itemload.get_hcontrol());

                    if(itemload.get_tipo_control().equals("0")){
                        if(currentControl == Integer.parseInt(itemload.get_vorden()) - 1){
                            funciones.setTextColor(ctx, texto, R.color.colorAccent);
                        } else {
                            funciones.setTextColor(ctx, texto, R.color.colorStatusD);
                        }
                    } else {
                        funciones.setTextColor(ctx, texto, R.color.colorStatusM);
                    }

                }

                texto = (TextView) view.findViewById(R.id.TDControlMinText);
                if (texto != null) {
                    texto.setText(itemload.get_min_control());

                    if(itemload.get_tipo_control().equals("0")){
                        funciones.setTextColor(ctx, texto, R.color.colorStatusD);
                    } else if(itemload.get_tipo_control().equals("2")){
                        funciones.setTextColor(ctx, texto, R.color.colorStatusAB);
                    } else if(itemload.get_tipo_control().equals("3")){
                        funciones.setTextColor(ctx, texto, R.color.colorStatusOk);
                    } else if(itemload.get_tipo_control().equals("4")){
                        funciones.setTextColor(ctx, texto, R.color.colorStatusBad);
                    }
                }

                texto = (TextView) view.findViewById(R.id.TDControlMinmaText);
                if (texto != null) {
                    String data_maquina = itemload.get_min_ma_control();
                    if(visible_maqadelatras) {
                        texto.setText(data_maquina);
                        if (itemload.get_tipo_ma_control().equals("0")) {
                            funciones.setTextColor(ctx, texto, R.color.colorStatusD);
                        } else if (itemload.get_tipo_ma_control().equals("2")) {
                            funciones.setTextColor(ctx, texto, R.color.colorStatusAB);
                        } else if (itemload.get_tipo_ma_control().equals("3")) {
                            funciones.setTextColor(ctx, texto, R.color.colorStatusOk);
                        } else if (itemload.get_tipo_ma_control().equals("4")) {
                            funciones.setTextColor(ctx, texto, R.color.colorStatusBad);
                        }
                    } else {
                        texto.setText("XX");
                        funciones.setTextColor(ctx, texto, R.color.colorStatusM);
                    }
                }
            }

            @Override
            public View getView(int pos, View view, ViewGroup viewGroup) {
                return super.getView(pos, view, viewGroup);
            }
        };
        FTDControlesList.setAdapter(FTDControlesAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Reads SU from preferences each time the menu is built: SU users see the tss item, and
        // the search item is hidden for everyone. Both items must already be in the menu, since
        // findItem returns null for an id it lacks.
        boolean MA_ADMIN = getActivity().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE).getBoolean("SU", false);
        if(MA_ADMIN){
            menu.findItem(R.id.action_toolbar_ma_buscar).setVisible(false);
            menu.findItem(R.id.action_toolbar_ma_tss).setVisible(true);
        } else {
            menu.findItem(R.id.action_toolbar_ma_buscar).setVisible(false);
            menu.findItem(R.id.action_toolbar_ma_tss).setVisible(false);
        }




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
     * Sends a broadcast with action BRO and the extras TIPO and MSN; MSG goes into the "MSN" key,
     * the same key BroadcastFrag reads.
     */
    static void BroFrame(Context ctx, String BRO, String MSG, String TIPO){
        Intent i = new Intent(BRO);
        i.putExtra("TIPO", TIPO);
        i.putExtra("MSN", MSG);
        ctx.sendBroadcast(i);

    }

    /**
     * Shows a snackbar on view with its background colored through Functions and its text, found
     * by the support library's snackbar_text id, in white; time is passed to Snackbar.make as the
     * duration.
     */
    private void SnackBarShow(View view, int color, String msn, int time){
        Snackbar Pagina_status;
        Pagina_status = Snackbar.make(view, msn, time);
        View sbView = Pagina_status.getView();
        Functions UTILS = new Functions();
        UTILS.setViewBackgroundColor(getContext(), sbView, color);
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        Pagina_status.show();

    }

    /**
     * Builds a dialog that back presses cannot dismiss; an empty TITLE leaves the title out. The
     * positive button BAF closes the dialog and then runs func on the main thread, and the
     * negative button BAC only closes it.
     */
    private void AlertShow(String TITLE, String MSN, String BAF, String BAC, final Runnable func){
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        if(!TITLE.equals("")) alert.setTitle(TITLE);
        alert.setMessage(MSN)
                .setCancelable(false)
                .setPositiveButton(BAF, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // EXECUTA MI LLAMADO
                        func.run();
                    }
                })
                .setNegativeButton(BAC, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = alert.create();
        alert11.show();
    }

    /**
     * A local clock started from the server time. It ticks once a second while thread_live_TD
     * holds and it is still Treloj.
     */
    public class Reloj extends Thread {
        /**
         * Server time in ms for the next tick; run adds 1000 on each loop, and setTime replaces it
         * when a resync arrives.
         */
        private long TIME;
        private String ZONA;

        private Handler RelojHandler = new Handler();
        private Snackbar RelojSnackbar;

        /**
         * Adds the local time since TIME_HANDLER, which is taken just before the request, plus 100
         * ms. Example: server TIME 1,000,000, request sent at local 5,000, setTime called at
         * 5,400: BLOCKED is 400 + 100 = 500, so the clock resumes at 1,000,500.
         */
        public void setTime(long TIME,long TIME_HANDLER){
            GregorianCalendar DateNow = new GregorianCalendar();
            long BLOCKED = DateNow.getTimeInMillis() - TIME_HANDLER;
            BLOCKED += 100;
            this.TIME = TIME + BLOCKED;
        }
        public void setZona(String ZONA){
            this.ZONA = ZONA;
        }

        public Reloj(){

        }

        @Override
        public void run() {
            // Each tick formats the zone-adjusted time as HH:MM:SS and broadcasts it with TIPO
            // TITULO on a second action. It then posts the countdown update and broadcasts the raw
            // ms with TIPO TIME on the FragTM action.
            while(thread_live_TD && Treloj == this) {

                GregorianCalendar DateNow = new GregorianCalendar();

                // The id is "GMT" plus the server's ZONA; for example, "-3" gives "GMT-3".
                // TimeZone.getTimeZone falls back to GMT for an id it cannot parse.
                DateNow.setTimeZone(TimeZone.getTimeZone("GMT" + ZONA));

                // getTimeInMillis below returns this instant, before the 1000 ms step, so the row
                // logic works with the same time the display shows.
                DateNow.setTimeInMillis(TIME);
                TIME += 1000;

                int HORA = DateNow.get(GregorianCalendar.HOUR_OF_DAY);
                int MINN = DateNow.get(GregorianCalendar.MINUTE);
                int SECC = DateNow.get(GregorianCalendar.SECOND);

                String SHORA = "" + HORA, SMINN = "" + MINN, SSECC = "" + SECC;

                // Pads single digits; for example, 7:5:9 becomes 07:05:09.
                if(SHORA.length() == 1) SHORA = "0" + HORA;
                if(SMINN.length() == 1) SMINN = "0" + MINN;
                if(SSECC.length() == 1) SSECC = "0" + SECC;

                String TIME_RELOJ = SHORA + ":" + SMINN + ":" + SSECC;

                BroFrame(ctx, "Pentacrono.MAIN", TIME_RELOJ, "TITULO");

                RelojHandler.post(new RelojRunnable("1", ""+DateNow.getTimeInMillis()));

                BroFrame(ctx, "CondunctoresElecon.FragTM", "" + DateNow.getTimeInMillis(), "TIME");

                // An interrupt from onSPD ends the sleep early, and the loop condition then ends
                // the thread.
                try {Thread.sleep(1000);} catch (Exception e) {e.getLocalizedMessage();}
            }

        }

        /**
         * Runs on the main thread through RelojHandler, which is built along with Reloj inside a
         * main-thread post. Type "1" picks the current row and updates the countdown header and
         * the NMARCAR and HMARCAR broadcasts.
         */
        private class RelojRunnable implements Runnable {
            private String tipo;
            private String data;

            public RelojRunnable(String tipo, String data){
                this.tipo = tipo;
                this.data = data;
            }
            @Override
            public void run() {
                // Ticks that arrive after onSPD do nothing.
                if(!thread_live_TD) return;
                if (tipo.equals("1")) {
                    long timeActual = Long.parseLong(data);
                    // Comparing against a minute earlier keeps a row current until one minute past
                    // its scheduled time. Example: a row set for 10:05:00 counts down to 00:00 at
                    // clock 10:06:00.
                    timeActual = timeActual - 60000;
                    ListaControles itemload;
                    // The size test also covers a currentControl that has stepped past the last
                    // row; that case falls through to the "--" branch below.
                    if(Controles_Id.size() > 0 && Controles_Id.size() > currentControl) {
                        // With no current row, the first type "0" row not older than timeActual is
                        // chosen. setSelection leaves two earlier rows above it when they exist,
                        // so index 5 scrolls to index 3.
                        if (currentControl == -1) {
                            for (int i = 0; i < Controles_array.size(); i++) {
                                itemload = Controles_array.get(i);
                                if (itemload.get_timecontrol() >= timeActual) {
                                    if (itemload.get_tipo_control().equals("0")) {
                                        currentControl = i;
                                        FTDControlesAdapter.notifyDataSetChanged();

                                        if(currentControl - 2 >= 0) FTDControlesList.setSelection(currentControl -2);
                                        else FTDControlesList.setSelection(currentControl);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A current row whose type is no longer "0" triggers the same scan
                            // over all rows; if no row fits, the old index stays.
                            if (!Controles_array.get(currentControl).get_tipo_control().equals("0")) {
                                for (int i = 0; i < Controles_Id.size(); i++) {
                                    itemload = Controles_array.get(i);
                                    if (itemload.get_timecontrol() >= timeActual) {
                                        if (itemload.get_tipo_control().equals("0")) {
                                            currentControl = i;
                                            FTDControlesAdapter.notifyDataSetChanged();

                                            if(currentControl - 2 >= 0) FTDControlesList.setSelection(currentControl -2);
                                            else FTDControlesList.setSelection(currentControl);

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (currentControl >= 0) {
                            // Names of 11 or more characters are cut to their first 11 for the
                            // header and the NMARCAR broadcast.
                            if (Controles_array.get(currentControl).get_ncontrol().length() >= 11) {
                                FTDHeaderNmarcarText.setText(Controles_array.get(currentControl).get_ncontrol().substring(0, 11));
                                BroFrame(ctx, "CondunctoresElecon.FragTM", Controles_array.get(currentControl).get_ncontrol().substring(0, 11), "NMARCAR");
                            }
                            else {
                                FTDHeaderNmarcarText.setText(Controles_array.get(currentControl).get_ncontrol());
                                BroFrame(ctx, "CondunctoresElecon.FragTM", Controles_array.get(currentControl).get_ncontrol(), "NMARCAR");
                            }

                            // The difference is in whole seconds and is split into minutes and
                            // leftover seconds. Example: a row at 10:05:30 with the clock at
                            // 10:03:00 gives a timeActual of 10:02:00; 210 s becomes 3 and 30,
                            // shown as "03:30".
                            long ContadorMinutos = Controles_array.get(currentControl).get_timecontrol()/1000 - timeActual/1000;
                            long ContadorMinutosH = (long) Math.floor(ContadorMinutos/60);
                            long ContadorMinutosM = ContadorMinutos - (60*ContadorMinutosH);

                            String SContadorMinutosH = ContadorMinutosH+"";
                            if(SContadorMinutosH.length() == 1) SContadorMinutosH = "0"+ContadorMinutosH;

                            String SContadorMinutosM = ContadorMinutosM+"";
                            if(SContadorMinutosM.length() == 1) SContadorMinutosM = "0"+ContadorMinutosM;

                            FTDHeaderHmarcarText.setText(SContadorMinutosH+":"+SContadorMinutosM);
                            BroFrame(ctx, "CondunctoresElecon.FragTM", SContadorMinutosH+":"+SContadorMinutosM, "HMARCAR");

                            // At zero or below, the next row becomes current even if its type is
                            // not "0", and the next tick then rescans. The poller is interrupted,
                            // which dismisses its offline snackbar and ends its 30 s sleep early,
                            // so a fresh poll follows.
                            if(ContadorMinutos <= 0){
                                    currentControl++;
                                    FTDControlesAdapter.notifyDataSetChanged();
                                    if(Controles_Id.size() > currentControl) {
                                        FTDControlesList.setSelection(currentControl);
                                        if(currentControl - 2 >= 0) FTDControlesList.setSelection(currentControl -2);
                                        else FTDControlesList.setSelection(currentControl);
                                    }
                                    if(TPreTime != null){
                                        TPreTime.interrupt();
                                    }
                            }
                        } else {
                            // With no current row, the header and the broadcasts show "--" and
                            // "00:00".
                            FTDHeaderNmarcarText.setText("--");
                            FTDHeaderHmarcarText.setText("00:00");
                            BroFrame(ctx, "CondunctoresElecon.FragTM","--", "NMARCAR");
                            BroFrame(ctx, "CondunctoresElecon.FragTM","00:00", "HMARCAR");
                        }

                    } else {
                        FTDHeaderNmarcarText.setText("--");
                        FTDHeaderHmarcarText.setText("00:00");
                        BroFrame(ctx, "CondunctoresElecon.FragTM","--", "NMARCAR");
                        BroFrame(ctx, "CondunctoresElecon.FragTM","00:00", "HMARCAR");
                    }
                }

            }
        }
    }

    /**
     * Polls the line's server with a PREPTIMENEW request and turns each response into main-thread
     * posts through PrepagoTimeHandler. All posts go to that one handler, so they run in the order
     * queued: clock and prepago status, then footer, service status and visibility, then the row
     * copy, then the online state.
     */
    public class PrepagoTime extends Thread {
        /**
         * Bound to the thread that constructs PrepagoTime, which is inside onResume's main-thread
         * posts, so every PrepagoTimeRunnable and the row copy run there.
         */
        private Handler PrepagoTimeHandler = new Handler();
        private Snackbar PrepagoTimeSnackbar;
        /**
         * Gate for the row handling. Admins set it to true on every good response; for others it
         * is set from PREPAGO only while mOpcion is 0, and later responses leave it unchanged.
         */
        private boolean mPrepago;
        /**
         * Stays 0 until a response has been parsed, then becomes 1. It is sent as "opcion", and
         * for non-admins it picks the clock post: "0" starts the clock and "1" resyncs it. Admins
         * send 1 from the first request.
         */
        private int mOpcion;
        /**
         * Card code of the rows held now, sent back as "ctarjeta". Empty means no card, so the
         * next card counts as new, and for admins it allows another "0" post.
         */
        private String mCtarjeta = "";

        private String mServidor, mBaseDatos;
        // The poller's own rows, under the fragment's names. Each poll hands a copy to the main
        // thread, which puts it in the adapter's lists.
        private ArrayList<String> Controles_Id = new ArrayList<String>();
        private ArrayList<ListaControles> Controles_array = new ArrayList<ListaControles>();

        public PrepagoTime(String servidor,String basedato){

            this.mServidor = servidor;
            this.mBaseDatos = basedato;

            mOpcion = 0;
            mPrepago = false;

        }

        @Override
        public void interrupt() {
            super.interrupt();
            if(PrepagoTimeSnackbar != null){
                if(PrepagoTimeSnackbar.isShown())  PrepagoTimeSnackbar.dismiss();
            }
            PrepagoTimeSnackbar = null;
        }

        @Override
        public void run() {
            // A pass sends a request only when the detector reports a connection; otherwise it
            // just sleeps.
            while(thread_live_TD && TPreTime == this) {
                Boolean AllRight = true;
                if (cd.isConnectingToInternet()) {
                    Map<String, String> DATA_SEND = new HashMap<String, String>();

                    // Preferences are read again on each pass, so a changed token or SU flag takes
                    // effect from the next poll.
                    String RUT_LOCAL = prefs.getString("RUT", "12345678-9");
                    String IMEI = prefs.getString("IMEI", "0");
                    String FCM_ID = prefs.getString("FCM_ID", "");
                    Boolean MA_ADMIN = prefs.getBoolean("SU", false);
                    String TOKEN_HTTP = prefs.getString("TOKEN", "");
                    String VAPK, VAPI;

                    if (MA_ADMIN) mOpcion = 1;
                    VAPI = "" + Build.VERSION.SDK_INT;
                    PackageInfo pInfo = null;
                    try {
                        pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    VAPK = pInfo.versionName;

                    DATA_SEND.put("tipo", "PREPTIMENEW");
                    DATA_SEND.put("opcion", mOpcion + "");
                    DATA_SEND.put("rut", RUT_LOCAL);
                    DATA_SEND.put("imei", IMEI);
                    DATA_SEND.put("fcm_id", FCM_ID);
                    DATA_SEND.put("vapk", VAPK);
                    DATA_SEND.put("vapi", VAPI);

                    DATA_SEND.put("ctarjeta", mCtarjeta);
                    DATA_SEND.put("basedato_linea", mBaseDatos);
                    DATA_SEND.put("token", TOKEN_HTTP);
                    DATA_SEND.put("admin", String.valueOf(MA_ADMIN));

                    // The session token is left out of the log
                    Map<String, String> DATA_LOG = new HashMap<String, String>(DATA_SEND);
                    DATA_LOG.remove("token");
                    Log.d("MENSAJE", "TIPO PREPTIME " + DATA_LOG);
                    String HttpRes = "";
                    long TIME_HANDLER = 0;

                    GregorianCalendar DateNow = new GregorianCalendar();
                    // TIME_HANDLER marks the local time just before the request; Reloj.setTime
                    // uses it to add the round trip to the server's TIME.
                    TIME_HANDLER = DateNow.getTimeInMillis();

                    try {

                        // A missing top-level key makes getBoolean, getString or getLong throw
                        // JSONException, which is caught below before anything is posted; mOpcion
                        // then keeps its value.
                        HttpRes = HTTP.post("https://" + mServidor + "/sitio/sistemas/sgdo/peticiones/peticiones_conductoreselecon_token.php", DATA_SEND);
                        Log.i("RESp", "RESP : " + HttpRes.trim());
                        JSONObject objeto = new JSONObject(HttpRes.trim());

                        boolean resultado = objeto.getBoolean("OK");
                        String preTime = "" + objeto.getString("PREPAGO");
                        long time = objeto.getLong("TIME");
                        String zona_time = objeto.getString("ZONA");
                        boolean istimeservices = objeto.getBoolean("ISTS");
                        String detalle = objeto.getString("DETALLE");
                        boolean isnow = objeto.getBoolean("ISNOW");
                        String proximo = objeto.getString("PROXIMA");
                        String visible_detalle = objeto.getString("VIS");
                        String detalle_ma = objeto.getString("DETALLE_MA");
                        String online = objeto.getString("ONLINE");
                        String cvariante = objeto.getString("CVARIANTE");
                        String inumero = objeto.getString("INUMERO"); // INUMERO
                        String ocontrol = objeto.getString("OCONTROL");
                        String ctarjeta = objeto.getString("CTARJETA");
                        String fts_inicio = objeto.getString("FTS_INICIO");
                        String fts_fin = objeto.getString("FTS_FIN");

                        boolean TOKEN_BAD = objeto.getBoolean("TOKEN_BAD");
                        boolean visible = objeto.getBoolean("VISIBLE");

                        Log.d("MENSAJE", "PROXIMA: " + proximo);

                        // A rejected token sets SESION to false in preferences and closes the
                        // hosting activity, if there is one.
                        if (TOKEN_BAD) {
                            SharedPreferences prefs = getContext().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            Log.d("SE CAYO :C", "TOKEN_BAD");
                            prefsEditor.putBoolean("SESION", false);
                            prefsEditor.apply();
                            finish();
                        }

                        if (resultado) {
                            if (MA_ADMIN) {
                                Log.d("MENSAJE", "SU: " + MA_ADMIN);
                                if (RUT_LOCAL.equals(RUT_LOCAL)){
                                    if(visible){
                                    }
                                }

                                // For admins the clock is started only while no card is held; this
                                // path sends no resyncs.
                                if(mCtarjeta.equals(""))  PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("0", "" + time, zona_time, TIME_HANDLER),0);
                                mPrepago = true;
                            } else {
                                //---------- TIME -----------//
                                if(mOpcion == 0) {

                                    // On the first parsed response, the clock is started and
                                    // PREPAGO is shown through "2"; later responses only resync
                                    // the clock through "1".
                                    PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("0", "" + time, zona_time, TIME_HANDLER), 0);
                                    PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("2", "" + preTime, "", 0), 0);

                                    mPrepago = Boolean.parseBoolean(preTime);

                                } else {
                                    PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("1", "" + time, "", TIME_HANDLER), 0);
                                }
                            }
                        }


                        //-------------------------------//
                        mOpcion = 1;
                        // mOpcion is set to 1 just above even when OK is false. Without prepago
                        // nothing below runs, and the rows, status and offline snackbar stay as
                        // they were.
                        if (mPrepago) {
                            // Set to -1 below when the rows are rebuilt; the main thread then
                            // resets the fragment's current row.
                            int currentControl = TarjetaDetalle.this.currentControl;
                            // There are three cases. If service time is active and isnow holds,
                            // the rows are rebuilt or updated and the status is OK. If it is
                            // active but not now, PROXIMA is shown and the rows are cleared. If it
                            // is not active, "Sin Salida" is shown and the rows are cleared.
                            if (istimeservices) {
                                if (isnow) {

                                    // A new card code empties the rows before parsing, so rows of
                                    // the old card never mix in. It also posts "5" with INUMERO
                                    // and CVARIANTE for the footer.
                                    if (!mCtarjeta.equals(ctarjeta)) {
                                        //--------------------------------------------//
                                        Controles_Id.clear();
                                        Controles_array.clear();

                                        PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("5", inumero, cvariante, 0), 0);

                                        currentControl = -1;
                                    }

                                    //--------------------------------------------//
                                    if (!detalle.equals("[]")) {
                                        // The text "[]" marks no rows. Otherwise DETALLE is a JSON
                                        // object whose values are row objects, and each one
                                        // becomes a row keyed by card and order.
                                        detalle = detalle.trim();
                                        JSONObject ConductoresDetalle = new JSONObject(detalle);
                                        Iterator<String> keys = ConductoresDetalle.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();

                                            JSONObject OBJETO = new JSONObject(ConductoresDetalle.getString(key));

                                            String nom = OBJETO.getString("nombre_control");
                                            String strfecha = OBJETO.getString("fmarcada_programada_s");
                                            long longfecha = OBJETO.getLong("fmarcada_programada_t");
                                            // The scheduled time arrives in seconds and is kept in
                                            // ms, the unit the clock's time uses.
                                            longfecha = longfecha * 1000;

                                            String estado = OBJETO.getString("estado");
                                            String cestado = OBJETO.getString("cestado");
                                            String vorden = OBJETO.getString("orden_control");

                                            String ID_CONTROL = ctarjeta + "_" + vorden;

                                            // A new ID is appended in the order keys() returns it.
                                            // A known ID keeps its place, name and time but takes
                                            // the new estado and cestado, and its min_ma and
                                            // tipo_ma values are blanked until DETALLE_MA fills
                                            // them again.
                                            if (!Controles_Id.contains(ID_CONTROL)) {
                                                Controles_Id.add(ID_CONTROL);
                                                Controles_array.add(new ListaControles(nom, strfecha, longfecha, "", "", estado, cestado, vorden, null, null, null, null, null, null));
                                            }
                                            else{
                                                Controles_array.get(Controles_Id.indexOf(ID_CONTROL)).set_min_ma_control("");
                                                Controles_array.get(Controles_Id.indexOf(ID_CONTROL)).set_tipo_ma_control("");
                                                Controles_array.get(Controles_Id.indexOf(ID_CONTROL)).set_min_control(estado);
                                                Controles_array.get(Controles_Id.indexOf(ID_CONTROL)).set_tipo_control(cestado);

                                            }
                                        }
                                    }


                                    if (!detalle_ma.equals("[]")) {
                                        //DATOS MAQUINA ADELANTE
                                        detalle_ma = detalle_ma.trim();
                                        JSONObject ControlesMaquinaAdelante = new JSONObject(detalle_ma);
                                        Iterator<String> keys_ma = ControlesMaquinaAdelante.keys();

                                        while (keys_ma.hasNext()) {
                                            String key_ma = keys_ma.next();

                                            JSONObject OBJETO_MA = new JSONObject(ControlesMaquinaAdelante.getString(key_ma));
                                            String estado = OBJETO_MA.getString("estado");
                                            String cestado = OBJETO_MA.getString("cestado");
                                            String vorden = OBJETO_MA.getString("orden_control");
                                            String ID_CONTROL = ctarjeta + "_" + vorden;

                                            // Only IDs already built from DETALLE are updated;
                                            // DETALLE_MA entries for other orders are skipped.
                                            if (Controles_Id.contains(ID_CONTROL)) {
                                                Controles_array.get(Controles_Id.indexOf(ID_CONTROL)).set_min_ma_control(estado);
                                                Controles_array.get(Controles_Id.indexOf(ID_CONTROL)).set_tipo_ma_control(cestado);
                                            }
                                        }
                                    }

                                    // Remembered so that the next poll of the same card updates
                                    // its rows in place instead of rebuilding them.
                                    mCtarjeta = ctarjeta;

                                    PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("3", "true", "", 0), 0);
                                } else {
                                    // Clearing mCtarjeta makes the next active card count as new,
                                    // so its rows are rebuilt and the footer and wake lock are set
                                    // again.
                                    mCtarjeta = "";
                                    PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("3", "false", proximo, 0), 0);
                                    //--------------------------------------------//
                                    Controles_Id.clear();
                                    Controles_array.clear();
                                    currentControl = -1;

                                    //--------------------------------------------//
                                }


                                if (!visible) {
                                    Log.d("MENSAJE ", "VISIBLE " + (!visible));
                                    mCtarjeta = "";
                                    // VISIBLE false overrides the rows just built: the card and
                                    // rows are cleared even when isnow held.
                                    PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("6", "" + visible_detalle, "", 0), 0);


                                    //--------------------------------------------//
                                    Controles_Id.clear();
                                    Controles_array.clear();
                                    currentControl = -1;
                                    //--------------------------------------------//
                                }

                            } else {
                                mCtarjeta = "";
                                PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("3", "false", "Sin Salida", 0), 0);
                                //--------------------------------------------//
                                Controles_Id.clear();
                                Controles_array.clear();
                                currentControl = -1;

                            }

                            final ArrayList<String> ids = new ArrayList<String>(Controles_Id);
                            final ArrayList<ListaControles> rows = new ArrayList<ListaControles>(Controles_array);
                            // reset is true when the card changed or the rows were cleared;
                            // otherwise the fragment keeps its current row index across the
                            // refill.
                            final boolean reset = currentControl == -1;
                            PrepagoTimeHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(!thread_live_TD || TPreTime != PrepagoTime.this) return;
                                    TarjetaDetalle.this.Controles_Id.clear();
                                    TarjetaDetalle.this.Controles_Id.addAll(ids);
                                    TarjetaDetalle.this.Controles_array.clear();
                                    TarjetaDetalle.this.Controles_array.addAll(rows);
                                    if(reset) TarjetaDetalle.this.currentControl = -1;
                                    FTDControlesAdapter.notifyDataSetChanged();
                                }
                            });

                            //-------------------------------//
                            PrepagoTimeHandler.postDelayed(new PrepagoTimeRunnable("4", "" + online, "", 0), 0);
                            //-------------------------------//

                        } else {
                            AllRight = false;


                        }

                    } catch (IOException e) {
                        AllRight = false;
                    } catch (JSONException e1) {
                        AllRight = false;
                        e1.printStackTrace();
                    }
                }
                // The loop polls every second until a response has been parsed (mOpcion still 0),
                // then every 30 s. No connection, or a failed request, leaves mOpcion unchanged.
                // An interrupt ends the sleep early, and the loop goes on while thread_live_TD
                // holds and this is still TPreTime.
                try {
                    int SLEEP = 1 * 1000;
                    if(mOpcion<=0) SLEEP = 1 * 1000;
                    else SLEEP = 30 * 1000;

                    Thread.sleep(SLEEP);

                } catch (Exception e)
                {
                    e.getLocalizedMessage();
                }
            }

        }

        /**
         * One main-thread step, chosen by tipo. "0" starts the clock once, "1" resyncs it, "2" and
         * "3" set the status panel and send STATUS_OK or STATUS_BAD, and "4" shows or hides the
         * offline snackbar. "5" sets the footer and takes the wake lock, and "6" handles VIS. preQ
         * is read only by "0" and "1".
         */
        private class PrepagoTimeRunnable implements Runnable {
            private String tipo;
            private String data;
            private String data2;
            private long preQ;

            public PrepagoTimeRunnable(String tipo, String data, String data2, long preQ){
                this.tipo = tipo;
                this.data = data;
                this.data2 = data2;
                this.preQ = preQ;
            }
            @Override
            public void run() {
                // Posts that arrive after onSPD, or from a poller that a resume replaced, do nothing.
                if(!thread_live_TD || TPreTime != PrepagoTime.this) return;

                // Only the first "0" builds a clock, and later ones are ignored while Treloj is
                // held; a new zone therefore takes effect only after onSPD.
                if(tipo.equals("0")) {
                    if (Treloj == null) {
                        Treloj = new Reloj();
                        Treloj.setTime(Long.parseLong(data), preQ);
                        Treloj.setZona(data2);
                        Treloj.start();
                    }
                }

                // A resync keeps the existing zone; when there is no clock yet, the value is
                // dropped.
                if(tipo.equals("1")) {
                    if (Treloj != null) {
                        Treloj.setTime(Long.parseLong(data), preQ);
                    }
                }

                // A PREPAGO that is not "true" shows "Sin Prepago", releases the wake lock and
                // sends STATUS_BAD on the FragTM action.
                if(tipo.equals("2")) {
                    boolean Prepago = Boolean.parseBoolean(data);
                    if(Prepago){
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, false);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                        BroFrame(ctx, "CondunctoresElecon.FragTM", "", "STATUS_OK");
                    } else {
                        FTDStatusText.setText("Sin Prepago");
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                        if(WakeLocker.isHeld()){
                            WakeLocker.release();
                        }
                        BroFrame(ctx, "CondunctoresElecon.FragTM", "Sin Prepago", "STATUS_BAD");
                    }
                }

                if(tipo.equals("3")) {
                    boolean Prepago = Boolean.parseBoolean(data);
                    if(Prepago){
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, false);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                        BroFrame(ctx, "CondunctoresElecon.FragTM", "", "STATUS_OK");
                    } else {
                        // data2 holds the text to show: either PROXIMA from the server or "Sin
                        // Salida".
                        FTDStatusText.setText(data2);
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                        if(WakeLocker.isHeld()){
                            WakeLocker.release();
                        }
                        BroFrame(ctx, "CondunctoresElecon.FragTM", data2, "STATUS_BAD");
                    }

                    // Refreshes the list now, before the row copy posted later in the same poll
                    // arrives.
                    FTDControlesAdapter.notifyDataSetChanged();
                }

                if(tipo.equals("4")) {
                    // The snackbar is built once and reused until interrupt drops it. It is
                    // anchored on the header, and its callbacks move FTDLinear's bottom margin by
                    // the snackbar's own height.
                    if (PrepagoTimeSnackbar == null) {
                        PrepagoTimeSnackbar = Snackbar.make(getTarjetaDetalle().FTDHeaderLinear, "Maquina Offline", Snackbar.LENGTH_INDEFINITE);
                        View sbView = PrepagoTimeSnackbar.getView();
                        funciones.setViewBackgroundColor(ctx, sbView, R.color.colorStatusBad);

                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);

                        PrepagoTimeSnackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onShown(Snackbar sb)
                            {
                                super.onShown(sb);
                                if(PrepagoTimeSnackbar != null) {
                                    int CONTENIDO = PrepagoTimeSnackbar.getView().getHeight();
                                    funciones.linearReziseMarginBottomEfect(ctx, FTDLinear, 0, CONTENIDO);//LO SUBO
                                }
                            }

                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);
                                if(PrepagoTimeSnackbar != null) {

                                    int CONTENIDO = PrepagoTimeSnackbar.getView().getHeight();
                                    funciones.linearReziseMarginBottomEfect(ctx, FTDLinear, CONTENIDO,0);//LO BAJO
                                }
                            }
                        });
                    }

                    if (PrepagoTimeSnackbar != null) {
                        // ONLINE arrives as text, and only "true" in any letter case counts as
                        // online, so any other value, "1" included, shows the offline snackbar.
                        boolean online = Boolean.parseBoolean(data);
                        if (!online) {
                            if (!PrepagoTimeSnackbar.isShown()) PrepagoTimeSnackbar.show();
                        } else {
                            if (PrepagoTimeSnackbar.isShown()) PrepagoTimeSnackbar.dismiss();
                        }
                    }
                }

                if(tipo.equals("5")) {
                    // Example: line "Norte" with INUMERO "12" and CVARIANTE "B" gives "Norte |
                    // M:12 | V:B".
                    FTDFooterText.setText(nombre_linea+" |  M:"+data+" | V:"+data2);
                    BroFrame(ctx, "CondunctoresElecon.FragTM", data, "NUM_MAQUINA");
                    // The wake lock is taken when a new card is loaded. It is released by the
                    // negative statuses, by onResume and by onSPD.
                    if(!WakeLocker.isHeld()){
                        WakeLocker.acquire(ctx);
                    }
                }

                // VIS "true" only passes true for the status panel. Any other value also sets
                // "Salida no permitida", releases the wake lock and broadcasts STATUS_NOBAD.
                if(tipo.equals("6")) {
                    boolean Prepago = Boolean.parseBoolean(data);
                    if(Prepago){
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                    } else {
                        FTDStatusText.setText("Salida no permitida");
                        funciones.showHideViewEfect(ctx, FTDStatusRelative, true);
                        funciones.showHideViewEfect(ctx, FTDStatusProgress, false);
                        if(WakeLocker.isHeld()){
                            WakeLocker.release();
                        }
                        BroFrame(ctx, "CondunctoresElecon.FragTM", "Salida no permitida", "STATUS_NOBAD");
                    }
                }
            }
        }

        /**
         * getActivity returns null once the fragment is detached, and then nothing is closed.
         */
        private void finish(){
            Activity activity = getActivity();
            if (activity != null) activity.finish();
        }
        /**
         * Returns the enclosing fragment; the "4" step uses it to reach FTDHeaderLinear as the
         * snackbar anchor.
         */
        final TarjetaDetalle getTarjetaDetalle(){
            return TarjetaDetalle.this;
        }
    }

    /**
     * Listens on ACTION. INTERNET_IS passes MSN and then 0 to linearReziseMarginBottomEfect, and
     * INTERNET_NOT passes 0 and then MSN. MSN must be an integer string, or parseInt throws.
     */
    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String MSN = intent.getExtras().getString("MSN").trim();
            String TIPO = intent.getExtras().getString("TIPO").trim();

            if(TIPO.equals("INTERNET_IS")){
                if(FTDLinear != null) funciones.linearReziseMarginBottomEfect(ctx, FTDLinear, Integer.parseInt(MSN), 0);
            }
            if(TIPO.equals("INTERNET_NOT")){
                if(FTDLinear != null) funciones.linearReziseMarginBottomEfect(ctx, FTDLinear, 0, Integer.parseInt(MSN));
            }

        }
    };



    private final BroadcastReceiver ConnectivityChangeReceiverFrag = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Handler handler = new Handler();
            ConnectionDetector mConnectionDetector = new ConnectionDetector(ctx);
            mConnectionDetector.isConnectingToInternet();
        }
    };


}
