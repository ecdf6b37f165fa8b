/*
 * Hosts a ViewPager with a TarjetaDetalle page and, depending on the line's visible_maqadelatras
 * value, a TarjetaMapa page. onCreateView resets the titles to one entry. When the "LINEA"
 * preference is non-empty, it posts a main-thread runnable that reads the line's row, appends
 * "Mapa" when the flag is true or no row exists, and only then builds the adapter, whose page
 * count is the size of ModulosFragment. Selecting page 0 or 1 broadcasts "FIN" or "INICIO". With
 * an empty LINEA no adapter is set.
 */
package www.elecon.cl.conductoreselecon.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.R;

public class TarjetaTab extends Fragment {
    /**
     * Holds the page titles, and its size is the pager's page count; position 1 (TarjetaMapa)
     * exists only when "Mapa" was added.
     */
    private ArrayList<String> ModulosFragment = new ArrayList<String>();
    public static final String TAG = "TarjetaTab";
    public Context ctx = null;
    private SharedPreferences prefs;
    private Bd BD;

    public static TarjetaTab newInstance() {
        TarjetaTab fragment = new TarjetaTab();
        return fragment;
    }

    public TarjetaTab() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        final View v = inflater.inflate(R.layout.titulo_tab, group, false);
        ctx = group.getContext();
        // The titles are built again with each view, so a view made again keeps two pages at most.
        ModulosFragment.clear();
        ModulosFragment.add("Tarjeta de salida");

        prefs = getActivity().getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);
        BD = new Bd(ctx);

        final String LINEA = prefs.getString("LINEA", "");
        final Boolean SU = prefs.getBoolean("SU",false);

        // With an empty LINEA the pager gets no adapter and shows no pages.
        if (!LINEA.equals("")) {

            // The Handler belongs to the main thread, so the database read and pager setup run
            // after onCreateView has returned v, and they fill that already returned view.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Boolean visible_maqadelatras = false;

                    BD.abrir("Leer");
                    String select_linea = "select visible_maqadelatras from lineas where linea='" + LINEA + "';";
                    Cursor dq = BD.Bd_query("SELECT", select_linea);

                    // With no matching row the map page is shown; with several rows the last row
                    // decides.
                    if (dq.moveToFirst()) {
                        do {
                            visible_maqadelatras = Boolean.parseBoolean(dq.getString(0));
                        } while (dq.moveToNext());
                    }else {
                        visible_maqadelatras=true;
                    }
                    dq.close();

                    BD.close();

                    if(visible_maqadelatras) {
                        ModulosFragment.add("Mapa");
                    }
                    // Built after ModulosFragment holds its final titles, because getCount reads
                    // it. The child fragment manager makes the pages children of this fragment.
                    mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

                    mViewPager = (ViewPager) v.findViewById(R.id.pager);

                    PagerTitleStrip pagerTitleStrip  = (PagerTitleStrip) v.findViewById(R.id.pager_title_strip);

                    mViewPager.setAdapter(mSectionsPagerAdapter);
                    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrollStateChanged(int position) {

                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Page 0 sends "FIN" and page 1 sends "INICIO" with action
                            // CondunctoresElecon.FragTM and an empty MSN; other positions send
                            // nothing.
                            switch (position) {
                                case 0:
                                    BroFrame(getContext(), "CondunctoresElecon.FragTM", "", "FIN");
                                    break;
                                case 1:
                                    BroFrame(getContext(), "CondunctoresElecon.FragTM", "", "INICIO");
                                    break;
                                default:
                            }

                        }
                    });

                }
            },0);
        }

        return v;
    }

    /**
     * Sends a broadcast for ACTION that carries the TIPO and MSN extras.
     */
    static void BroFrame(Context context, String ACTION,String msn,String tipo){
        Intent intent = new Intent(ACTION);
        intent.putExtra("TIPO", tipo);
        intent.putExtra("MSN", msn);
        context.sendBroadcast(intent);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions above 1 would return null, but ModulosFragment never holds more than two
            // titles, so getCount keeps positions at 0 or 1.
            switch (position) {
                case 0:
                    fragment = new TarjetaDetalle();
                    break;
                case 1:
                    fragment = new TarjetaMapa();
                    break;
            }

            return fragment;
        }
        @Override
        public int getCount() {
            return ModulosFragment.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {

            // Each position returns its own entry from ModulosFragment, the list that also sets
            // the page count.
            CharSequence title = null;
            switch (position) {
                case 0:
                    title =ModulosFragment.get(position);
                    break;
                case 1:
                    title =ModulosFragment.get(position);
                    break;
            }
            return title;
        }
    }
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
}
