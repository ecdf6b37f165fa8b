/*
 * Caches the latest value of each kind in datos as broadcasts arrive, and writes them to five text
 * views only while activo is true. The receiver lives from onCreateView to onDestroyView, so
 * values keep being cached while the page is not selected. INICIO replays the whole cache, and FIN
 * stops the screen updates.
 */
package www.elecon.cl.conductoreselecon.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import www.elecon.cl.conductoreselecon.R;

/**
 * Second page of the card: the clock, next control, countdown, machine and status that
 * TarjetaDetalle broadcasts. TarjetaTab sends INICIO when the page is selected and FIN when it
 * leaves; the page shows updates only in between, starting from the last values received.
 */
public class TarjetaMapa extends Fragment {

    /**
     * Senders must use exactly this action string.
     */
    public static final String ACTION = "CondunctoresElecon.FragTM";
    public Context ctx = null;

    private TextView FTMRelojText, FTMNmarcarText, FTMHmarcarText, FTMMaquinaText, FTMStatusText;
    /**
     * Starts false, so values that arrive before the first INICIO are only stored.
     */
    private Boolean activo = false;
    /**
     * Last value of each kind: TIME, NMARCAR, HMARCAR, NUM_MAQUINA and STATUS.
     */
    private HashMap<String, String> datos = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = container.getContext();
        View FMMRootView = inflater.inflate(R.layout.fragment_tarjeta_mapa, container, false);
        FTMRelojText = (TextView) FMMRootView.findViewById(R.id.FTMRelojText);
        FTMNmarcarText = (TextView) FMMRootView.findViewById(R.id.FTMNmarcarText);
        FTMHmarcarText = (TextView) FMMRootView.findViewById(R.id.FTMHmarcarText);
        FTMMaquinaText = (TextView) FMMRootView.findViewById(R.id.FTMMaquinaText);
        FTMStatusText = (TextView) FMMRootView.findViewById(R.id.FTMStatusText);
        getActivity().registerReceiver(BroadcastFrag, new IntentFilter(ACTION));
        return FMMRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reset so that a newly created view waits for INICIO before it shows anything.
        activo = false;
        try {
            getActivity().unregisterReceiver(BroadcastFrag);
        } catch (Exception e) {
        }
    }

    /**
     * Kinds without a matching branch are ignored. For TIME, msn is a count of epoch milliseconds
     * as decimal text, shown in local time as HH:mm:ss; non-numeric text throws
     * NumberFormatException.
     */
    private void mostrar(String tipo, String msn) {
        if (tipo.equals("TIME")) {
            FTMRelojText.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(Long.parseLong(msn))));
        } else if (tipo.equals("NMARCAR")) {
            FTMNmarcarText.setText(msn);
        } else if (tipo.equals("HMARCAR")) {
            FTMHmarcarText.setText(msn);
        } else if (tipo.equals("NUM_MAQUINA")) {
            FTMMaquinaText.setText("M: " + msn);
        } else if (tipo.equals("STATUS")) {
            FTMStatusText.setText(msn);
        }
    }

    private final BroadcastReceiver BroadcastFrag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String MSN = intent.getStringExtra("MSN");
            String TIPO = intent.getStringExtra("TIPO");

            if (TIPO.equals("INICIO")) {
                activo = true;
                // Each kind has its own view, so the arbitrary HashMap order does not change what
                // ends up on screen.
                for (String tipo : datos.keySet()) mostrar(tipo, datos.get(tipo));
            } else if (TIPO.equals("FIN")) {
                activo = false;
            } else {
                // STATUS_OK carries no text; STATUS_BAD and STATUS_NOBAD carry the reason.
                if (TIPO.startsWith("STATUS_")) TIPO = "STATUS";
                // Replaces the earlier value of that kind, so the cache holds one value per kind.
                datos.put(TIPO, MSN);
                if (activo) mostrar(TIPO, MSN);
            }
        }
    };
}
