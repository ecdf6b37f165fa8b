/*
 * Background task that asks the server to delete messages and, when the server answers OK, deletes
 * the matching row from the local mensajes table. It reads the token from the "ConductoresElecon"
 * preferences, posts it with the ids, and runs the callback on the UI thread once the work ends.
 */
package www.elecon.cl.conductoreselecon.Bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.elecon.cl.conductoreselecon.Utils.HTTP;

public class deleteMensajesToBd  extends AsyncTask<Void, Integer, String>
{
    private String mServerUrl;
    private Bd mBD;
    private Runnable mRunCallback;
    private Context mCtx;
    private String  midsMsn;

    public deleteMensajesToBd(Context context, String serverUrl, Bd bd, String mIdsMsn, Runnable runCallback)
    {
        mBD=bd;
        mServerUrl=serverUrl;
        mCtx=context;
        mRunCallback=runCallback;
        midsMsn=mIdsMsn;
    }
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();


    }
    @Override
    protected String doInBackground(Void... args) {
        // Overwritten by the server reply at once, or set to null when the post throws
        // IOException; onPostExecute does not read it.
        String result="MAL";
        SharedPreferences  ss= mCtx.getSharedPreferences("ConductoresElecon",
                Context.MODE_PRIVATE);


        String token=ss.getString("TOKEN","");


        Map<String, String> params = new HashMap<String, String>();
        params.put("tipo", "MENSAJES_ELIMINADOS");
        params.put("token",token);
        params.put("idsMsn",midsMsn);


        try
        {
            String get_ws = HTTP.post(mServerUrl, params);
            result=get_ws;
            Log.i("readMensajesToBd",get_ws);
            if(get_ws!=null)
            {

                try
                {
                     JSONObject jsonObject = new JSONObject(get_ws.trim());
                     Boolean OK = jsonObject.getBoolean("OK");
                     // getBoolean throws JSONException when a key is missing or not boolean, which
                     // skips the local delete but still lets the callback run.
                     Boolean TOKEN_BAD = jsonObject.getBoolean("TOKEN_BAD");

                    if (OK)
                    {
                        // A fresh Bd opened for writing replaces the one passed in, and it is
                        // closed right after the single statement.
                        mBD=new Bd(mCtx);
                        mBD.abrir("Escribir");
                        // The whole id string is compared to CID_MD as one value, with single
                        // quotes doubled so the SQL literal stays closed.
                        mBD.Bd_query_transaccion("delete from  " + "mensajes" + "  where CID_MD ='" + midsMsn.replace("'", "''") + "' ");
                        mBD.close();

                    }

                } catch (JSONException e)
                {
                }
            }
        }
        catch (IOException e) {
            result= null;
        }
        return result;
    }


    @Override
    protected void onPostExecute(String datos)
    {
        mRunCallback.run();

    }

    @Override
    protected void onCancelled()
    {

    }
}
