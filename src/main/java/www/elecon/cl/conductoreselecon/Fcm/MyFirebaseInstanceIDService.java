/*
 * Stores the device's Firebase registration token in the private "ConductoresElecon" preferences
 * under "FCM_ID" each time Firebase reports a refresh, and stores an empty string instead if a
 * string resource lookup fails. It also offers a static helper that broadcasts an intent carrying
 * "TIPO" and "MSN" extras.
 */
package www.elecon.cl.conductoreselecon.Fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import www.elecon.cl.conductoreselecon.R;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {

        //getting the shared preferences
        SharedPreferences prefs = getSharedPreferences("ConductoresElecon", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The sender-id resource lookup is inside the try, so a missing string resource skips the
        // token read and lands in the catch, which still writes "FCM_ID" so the key exists.
        try {
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
            String senderId = getResources().getString(R.string.gcm_defaultSenderId);
            String token = instanceID.getToken();
            Log.d(TAG, "FCM Registration Token: " + token);
            editor.putString("FCM_ID", token);
            // commit() writes synchronously, so the saved token is on disk before onTokenRefresh
            // returns.
            editor.commit();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "FCM Registration Token: " + "NO1");
            editor.putString("FCM_ID", "");
            editor.commit();
        }
    }

    /**
     * Builds an intent whose action is broadcastName, attaches tipo as "TIPO" and msn as "MSN",
     * and sends it to receivers registered for that action.
     */
    static void BroadSend(Context context, String broadcastName, String msn, String tipo){
        Intent intent = new Intent(broadcastName);
        intent.putExtra("TIPO", tipo);
        intent.putExtra("MSN", msn);
        context.sendBroadcast(intent);
    }
}
