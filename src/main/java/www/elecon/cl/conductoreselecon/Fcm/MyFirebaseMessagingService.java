/*
 * Handles incoming Firebase data messages: it wakes the screen, parses the "data" entry as JSON
 * holding payload, message and title, then branches on the payload's TIPO. "UPDATE" posts a fixed
 * notification that opens this package's store listing, and "MENSAJE" posts a notification that
 * reopens MainActivity with the message id. "MENSAJE" also starts getMensajesToBd with a callback
 * that broadcasts "CMEN" and "RELOAD" through BroFrame. Any exception along the way is logged and
 * the message is dropped, and a nested thread class can post an alert confirmation using the rut
 * and imei saved in the "PropMaq" preferences.
 */
package www.elecon.cl.conductoreselecon.Fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import www.elecon.cl.conductoreselecon.Bd.Bd;
import www.elecon.cl.conductoreselecon.Bd.getMensajesToBd;
import www.elecon.cl.conductoreselecon.MainActivity;
import www.elecon.cl.conductoreselecon.R;
import www.elecon.cl.conductoreselecon.Utils.ConnectionDetector;
import www.elecon.cl.conductoreselecon.Utils.HTTP;
import www.elecon.cl.conductoreselecon.Utils.WakeLocker;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Encender pantalla
        if (!WakeLocker.isHeld()) {
            WakeLocker.acquire(getApplicationContext());
        }

        // Of the data map, only the "data" entry is read below.
        Map data = remoteMessage.getData();
        String dat;


            Log.i("FCM", "" + data);

        try {
            dat = (String) data.get("data");
            // A value that is not a JSON object string makes this parse throw, which sends control
            // to the catch at the end.
            JSONObject extraData = new JSONObject(dat);
            // getString throws when a key is absent, so payload, message and title are all
            // required even for UPDATE, which ignores message and title; for example
            // {"payload":"{\"TIPO\":\"UPDATE\"}","message":"x","title":"y"} passes.
            String payload = extraData.getString("payload");
            String m = extraData.getString("message");
            String titulo = extraData.getString("title");

            // payload is itself a JSON string nested inside the outer object, so it is parsed a
            // second time to reach TIPO.
            JSONObject jsonObject = new JSONObject(payload);
            String tipo = jsonObject.getString("TIPO");
            Log.i("FCM", "" + tipo);

            // A TIPO other than UPDATE or MENSAJE matches neither branch and posts nothing.
            if (tipo.equals("UPDATE")) {
                Log.i("UPDATE", "UPDATE");
                Context context = getApplicationContext();

                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The market: URI built from the package name opens this app's store listing when
                // the notification is tapped.
                Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                PendingIntent pendingIntentUpdater = PendingIntent.getActivity(this, 0, ii, 0);
                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, "www.elecon.cl.conductoreselecon_1")
                                .setSmallIcon(R.drawable.ic_cellphone_arrow_down_white_24dp)
                                .setAutoCancel(true) // permite cerrar la notificacion
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                        R.mipmap.ic_launcher))
                                .setContentTitle("Actualización pendiente")
                                .setContentText("Presiona aquí")
                                .setAutoCancel(true)
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                .setLights(Color.RED, 3000, 3000)
                                .setContentIntent(pendingIntentUpdater)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setDefaults(Notification.DEFAULT_SOUND);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("www.elecon.cl.conductoreselecon_1");
                }

                //Notificacion Android 8+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                    NotificationChannel notificationChannel = new NotificationChannel("www.elecon.cl.conductoreselecon_1", "Elecon", importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }
                }
                // The fixed id 0 makes each new UPDATE notification replace the previous one.
                mNotificationManager.notify(0, builder.build());
            }
            else if (tipo.equals("MENSAJE")){
                String dat2;
                // DATA is yet another JSON string, trimmed before parsing; its IDM must be an
                // integer string because it is parsed with Integer.parseInt below, and a
                // non-numeric IDM throws before any notification is posted.
                dat2 = jsonObject.getString("DATA");
                JSONObject extraData2 = new JSONObject(dat2.trim());
                String idm = extraData2.getString("IDM");

                Intent ii = new Intent(this,MainActivity.class);
                // NEW_TASK lets the activity start from a service context, and CLEAR_TOP brings an
                // existing MainActivity to the top rather than stacking another.
                ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ii.putExtra("FROM", "MENSAJE");
                ii.putExtra("IDM", idm);

                // IDM doubles as the request code, and FLAG_CANCEL_CURRENT replaces an earlier
                // pending intent with the same code, so a tap carries the latest extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(idm), ii, PendingIntent.FLAG_CANCEL_CURRENT);

                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, "www.elecon.cl.conductoreselecon_1")
                                .setSmallIcon(R.drawable.ic_email_outline_white_24dp)
                                .setAutoCancel(true) // permite cerrar la notificacion
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                        R.mipmap.ic_launcher))
                                .setContentTitle(titulo)
                                .setContentText(m)
                                .setAutoCancel(true)
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                .setLights(Color.RED, 3000, 3000)
                                .setContentIntent(pendingIntent)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setDefaults(Notification.DEFAULT_SOUND);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("www.elecon.cl.conductoreselecon_1");
                }

                //Notificacion Android 8+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                    NotificationChannel notificationChannel = new NotificationChannel("www.elecon.cl.conductoreselecon_1", "Elecon", importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }
                // Using IDM as the notification id keeps messages with different ids as separate
                // notifications, for example IDM 42 and 43, while a repeat of 42 replaces the
                // first one.
                notificationManager.notify(Integer.parseInt(idm), builder.build());


                // getMensajesToBd gets the server endpoint, a new Bd and a callback; the callback
                // sends "CMEN" to the "Pentacrono.MAIN" action and "RELOAD" to
                // "conductoreselecon.FragMensajes", both with an empty MSN.
                getMensajesToBd getMensajesToBd = new getMensajesToBd(getApplicationContext(),
                        "https://api.example/sitio/sistemas/sgdo/peticiones/peticiones_conductores_token.php",
                        new Bd(getApplicationContext()),
                        new Runnable() {
                            @Override
                            public void run() {
                                BroFrame(getApplicationContext(), "Pentacrono.MAIN", "", "CMEN");
                                BroFrame(getApplicationContext(), "conductoreselecon.FragMensajes", "", "RELOAD");
                            }
                        });
                getMensajesToBd.execute();
            }
        } catch (Exception e){
            // This catch also covers the JSON and number-format failures above; only the message
            // is logged and the notification work stops at the failing step.
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Thread that sends one alert confirmation to the server; the alert value is fixed at
     * construction and read in run().
     */
    private class ConfirmaAlerta extends Thread {

        private String cevemaq_alerta;

        private ConfirmaAlerta(String data) {
            this.cevemaq_alerta = data;
        }

        /**
         * Run through start() so the blocking post happens off the caller's thread; nothing is
         * sent when ConnectionDetector reports no internet connection.
         */
        public void run() {
            if (new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {

                Map<String, String> params = new HashMap<String, String>();
                String ret;
                // Datos para actualizar las alertas, rut y imei
                String tipo = "CEV";
                SharedPreferences prefs = getSharedPreferences("PropMaq", MODE_PRIVATE);
                // The stored "Rut" and "Imei" are used when set; otherwise the defaults shown here
                // are sent.
                String rut = prefs.getString("Rut", "12345678-9");
                String imei = prefs.getString("Imei", "0");
                params.put("tipo", tipo);
                params.put("cevemaq_alerta", this.cevemaq_alerta);
                params.put("rut", rut);
                params.put("imei", imei);

                try {
                    // The server reply is only logged, and an IOException ends the thread without
                    // logging.
                    ret = HTTP.post("https://api.example/sitio/sistemas/sgdo/peticiones/peticiones_conductores_token.php", params);
                    Log.i("", ret);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same broadcast shape as BroadSend, with action broadcastName and extras "TIPO" and "MSN"; it
     * is static so the anonymous callback above can call it with the application context.
     */
    static void BroFrame(Context context, String broadcastName, String msn, String tipo){
        Intent intent = new Intent(broadcastName);
        intent.putExtra("TIPO", tipo);
        intent.putExtra("MSN", msn);
        context.sendBroadcast(intent);
    }
}
