/*
 * Holds one row of thirteen String values plus two ints, an icon resource id and an update marker;
 * the ints are the only fields with setters, while the Strings are fixed at construction and read
 * through getters. Getter names mix get_ and get styles, and the one for color is getColorr.
 */
package www.elecon.cl.conductoreselecon.Listas;

import www.elecon.cl.conductoreselecon.R;

public class ListaSalidasDiarias {
    private String mCa_tarjetasalida;
    private String mHora;
    private String mMaquina;
    private String nombrevariante;
    private String variante;
    private String salida;
    private String llegada;
    private String retorno;
    private String ab;

    private String color;

    private String frecuencia;
    private String tiempo;
    private String estado;

    private int mIcon;
    /**
     * Starts at -1 in the constructor and changes only through set_update, so a caller can test
     * for -1 to see whether it still holds its initial value.
     */
    private int update;

    /**
     * Parameter order differs from field order: the second argument is salida and the sixth is
     * mHora, so a call written in field order would store each of those two values in the other's
     * field with no compile error.
     */
    public ListaSalidasDiarias(String mCa_tarjetasalida,String  salida,String mMaquina, String nombrevariante,String  variante, String mHora,String llegada,String retorno,String ab, String color,String frecuencia,String tiempo,String estado) {
        this.mCa_tarjetasalida = mCa_tarjetasalida;
        this.mHora = mHora;
        this.mMaquina = mMaquina;
        this.nombrevariante = nombrevariante;
        this.variante = variante;

        this.salida = salida;
        this.llegada = llegada;
        this.retorno = retorno;
        this.ab=ab;
        this.color=color;
        this.frecuencia=frecuencia;
        this.tiempo = tiempo;
        this.estado = estado;

        // Every new instance starts with the arrow-down drawable; set_Icon replaces it.
        this.mIcon = R.drawable.ic_keyboard_arrow_down_black_24dp;
        this.update = -1;
    }

    public int get_update() {
        return update;
    }
    public void set_update(int uptate) {
        this.update = uptate;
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
    public String getNombrevariante() {
        return nombrevariante;
    }
    public String get_variante() {
        return variante;
    }


    public String getSalida() {
        return salida;
    }

    public String getLlegada() {
        return llegada;
    }
    public String getFrecuencia() {
        return frecuencia;
    }

    public String getRetorno() {
        return retorno;
    }

    public String getColorr() {
        return color;
    }

    public String getEstado() {
        return estado;
    }

    public String getTiempo() {
        return tiempo;
    }

    public String getAb() {
        return ab;
    }



    public int get_Icon() {
        return mIcon;
    }

    public void set_Icon(int mIcon) {
        this.mIcon = mIcon;
    }
}
