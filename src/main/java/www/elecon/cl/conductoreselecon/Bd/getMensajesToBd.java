/*
 * Background sync of messages from the server into the local mensajes table. It posts the token,
 * the last stored message version VSMEN and the IMEI from the "ConductoresElecon" preferences. On
 * an OK reply it inserts each message in DATA whose CID_MD is not yet stored, saves the reply's VS
 * as the new VSMEN, and then posts the comma-joined ids back as received. The callback runs once
 * doInBackground returns.
 */
package www.elecon.cl.conductoreselecon.Bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.elecon.cl.conductoreselecon.Utils.HTTP;

public class getMensajesToBd extends AsyncTask<Void, Integer, String> {
    private String mServerUrl;
    private Bd mBD;
    private Runnable mRunCallback;
    private Context mCtx;
    /**
     * Holds the version read at the start; "-1" means none was stored.
     */
    private String VSMEN = "-1";

    public getMensajesToBd(Context context, String serverUrl, Bd bd, Runnable runCallback) {
        mBD = bd;
        mServerUrl = serverUrl;
        mCtx = context;
        mRunCallback = runCallback;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected String doInBackground(Void... args) {
        String result = "MAL";


        SharedPreferences ss = mCtx.getSharedPreferences("ConductoresElecon",
                Context.MODE_PRIVATE);
        VSMEN=ss.getString("VSMEN", "-1");

        String token = ss.getString("TOKEN", "");
        String vsmen = ss.getString("VSMEN", "-1");
        String imei = ss.getString("IMEI", "0");


        Map<String, String> params = new HashMap<String, String>();
        params.put("tipo", "MENSAJES");
        params.put("token", token);
        params.put("from", "elecon");
        params.put("vsmen", vsmen);
        params.put("imei", imei);


        try {
            String get_ws = HTTP.post(mServerUrl, params);
            result = get_ws;
            Log.i("getMensajesToBd", get_ws);
            String datos = null;
            if (get_ws != null) {
                try {

                    JSONObject jsonObject = new JSONObject(get_ws.trim());
                    Boolean OK = jsonObject.getBoolean("OK");
                    Boolean TOKEN_BAD = jsonObject.getBoolean("TOKEN_BAD");
                    // DATA and VS are read before OK is tested, so a reply missing either key
                    // fails with JSONException and nothing is written, even when OK is true.
                    datos= jsonObject.getString("DATA");
                    String VS = jsonObject.getString("VS");

                    if (OK) {
                        mBD = new Bd(mCtx);
                        mBD.abrir("Escribir");
                         String TABLA = Bd.ID_TABLA_MENSAJES;
                        // Sin versión previa se descartan los mensajes guardados
                        if (VSMEN.equals("-1"))
                            mBD.Bd_query_transaccion("delete from " + TABLA);
                        JSONObject jsonObject_DAT ;
                        // DATA is itself a JSON string holding an array, so it is parsed a second
                        // time.
                        JSONArray jArray = new JSONArray(datos.trim());
                        String idMsn_read = "";
                        for (int i = 0; i < jArray.length(); i++) {
                            jsonObject_DAT = jArray.getJSONObject(i);


                            // Each field is read with getString, so a missing field aborts the
                            // loop with JSONException; rows already inserted stay, but VSMEN is
                            // not updated and no receipt is posted.
                            String CID_MD = jsonObject_DAT.getString("CID_MD");
                            String CID_M = jsonObject_DAT.getString("CID_M");
                            String CID_D = jsonObject_DAT.getString("CID_D");
                            String LEIDO_M = jsonObject_DAT.getString("LEIDO_M");
                            String TITULO_M = jsonObject_DAT.getString("TITULO_M");
                            String SUBTITULO_M = jsonObject_DAT.getString("SUBTITULO_M");
                            String CUERPO_M = jsonObject_DAT.getString("CUERPO_M");
                            String FECHA_M = jsonObject_DAT.getString("FECHA_M");



                            // es_igual turns true if any row already has this CID_MD, so a
                            // repeated message is neither inserted twice nor changed.
                            Boolean es_igual = false;
                            String q_select_igual = "select CID_MD  from " + TABLA + " where CID_MD='" + CID_MD.replace("'", "''") + "' ";
                            Cursor cursor = mBD.Bd_query_select(q_select_igual);
                            if (cursor.moveToFirst()) {
                                do {
                                    es_igual = true;
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                            if (!es_igual) {
                                // Every value is quoted and its single quotes are doubled, so the
                                // text of a title or body cannot end the SQL literal.
                                String query = "insert into " + TABLA + "" + "" + "(CID_MD,CID_M,CID_D,LEIDO_M,TITULO_M,SUBTITULO_M,CUERPO_M,FECHA_M)" + "" +
                                        "" + "" + "values ('" + CID_MD.replace("'", "''") + "','" + CID_M.replace("'", "''") + "','" + CID_D.replace("'", "''") + "','" + LEIDO_M.replace("'", "''") + "','" + TITULO_M.replace("'", "''") + "','" + SUBTITULO_M.replace("'", "''") + "','" + CUERPO_M.replace("'", "''") + "','" + FECHA_M.replace("'", "''") + "')";

                                mBD.Bd_query_transaccion(query);
                            }

                            // Ids are collected for every message in the reply, whether stored
                            // before or not; for CID_MD 7 then 9 the list becomes "7,9".
                            if (idMsn_read.equals("")) {
                                idMsn_read = CID_MD;
                            } else {
                                idMsn_read = idMsn_read + "," + CID_MD;
                            }
                        }

                        // VS is saved only after the loop, so the next run asks the server from
                        // this version on.
                        SharedPreferences.Editor editor = ss.edit();
                        editor.putString("VSMEN",VS);
                        editor.apply();

                        mBD.close();


                        // The receipt is sent only when DATA held at least one message; its reply
                        // becomes the task result, or null if that post throws.
                        if (!idMsn_read.equals("")) {
                            Map<String, String> params_r = new HashMap<String, String>();
                            params_r.put("tipo", "MENSAJES_RECIBIDOS");
                            params_r.put("token", token);
                            params_r.put("idsMsn", idMsn_read);
                            try {
                                String get_ws_r = HTTP.post(mServerUrl, params_r);
                                result = get_ws_r;
                                Log.i("MENSAJES_RECIBIDOS", get_ws_r);

                            } catch (IOException e) {
                                result = null;
                            }

                        }

                        mBD.close();
                    }
                } catch (JSONException e) {
                       }
            }

        } catch (IOException e) {
            // A network failure on the first post ends the task with null; onPostExecute still
            // runs the callback.
            return null;
        }
        return result;

    }


    @Override
    protected void onPostExecute(String datos) {
        mRunCallback.run();

    }

    @Override
    protected void onCancelled() {

    }
}
