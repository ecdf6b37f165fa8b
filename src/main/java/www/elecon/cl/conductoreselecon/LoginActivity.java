/*
 * onCreate wires the button to intentarLogin. That method checks the input and the connection on
 * the UI thread, then runs UserLogin. UserLogin's doInBackground posts a LOGIN form, and its
 * onPostExecute parses the JSON reply back on the UI thread. mAuthTask is set before execute and
 * cleared in onPostExecute and onCancelled, which makes it the guard against parallel requests. On
 * an OK reply the session keys are stored and the activity finishes; any other reply puts a
 * message in LoginEstado.
 */
package www.elecon.cl.conductoreselecon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import www.elecon.cl.conductoreselecon.Utils.ConnectionDetector;
import www.elecon.cl.conductoreselecon.Utils.HTTP;

/**
 * Asks for the driver's RUT and password and checks them with the central server. On OK the
 * session is stored and the activity finishes, so MainActivity resumes its start-up.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText LoginRut;
    private EditText LoginClave;
    private Button LoginEntrar;
    private ProgressBar LoginProgress;
    private TextView LoginEstado;

    private UserLogin mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        LoginRut = (EditText) findViewById(R.id.LoginRut);
        LoginClave = (EditText) findViewById(R.id.LoginClave);
        LoginEntrar = (Button) findViewById(R.id.LoginEntrar);
        LoginProgress = (ProgressBar) findViewById(R.id.LoginProgress);
        LoginEstado = (TextView) findViewById(R.id.LoginEstado);

        LoginEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentarLogin();
            }
        });
    }

    private void intentarLogin() {
        // One request at a time.
        if (mAuthTask != null) return;

        // The RUT is trimmed but the password is not, so spaces in the password are sent as typed.
        String rut = LoginRut.getText().toString().trim();
        String clave = LoginClave.getText().toString();
        if (rut.equals("") || clave.equals("")) {
            LoginEstado.setText("Ingrese su RUT y su clave");
            return;
        }
        // Checked before starting the task, so nothing is sent while offline; a server that cannot
        // be reached still comes back as a null result.
        if (!new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
            LoginEstado.setText("Necesito Internet para continuar");
            return;
        }

        LoginEstado.setText("");
        LoginProgress.setVisibility(View.VISIBLE);
        // The disabled button and the mAuthTask check together block a second tap while a request
        // is running.
        LoginEntrar.setEnabled(false);
        mAuthTask = new UserLogin(rut, clave);
        mAuthTask.execute();
    }

    public class UserLogin extends AsyncTask<Void, Void, String> {
        private final String mRut, mClave;

        UserLogin(String rut, String clave) {
            mRut = rut;
            mClave = clave;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when HTTP.post throws IOException (no connection or a status other than
            // 200), which onPostExecute reports as "could not connect".
            String result = null;
            SharedPreferences CE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE);

            Map<String, String> data = new HashMap<String, String>();
            data.put("tipo", "LOGIN");
            data.put("rut", mRut);
            data.put("clave", mClave);
            // Falls back to "0" for the IMEI and "" for FCM_ID if start-up never stored them.
            data.put("imei", CE.getString("IMEI", "0"));
            data.put("FCM_ID", CE.getString("FCM_ID", ""));
            // Logs only the parameter names, which keeps the RUT and password out of this log
            // line.
            Log.i("MENSAJE", "LOGIN : " + data.keySet());

            try {
                result = HTTP.post(MainActivity.serverUrl, data);
            } catch (IOException e) {
                Log.e("LOGIN", "" + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String res) {
            // Cleared before any return path, so the user can always try again.
            mAuthTask = null;
            LoginProgress.setVisibility(View.GONE);
            LoginEntrar.setEnabled(true);

            if (res == null) {
                LoginEstado.setText("No se pudo conectar con el servidor");
                return;
            }
            try {
                JSONObject obj = new JSONObject(res.trim());
                // A missing or non-boolean OK throws JSONException. So does a missing NOM, TOKEN
                // or SU, and since that happens before apply, none of the keys are saved.
                if (obj.getBoolean("OK")) {
                    // The keys MainActivity reads at start-up; nothing is stored on a refusal.
                    SharedPreferences.Editor CEE = getSharedPreferences("ConductoresElecon", Context.MODE_PRIVATE).edit();
                    CEE.putBoolean("SESION", true);
                    CEE.putString("RUT", mRut);
                    CEE.putString("NOM", obj.getString("NOM"));
                    CEE.putString("TOKEN", obj.getString("TOKEN"));
                    CEE.putBoolean("SU", obj.getBoolean("SU"));
                    // apply updates the in-memory preferences at once, so MainActivity reads the
                    // session as soon as it resumes.
                    CEE.apply();
                    finish();
                } else {
                    // Shows the server's MSN if present, otherwise the default text.
                    LoginEstado.setText(obj.optString("MSN", "RUT o clave incorrecta"));
                }
            } catch (JSONException e) {
                LoginEstado.setText("Respuesta no válida del servidor");
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }
}
