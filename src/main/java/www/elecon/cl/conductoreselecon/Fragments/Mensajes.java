/*
 * Reads the mensajes table into Mensajes_array, newest first, and marks the first row of each day
 * so that row shows a day heading; a Lista_adaptador bound to that same list draws the rows. The
 * list reloads on every onResume, and on each RELOAD broadcast that arrives while the fragment is
 * resumed, because the receiver is only registered between onResume and onPause. Tapping a row
 * opens a dialog: an unread message starts readMensajesToBd at once, and Eliminar starts
 * deleteMensajesToBd. Both tasks get recargar, which reloads the list and notifies MainActivity.
 * onCreateView must build the adapter before onResume calls cargarMensajes.
 */
package www.elecon.cl.conductoreselecon.Fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Bd.deleteMensajesToBd;
import www.elecon.cl.conductoreselecon.Bd.readMensajesToBd;
import www.elecon.cl.conductoreselecon.Listas.ListaMensajes;
import www.elecon.cl.conductoreselecon.MainActivity;
import www.elecon.cl.conductoreselecon.R;
import www.elecon.cl.conductoreselecon.Utils.Functions;
import www.elecon.cl.conductoreselecon.Utils.Lista_adaptador;

/**
 * Lists the messages of the local mensajes table, newest first. Opening one shows its body and
 * reports it read; the dialog can also delete it.
 */
public class Mensajes extends Fragment {

    /**
     * The push service sends RELOAD here after it has fetched new messages.
     */
    public static final String ACTION = "conductoreselecon.FragMensajes";
    public Context ctx = null;

