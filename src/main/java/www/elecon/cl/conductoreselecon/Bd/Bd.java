/*
 * Wraps one SQLite database of three tables behind a small API: callers build a Bd with a Context,
 * open it with abrir("Escribir") or abrir("Leer"), run raw SQL through the Bd_query methods or
 * compiled statements, and close it when done. The nested SQLiteHelper creates the tables on first
 * open. On an upgrade to version 5 it rebuilds the lineas table and wipes the stored session
 * through clearSessonFinish. That wipe uses the SharedPreferences given to setShared, so setShared
 * must come before abrir whenever the stored database may be older.
 */
package www.elecon.cl.conductoreselecon.Bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class Bd
{
    private Context CTX;
    private SQLiteHelper SqlHelper;
    /**
     * Raising this number makes the next abrir run onUpgrade on an existing database file.
     */
    static private final int VERSION_DB = 5;
    static private final String NOMBRE_DB = "bdconductoreselecon.db";
    static private final String ID_TABLA_LINEAS="lineas";
    static public final String ID_TABLA_SALIDAS="salidas";
    static public final String ID_TABLA_MENSAJES="mensajes";
    private SQLiteDatabase BD;
    private SharedPreferences preferences;
    public Bd(Context context)
    {
        CTX=context;

    }



    public  void setShared(SharedPreferences preferences)
    {
        this.preferences=preferences;
    }
    /**
     * Each call builds a new helper. Any mode other than "Escribir" or "Leer" leaves BD as it was,
     * which is null on a fresh instance, so later calls on it would fail.
     */
    public Bd abrir(String tipo_apertura )
    {
        SqlHelper = new SQLiteHelper(CTX, NOMBRE_DB, null, VERSION_DB);
        if (tipo_apertura.equals("Escribir"))
            BD = SqlHelper.getWritableDatabase();
        else if (tipo_apertura.equals("Leer"))
            BD = SqlHelper.getReadableDatabase();
        return this ;
    }
    public Bd close()
    {
        BD.close();
        return null;
    }

    /**
     * With "TRANSACCION" the SQL runs through execSQL and null is returned; with "SELECT" the
     * caller gets an open Cursor it must close. SQL errors are logged and also yield null, so null
     * alone does not tell success from failure.
     */
    public Cursor Bd_query(String tipo, String query)
    {
        try
        {
            if (tipo.equals("TRANSACCION"))
                BD.execSQL(query);
            else if (tipo.equals("SELECT"))
                return BD.rawQuery(query, null);

        }
        catch(SQLException e)
        {
            Log.e("QUERY",""+e.getMessage());
            e.printStackTrace();
        }


        return null;

    }
    public Bd beginTransaction ( )
    {
        BD.beginTransaction();

        return null;
    }
    public SQLiteStatement compileStatement (String query )
    {
        return BD.compileStatement(query);
    }


    public Bd setTransactionSuccessful ( )
    {
        BD.setTransactionSuccessful();
        return null;
    }

    public Bd endTransaction ( )
    {
        BD.endTransaction();
        return null;
    }

    public Cursor Bd_query_select(String query)
    {
        try
        {
            return BD.rawQuery(query,null);
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns true when execSQL finishes and false when it throws SQLException, so callers can
     * check writes that return no rows.
     */
    public Boolean Bd_query_transaccion(String query)
    {

        Boolean transacion_valida;
        try
        {
            BD.execSQL(query);
            transacion_valida=true;
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            transacion_valida=false;
        }


        return transacion_valida;
    }

    public class SQLiteHelper extends SQLiteOpenHelper
    {

        /**
         * The "\t" only puts whitespace between a column name and its type, so the column is still
         * nombre_linea TEXT.
         */
        String sqlCreate_LINEAS = "CREATE TABLE "+ID_TABLA_LINEAS+" (linea TEXT, estado_cliente TEXT," +
                "nombre_linea "+
                "\t" +
                "TEXT,servidor_linea TEXT,basedato_linea TEXT,estado_linea INTEGER,visible_conductores TEXT,visible_maqadelatras TEXT,visible_conductores_salidas TEXT,ssl_linea TEXT)";
        String sqlCreate_SALIDAS = "CREATE TABLE "+ID_TABLA_SALIDAS+" (catarjeta TEXT, hora TEXT," +
                "maquina "+
                "\t" +
                "TEXT,cvariante TEXT,salida TEXT,nombrevariante INTEGER,llegada TEXT,retorno TEXT,ab TEXT,color TEXT,frecuencia TEXT)";

        String sqlCreate_MENSAJES = "CREATE TABLE "+ID_TABLA_MENSAJES+" (CID_MD INTEGER, CID_M INTEGER, CID_D INTEGER," +
                "LEIDO_M TEXT,TITULO_M TEXT,SUBTITULO_M TEXT,CUERPO_M TEXT,FECHA_M TEXT)";
        public SQLiteHelper(Context contexto, String nombre,
                            SQLiteDatabase.CursorFactory factory, int version)
        {
            super(contexto, nombre, factory, version);
        }



        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(sqlCreate_LINEAS);
            db.execSQL(sqlCreate_SALIDAS);

            db.execSQL(sqlCreate_MENSAJES);


        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int versionAnterior,
                              int versionNueva)
        {
            // Only the step to version 5 changes anything: lineas is dropped and recreated empty,
            // while salidas and mensajes keep their rows, so going from 4 to 5 clears the lines
            // and the session.
            if(versionNueva==5)
            {
                db.execSQL("DROP TABLE IF EXISTS "+ID_TABLA_LINEAS);

                db.execSQL(sqlCreate_LINEAS);
                clearSessonFinish();
            }

            Log.i("BDVERSION",""+versionAnterior+ " "+ versionNueva);

        }
    }

    /**
     * Removes the session keys one by one with apply, which writes asynchronously; preferences
     * must already be set through setShared.
     */
    public void clearSessonFinish()
    {
        preferences.edit().remove("SESION").apply();
        preferences.edit().remove("LINEA").apply();
        preferences.edit().remove("NOM").apply();
        preferences.edit().remove("SU").apply();
        preferences.edit().remove("TOKEN").apply();


    }


}
