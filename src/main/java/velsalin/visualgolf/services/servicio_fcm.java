/*
 * Turns Firebase Cloud Messaging data messages into a single Android notification.
 * onMessageReceived makes sure a high-importance channel exists and copies twelve payload keys
 * into instance fields. It then fetches an icon or poster image through getBitmapFromURL and
 * builds a big-text or big-picture notification, which it posts under a fixed id. Tapping it opens
 * actividad_portada with the whole payload as a JSON string. Exceptions while parsing or building
 * are logged and the message is dropped, while a failed download only leaves the image empty.
 */
package velsalin.visualgolf.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import velsalin.visualgolf.R;
import velsalin.visualgolf.activities.actividad_portada;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class servicio_fcm extends FirebaseMessagingService
{
    public static final String TAG = "FCM";
    /**
     * These hold the values of the latest message only and are overwritten on every call to
     * onMessageReceived.
     */
    public String TIPO, ASUNTO, CUERPO, ENLACE, ADJUNTO, ORIGEN, POSTER, DATO, ICONO, MEDIA, DESTINO, INTERACTIVA;
    public JSONObject object = null;
    public NotificationCompat.Builder builder = null;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_id", "Test Notification Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Notificaciones APP");
            manager.createNotificationChannel(notificationChannel);
        }

        Log.d(TAG, "Message data payload: " + remoteMessage.getData().toString());

        try
        {
            // JSONObject.get throws when a key is absent, so all twelve keys must be present, even
            // ones the chosen type ignores; a "texto" message without "poster" is dropped.
            object = new JSONObject(remoteMessage.getData());
            TIPO = String.valueOf(object.get("tipo"));
            ASUNTO = String.valueOf(object.get("asunto"));
            CUERPO = String.valueOf(object.get("cuerpo"));
            ENLACE = String.valueOf(object.get("enlace"));
            ADJUNTO = String.valueOf(object.get("adjunto"));
            ORIGEN = String.valueOf(object.get("origen"));
            POSTER = String.valueOf(object.get("poster"));
            DATO = String.valueOf(object.get("dato"));
            ICONO = String.valueOf(object.get("icono"));
            MEDIA = String.valueOf(object.get("media"));
            DESTINO = String.valueOf(object.get("destino"));
            INTERACTIVA = String.valueOf(object.get("interactiva"));

            Intent notificationIntent = new Intent(this, actividad_portada.class).putExtra("payload", object.toString());
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
            // PendingIntent whose payload extra is replaced by the newest message.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap largeIcon;

            switch (TIPO)
            {
                case "texto":
                    // The download runs synchronously on the service's thread; a null bitmap
                    // simply leaves the notification without a large icon.
                    largeIcon = servicio_fcm.getBitmapFromURL(ICONO);
                    this.builder = new NotificationCompat.Builder(getApplicationContext(), "channel_id")
                            .setContentTitle(ASUNTO)
                            .setContentText(CUERPO)
                            .setSmallIcon(R.drawable.ic_logo_notificacion)
                            .setLargeIcon(largeIcon)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(CUERPO).setSummaryText("jare"));
                    break;

                case "imagen":
                    // The poster serves as the collapsed large icon and as the expanded picture,
                    // and bigLargeIcon(null) hides the icon when expanded.
                    largeIcon = servicio_fcm.getBitmapFromURL(POSTER);
                    this.builder = new NotificationCompat.Builder(getApplicationContext(), "channel_id")
                            .setContentTitle(ASUNTO)
                            .setContentText(CUERPO)
                            .setSmallIcon(R.drawable.ic_logo_notificacion)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setLargeIcon(largeIcon)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).bigLargeIcon(null));
                    break;

                default:
                    // Any other type reaches the catch below, so it is logged and nothing is
                    // shown.
                    throw new IllegalArgumentException(TIPO);
            }

            // The fixed id 1 makes each new notification replace the one before.
            manager.notify(1, this.builder.build());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    // Obtener el BITMAP desde un URL
    public static Bitmap getBitmapFromURL(String url)
    {
        // Returns null on any IOException, including a malformed URL, and BitmapFactory also
        // yields null for data it cannot decode. The finally block disconnects on both the success
        // and failure paths.
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            return BitmapFactory.decodeStream(connection.getInputStream());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }
}