    private ListView FMENMensajesList;
    private TextView FMENStatusText;
    private Lista_adaptador FMENMensajesAdapter;
    /**
     * The adapter holds this very list object; cargarMensajes clears and refills it in place, so
     * it must never be replaced by a new list.
     */
    private ArrayList<ListaMensajes> Mensajes_array = new ArrayList<ListaMensajes>();
    private Functions funciones = new Functions();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = container.getContext();
        View FMMRootView = inflater.inflate(R.layout.fragment_mensajes, container, false);
        FMENMensajesList = (ListView) FMMRootView.findViewById(R.id.FMENMensajesList);
        FMENStatusText = (TextView) FMMRootView.findViewById(R.id.FMENStatusText);
        // Builds the adapter here so FMENMensajesAdapter already exists when onResume calls
        // cargarMensajes.
        setadapter();
        return FMMRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload right after registering covers any RELOAD sent while the fragment was paused.
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter(ACTION));
        cargarMensajes();
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the empty catch keeps onPause from failing in that case.
        try {
            getActivity().unregisterReceiver(BroadcastFrag);
        } catch (Exception e) {
        }
    }

    /**
     * The day key is the first ten characters of FECHA_M, or the whole value if it is shorter.
     * Because dia_anterior starts as "", the first row gets a heading unless its FECHA_M is empty.
     * Rows whose dates begin with days A, A, B get showFecha true, false, true.
     */
    private void cargarMensajes() {
        Mensajes_array.clear();
        Bd DB = new Bd(ctx);
        DB.abrir("Leer");
        Cursor cursor = DB.Bd_query_select("select CID_MD,CID_M,CID_D,LEIDO_M,TITULO_M,SUBTITULO_M,CUERPO_M,FECHA_M from " + Bd.ID_TABLA_MENSAJES + " order by FECHA_M desc;");
        String dia_anterior = "";
        if (cursor.moveToFirst()) {
            do {
                String FECHA_M = cursor.getString(7);
                // The day (yyyy-MM-dd) heads the first message of each day.
                String dia = FECHA_M.length() >= 10 ? FECHA_M.substring(0, 10) : FECHA_M;
                // Column indexes follow the select order. LEIDO_M is stored as text, and
                // Boolean.parseBoolean counts only "true" (in any case) as read.
                Mensajes_array.add(new ListaMensajes(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        Boolean.parseBoolean(cursor.getString(3)), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), FECHA_M, !dia.equals(dia_anterior)));
                dia_anterior = dia;
            } while (cursor.moveToNext());
        }
        cursor.close();
        DB.close();

        // The status text shows only when the table gave no rows.
        FMENMensajesAdapter.notifyDataSetChanged();
        FMENStatusText.setVisibility(Mensajes_array.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Called once, from onCreateView. Row positions map straight onto Mensajes_array, because the
     * adapter serves that list in order.
     */
    public void setadapter() {
        FMENMensajesAdapter = new Lista_adaptador(ctx, R.layout.list_mensajes, Mensajes_array) {
            @Override
            public void onEntrada(Object entrada, View view) {
                ListaMensajes mensaje = (ListaMensajes) entrada;

                TextView dia = (TextView) view.findViewById(R.id.FMENDiaText);
                // Uses the same first-ten-characters rule as cargarMensajes, so the heading
                // matches the grouping.
                dia.setText(mensaje.get_FECHA_M().length() >= 10 ? mensaje.get_FECHA_M().substring(0, 10) : mensaje.get_FECHA_M());
                // Row views are recycled, so GONE must be set explicitly; otherwise a reused row
                // could keep a heading it should not have.
                dia.setVisibility(mensaje.get_showFecha() ? View.VISIBLE : View.GONE);

                // Unread messages have a bold title in the accent colour.
                TextView titulo = (TextView) view.findViewById(R.id.FMENTituloText);
                titulo.setText(mensaje.get_TITULO_M());
                // Both branches set the typeface and the colour, because a recycled row could
                // otherwise keep the bold style of an unread message.
                if (mensaje.get_LEIDO_M()) {
                    titulo.setTypeface(null, Typeface.NORMAL);
                    funciones.setTextColor(ctx, titulo, R.color.colorStatusD);
                } else {
                    titulo.setTypeface(null, Typeface.BOLD);
                    funciones.setTextColor(ctx, titulo, R.color.colorAccent);
                }
                ((TextView) view.findViewById(R.id.FMENSubtituloText)).setText(mensaje.get_SUBTITULO_M());
                ((TextView) view.findViewById(R.id.FMENFechaText)).setText(mensaje.get_FECHA_M());
            }
        };
        FMENMensajesList.setAdapter(FMENMensajesAdapter);
        FMENMensajesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                abrirMensaje(Mensajes_array.get(position));
            }
        });
    }

    /**
     * The Cerrar button has a null listener, so it only dismisses the dialog. The read report goes
     * out when the dialog opens, not when it closes.
     */
    private void abrirMensaje(final ListaMensajes mensaje) {
        new AlertDialog.Builder(ctx)
                .setTitle(mensaje.get_TITULO_M())
                .setMessage(mensaje.get_SUBTITULO_M() + "\n\n" + mensaje.get_CUERPO_M())
                .setPositiveButton("Cerrar", null)
                .setNegativeButton("Eliminar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The list only changes when the task runs recargar.
                        new deleteMensajesToBd(ctx, MainActivity.serverUrl, new Bd(ctx), mensaje.get_CID_MD(), recargar).execute();
                    }
                })
                .show();
        // Messages already read send no second report.
        if (!mensaje.get_LEIDO_M()) {
            new readMensajesToBd(ctx, MainActivity.serverUrl, new Bd(ctx), mensaje.get_CID_MD(), recargar).execute();
        }
    }

    /**
     * Runs after a read or a delete: reloads the list and has MainActivity recount the unread.
     */
    private final Runnable recargar = new Runnable() {
        @Override
        public void run() {
            // A task can finish after the fragment has been detached; the list is then not
            // reloaded, but MainActivity is still notified using the ctx kept from onCreateView.
            if (isAdded()) cargarMensajes();
            TarjetaTab.BroFrame(ctx, MainActivity.ACTION, "", "CMEN");
        }
    };

    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other TIPO is ignored.
            if ("RELOAD".equals(intent.getStringExtra("TIPO"))) cargarMensajes();
        }
    };
}
