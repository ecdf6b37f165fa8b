/*
 * Holds one row of twelve String values, all set by the constructor and each readable and
 * replaceable through its own get_/set_ pair. No value is parsed, trimmed or validated, so times,
 * coordinates and amounts come back exactly as supplied, null included.
 */
package www.elecon.cl.conductoreselecon.Listas;

public class ListaSalidasControles {
    private String vorden;
    private String ncontrol;
    private String sentido;
    /**
     * Unlike ListaControles, this row holds only the four coordinate Strings and no map objects,
     * so any map shape must be built by the caller after parsing them.
     */
    private String Lat1Control;
    private String Lon1Control;
    private String Lat2Control;
    private String Lon2Control;
    /**
     * horaProgra and horaReal are free text; comparing them as Strings orders correctly only when
     * both share a fixed zero-padded layout, since "9:05" sorts after "10:00" but "09:05" sorts
     * before it, so parse both with one format before comparing.
     */
    private String horaProgra;
    private String horaReal;
    private String multa;
    private String ctipo;
    private String ntipo;

    /**
     * All twelve parameters are Strings, so the compiler cannot catch two swapped arguments; pass
     * them in the order of the field list above.
     */
    public ListaSalidasControles (String vorden, String ncontrol,String sentido,String Lat1Control,String Lon1Control,String Lat2Control,String Lon2Control, String horaProgra, String horaReal,String multa,String ctipo,String ntipo) {
        this.vorden = vorden;
        this.ncontrol = ncontrol;
        this.sentido = sentido;
        this.Lat1Control = Lat1Control;
        this.Lon1Control = Lon1Control;
        this.Lat2Control = Lat2Control;
        this.Lon2Control = Lon2Control;
        this.horaProgra = horaProgra;
        this.horaReal = horaReal;
        this.multa = multa;
        this.ctipo=ctipo;
        this.ntipo=ntipo;
    }
    public String get_vorden() {
        return vorden;
    }
    public String get_ncontrol() {
        return ncontrol;
    }
    public String get_sentido() {
        return sentido;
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
    public String get_horaProgra() {
        return horaProgra;
    }
    public String get_horaReal() {
        return horaReal;
    }
    public String get_multa() {
        return multa;
    }
    public String get_ctipo() {
        return ctipo;
    }
    public String get_ntipo() {
        return ntipo;
    }


    public void set_vorden(String vorden){
        this.vorden=vorden;
    }
    public void set_ncontrol (String ncontrol){
        this.ncontrol=ncontrol;
    }
    public void set_sentido (String sentido){
        this.sentido=sentido;
    }
    public void set_Lat1Control (String Lat1Control){
        this.Lat1Control=Lat1Control;
    }
    public void set_Lon1Control (String Lon1Control){
        this.Lon1Control=Lon1Control;
    }
    public void set_Lat2Control (String Lat2Control){
        this.Lat2Control=Lat2Control;
    }
    public void set_Lon2Control (String Lon2Control){
        this.Lon2Control=Lon2Control;
    }
    public void set_horaProgra (String horaProgra){
        this.horaProgra=horaProgra;
    }
    public void set_horaReal (String horaReal){
        this.horaReal=horaReal;
    }
    public void set_multa (String multa){
        this.multa=multa;
    }
    public void set_ctipo (String ctipo){
        this.ctipo=ctipo;
    }
    public void set_ntipo (String ntipo){
        this.ntipo=ntipo;
    }
}
