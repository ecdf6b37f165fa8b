package www.elecon.cl.conductoreselecon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows what start-up stored about the app: its version, the published version, the device id
 * and the push token.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle("Información");

        SharedPreferences CE = getSharedPreferences("ConductoresElecon", MODE_PRIVATE);
        ((TextView) findViewById(R.id.InfoVersionLocal)).setText(CE.getString("localVersion", ""));
        ((TextView) findViewById(R.id.InfoVersionRemota)).setText(CE.getString("remoteVersion", ""));
        ((TextView) findViewById(R.id.InfoImei)).setText(CE.getString("IMEI", ""));
        ((TextView) findViewById(R.id.InfoFcm)).setText(CE.getString("FCM_ID", ""));
    }
}
