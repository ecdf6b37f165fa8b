/*
 * Holds one row of data: Strings and int counters fixed at construction and read through get_
 * methods, plus an icon resource id. The icon is the only field with a setter; it starts as the
 * arrow-down drawable, and set_Icon lets a caller replace it with another drawable id.
 */
package www.elecon.cl.conductoreselecon.Listas;

import www.elecon.cl.conductoreselecon.R;

public class ListaSalidas {
    private String mCa_tarjetasalida;
    private String mHora;
    private String mMaquina;
    private String mCvariante;
    /**
     * No relation between the five int counts is checked here; for example mCcok plus mCcbad need
     * not equal mCcontroles.
     */
    private int mCcontroles;
    private int mCcok;
    private int mCcbad;
    private int mCcsd;
    private int mCcab;
    private String mMulta;
    private String mMultap;
    private String mMultae;
    private int mIcon;

    public ListaSalidas(String mCa_tarjetasalida,String mHora,String mMaquina, String mCvariante, int mCcontroles, int mCcok, int mCcbad, int mCcsd, int mCcab, String mMulta, String mMultap, String mMultae) {
        this.mCa_tarjetasalida = mCa_tarjetasalida;
        this.mHora = mHora;
        this.mMaquina = mMaquina;
        this.mCvariante = mCvariante;
        this.mCcontroles = mCcontroles;
        this.mCcok = mCcok;
        this.mCcbad = mCcbad;
        this.mCcsd = mCcsd;
        this.mCcab = mCcab;
        this.mMulta = mMulta;
        this.mMultap = mMultap;
        this.mMultae = mMultae;
        // Every new instance starts with this drawable id whatever the arguments; R.drawable ids
        // are generated at build time, so keep the id only in memory, not in stored data.
        this.mIcon = R.drawable.ic_keyboard_arrow_down_black_24dp;
    }

    public String get_Ca_tarjetasalida() {
        return mCa_tarjetasalida;
    }
    public String get_Hora() {
        return mHora;
    }
    public String get_Maquina() {
        return mMaquina;
    }
    public String get_Cvariante() {
        return mCvariante;
    }
    public int get_Ccontroles() {
        return mCcontroles;
    }
    public int get_Ccok() {
        return mCcok;
    }
    public int get_Ccbad() {
        return mCcbad;
    }
    public int get_Ccsd() {
        return mCcsd;
    }
    public int get_Ccab() {
        return mCcab;
    }
    public String get_Multa() {
        return mMulta;
    }
    public String get_Multap() {
        return mMultap;
    }
    public String get_Multae() {
        return mMultae;
    }
    public int get_Icon() {
        return mIcon;
    }

    public void set_Icon(int mIcon) {
        this.mIcon = mIcon;
    }
}
