/*
 * Holds one row of four String values, set through the constructor and each replaceable afterwards
 * through its own set_ method; nothing is parsed or checked.
 */
package www.elecon.cl.conductoreselecon.Listas;

public class ListaPrepagos {
    private String Cprepago;
    private String Finicio;
    private String Ffin;
    /**
     * Valor is kept as a String, so arithmetic or ordering by amount needs the caller to parse it
     * first.
     */
    private String Valor;

    public ListaPrepagos(String Cprepago, String Finicio, String Ffin, String Valor) {
        this.Cprepago = Cprepago;
        this.Finicio = Finicio;
        this.Ffin = Ffin;
        this.Valor = Valor;
    }
    public String get_Cprepago() {
        return Cprepago;
    }
    public String get_Finicio() {
        return Finicio;
    }
    public String get_Ffin() {
        return Ffin;
    }
    public String get_Valor() {
        return Valor;
    }


    public void set_Cprepago(String Cprepago) {this.Cprepago=Cprepago;}
    public void set_Finicio(String Finicio){this.Finicio=Finicio;}
    public void set_Ffin(String Ffin) {
        this.Ffin=Ffin;
    }
    public void set_Valor(String Valor) {
        this.Valor=Valor;
    }
}
