/*
 * Tests servicio_fcm under Robolectric. A loopback HTTP server serves a small PNG so that image
 * downloads need no network. mensaje builds a data map whose values equal their keys, sets tipo,
 * and points icono and poster at that server; recibir delivers the map and reads back notification
 * id 1. The tests cover a text message's channel, texts, big-text style, large icon and tap
 * intent; a picture message's bitmap; an icon that cannot be fetched; messages rejected for a
 * missing key or an unknown tipo; and token logging.
 */
package velsalin.visualgolf.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import velsalin.visualgolf.activities.actividad_portada;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class servicio_fcmTest
{
    private HttpServer servidor;
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh service and
     * manager.
     */
    private servicio_fcm servicio = Robolectric.buildService(servicio_fcm.class).create().get();
    private NotificationManager manager = servicio.getSystemService(NotificationManager.class);

    @Before
    public void servir() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black 4x3 image; the imagen test checks these exact dimensions.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the OS pick a free port, which mensaje reads back through getAddress.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /img.png has a handler; HttpServer answers any other path with 404, which
        // iconoQueNoSeObtiene relies on.
        servidor.createContext("/img.png", e -> { e.sendResponseHeaders(200, png.size()); e.getResponseBody().write(png.toByteArray()); e.close(); });
        servidor.start();
    }

    @After
    public void parar()
    {
        servidor.stop(0);
    }

    private Map<String, String> mensaje(String tipo, String imagen)
    {
        Map<String, String> datos = new HashMap<>();
        // Each key maps to its own name, so the assertions can expect, for example, "asunto" as
        // the title and "cuerpo" as the text.
        for (String clave : "asunto cuerpo enlace adjunto origen dato media destino interactiva".split(" "))
        {
            datos.put(clave, clave);
        }
        datos.put("tipo", tipo);
        datos.put("icono", "http://127.0.0.1:" + servidor.getAddress().getPort() + imagen);
        // The poster uses the same URL, so picture and icon come from the one image.
        datos.put("poster", datos.get("icono"));
        return datos;
    }

    private Notification recibir(Map<String, String> datos)
    {
        servicio.onMessageReceived(new RemoteMessage(datos));
        // Returns null when the service posted nothing.
        return shadowOf(manager).getNotification(1);
    }

    private static String extra(Notification n, String clave)
    {
        return String.valueOf(n.extras.get(clave));
    }

    @Test
    public void texto()
    {
        Map<String, String> datos = mensaje("texto", "/img.png");
        Notification n = recibir(datos);
        assertNotNull(manager.getNotificationChannel("channel_id"));
        assertEquals("asunto", extra(n, Notification.EXTRA_TITLE));
        assertEquals("cuerpo", extra(n, Notification.EXTRA_TEXT));
        assertEquals(Notification.BigTextStyle.class.getName(), extra(n, Notification.EXTRA_TEMPLATE));
        assertEquals("cuerpo", extra(n, Notification.EXTRA_BIG_TEXT));
        // "jare" matches no value in the message, so the service supplies it itself.
        assertEquals("jare", extra(n, Notification.EXTRA_SUMMARY_TEXT));
        assertNotNull(n.getLargeIcon());
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(actividad_portada.class.getName(), intent.getComponent().getClassName());
        // The whole data map, serialized as JSON, must reach the opened activity as the payload
        // extra.
        assertEquals(new JSONObject(datos).toString(), intent.getStringExtra("payload"));
    }

    @Test
    public void imagen()
    {
        Bitmap poster = recibir(mensaje("imagen", "/img.png")).extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals("4x3", poster.getWidth() + "x" + poster.getHeight());
    }

    @Test
    public void iconoQueNoSeObtiene()
    {
        // A 404 leaves the large icon unset, yet a notification is still posted; getLargeIcon
        // would throw on null otherwise.
        assertNull(recibir(mensaje("texto", "/nada.png")).getLargeIcon());
    }

    @Test
    public void mensajeIncompletoOTipoDesconocido()
    {
        Map<String, String> datos = mensaje("texto", "/img.png");
        // Without the interactiva key the message counts as incomplete and nothing is posted.
        datos.remove("interactiva");
        assertNull(recibir(datos));
        assertNull(recibir(mensaje("video", "/img.png")));
        // Each rejected message must log exactly one error under the FCM tag.
        assertEquals(2, ShadowLog.getLogsForTag("FCM").stream().filter(l -> l.type == Log.ERROR).count());
    }

    @Test
    public void token()
    {
        servicio.onNewToken("abc");
        // The token line must be the first FCM log entry in a fresh test.
        assertEquals("Refreshed token: abc", ShadowLog.getLogsForTag("FCM").get(0).msg);
    }
}
