/*
 * Holds one control entry as a mutable record: text values and one long set through the
 * constructor, plus a Google Maps Polygon and Marker kept alongside them so the map shapes and the
 * row data travel together. Each field has a matching get_/set_ pair, and nothing is validated,
 * converted or computed, so callers read back exactly what they passed in, null included.
 */
package www.elecon.cl.conductoreselecon.Listas;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

public class ListaControles {
    private String ncontrol;
    private String hcontrol;
    /**
     * As a primitive long this value cannot be null, unlike the String fields around it, and needs
     * no parsing before arithmetic.
     */
    private long timecontrol;
    private String min_ma_control;
    private String tipo_ma_control;
    private String min_control;
    private String tipo_control;
    private String vorden;
    /**
     * The four coordinate fields are stored as Strings, so any numeric use needs parsing by the
     * caller; a null or malformed value is accepted here without checks.
     */
    private String Lat1Control;
    private String Lon1Control;
    private String Lat2Control;
    private String Lon2Control;
    /**
     * Poligono and MTitulo are references to live Google Maps objects, so changes made through
     * them, such as remove() or visibility, act on the shapes themselves.
     */
    private Polygon Poligono;
    private Marker MTitulo;

    /**
     * Fourteen arguments in field order, most of them Strings, so swapping two adjacent String
     * arguments still compiles; match them by position against the field list.
     */
    public ListaControles(String ncontrol, String hcontrol, long timecontrol, String min_ma_control, String tipo_ma_control, String min_control, String tipo_control, String vorden, String lat1Control,String lon1Control,String lat2Control,String lon2Control,Polygon Poligono,Marker MTitulo) {
        this.ncontrol = ncontrol;
        this.hcontrol = hcontrol;
        this.timecontrol = timecontrol;
        this.min_ma_control = min_ma_control;
        this.tipo_ma_control = tipo_ma_control;
        this.min_control = min_control;
        this.tipo_control = tipo_control;
        this.vorden = vorden;
        this.Lat1Control = lat1Control;
        this.Lon1Control = lon1Control;
        this.Lat2Control = lat2Control;
        this.Lon2Control = lon2Control;
        this.Poligono=Poligono;
        this.MTitulo=MTitulo;
    }
    public String get_ncontrol() {
        return ncontrol;
    }
    public String get_hcontrol() {
        return hcontrol;
    }
    public long get_timecontrol() {
        return timecontrol;
    }
    public String get_min_ma_control() {
        return min_ma_control;
    }
    public String get_tipo_ma_control() {
        return tipo_ma_control;
    }
    public String get_min_control() {
        return min_control;
    }
    public String get_tipo_control() {
        return tipo_control;
    }
    public String get_vorden() {
        return vorden;
    }
    public String get_Lat1Control() {
        return Lat1Control;
    }
    public String get_Lon1Control() {
        return Lon1Control;
    }
    public String get_Lat2Control() {
        return Lat2Control;
    }
    public String get_Lon2Control() {
        return Lon2Control;
    }
    public Polygon get_Poligono(){return Poligono;}
    public Marker get_MTitulo(){return MTitulo;}

    public void set_ncontrol(String ncontrol) {
        this.ncontrol = ncontrol;
    }
    public void set_hcontrol(String hcontrol) {
        this.hcontrol = hcontrol;
    }
    public void set_timecontrol(long timecontrol) {
        this.timecontrol = timecontrol;
    }
    public void set_min_ma_control(String min_ma_control) {
        this.min_ma_control = min_ma_control;
    }
    public void set_tipo_ma_control(String tipo_ma_control) {
        this.tipo_ma_control = tipo_ma_control;
    }
    public void set_min_control(String min_control) {
        this.min_control = min_control;
    }
    public void set_tipo_control(String tipo_control) {
        this.tipo_control = tipo_control;
    }
    public void set_vorden(String vorden) {
        this.vorden = vorden;
    }
    public void set_Lat1Control(String lat1Control) {
        Lat1Control = lat1Control;
    }
    public void set_Lon1Control(String lon1Control) {
        Lon1Control = lon1Control;
    }
    public void set_Lat2Control(String lat2Control) {
        Lat2Control = lat2Control;
    }
    public void set_Lon2Control(String lon2Control) {
        Lon2Control = lon2Control;
    }
    /**
     * Only the reference is swapped: a Polygon or Marker stored here before stays on its map until
     * remove() is called on it, so remove it first if the old shape should disappear.
     */
    public void set_Poligono(Polygon Poligono){this.Poligono=Poligono;}
    public void set_MTitulo(Marker MTitulo){this.MTitulo=MTitulo;}
}
