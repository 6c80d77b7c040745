/*
 * Runs servicio_fcm under Robolectric and prints what it posts, with no Firebase backend behind
 * it. It first passes the token system property to onNewToken. It then turns each JSON file listed
 * in the mensajes property into a string map and delivers it as a data message. After each message
 * it reads notification id 1 back and prints its channel, texts, style, images, target activity
 * and payload, or prints that nothing was posted.
 */
package velsalin.visualgolf.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start, not a test: hosts servicio_fcm as Firebase would, with -Dtoken and each JSON file of -Dmensajes.
 */
@RunWith(RobolectricTestRunner.class)
public class ejemplo_fcm
{
    @Test
    public void ejecutar() throws Exception
    {
        // Sends the service's log calls to stdout, so its errors appear next to the printed lines.
        ShadowLog.stream = System.out;
        servicio_fcm servicio = Robolectric.buildService(servicio_fcm.class).create().get();
        NotificationManager manager = servicio.getSystemService(NotificationManager.class);
        // Passes null if -Dtoken is not given.
        servicio.onNewToken(System.getProperty("token"));
        // Paths are separated by commas only, so any spaces around a comma become part of a path.
        for (String ruta : System.getProperty("mensajes", "").split(","))
        {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(ruta)), "UTF-8"));
            Map<String, String> datos = new HashMap<>();
            // optString turns numbers and nested objects into their string form, because message
            // data is string-only; for example {"n":5} gives n mapped to "5".
            json.keys().forEachRemaining(clave -> datos.put(clave, json.optString(clave)));
            // Clears the previous message's notification. Otherwise a message that posts nothing
            // would still show the last one under id 1.
            manager.cancelAll();
            servicio.onMessageReceived(new RemoteMessage(datos));
            // Id 1 is the id the tests in this package also read back.
            Notification n = shadowOf(manager).getNotification(1);
            if (n == null)
            {
                System.out.println(ruta + ": no notification posted");
                continue;
            }
            // Only the big-picture style sets EXTRA_PICTURE, so other messages print "none".
            Bitmap imagen = n.extras.getParcelable(Notification.EXTRA_PICTURE);
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println(ruta + ": " + n.getChannelId() + ", " + n.extras.get(Notification.EXTRA_TITLE) + ", " + n.extras.get(Notification.EXTRA_TEXT)
                    + ", " + n.extras.get(Notification.EXTRA_TEMPLATE) + ", summary " + n.extras.get(Notification.EXTRA_SUMMARY_TEXT)
                    + ", large icon " + (n.getLargeIcon() != null) + ", picture " + (imagen == null ? "none" : imagen.getWidth() + "x" + imagen.getHeight())
                    + ", opens " + intent.getComponent().getClassName() + ", payload " + intent.getStringExtra("payload"));
        }
    }
}
