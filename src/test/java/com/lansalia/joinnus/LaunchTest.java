/*
 * Starts SplashActivity the way the launcher does, with an ACTION_MAIN intent, and checks which
 * activity it opens next. Without a session that is LoginActivity. With a session it is
 * MainActivity. With notification extras it is MainActivity and then the event detail. The value
 * the tests post to VERSION_EVENTOS decides whether a dialog comes first, and @After posts 1.0.0
 * back so no test's value carries over.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.abrirSiguiente;
import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static com.lansalia.joinnus.Dispositivo.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * SplashActivity's routes, as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final String VERSION_EVENTOS = "https://api.ticketsapp.example/stub/version";

    @After
    public void versionDelManifiesto() throws Exception {
        post(VERSION_EVENTOS, "version", "1.0.0");
    }

    private static void lanzar(Intent intent) {
        // Points the intent at SplashActivity, so getIntent() inside the splash holds the same
        // action and extras the test built.
        intent.setClass(app(), SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    @Test
    public void withoutSessionTheSplashEndsOnLogin() {
        lanzar(new Intent(Intent.ACTION_MAIN));
        abrirSiguiente(LoginActivity.class);
    }

    @Test
    public void withSessionAndTheSameVersionTheMainScreenOpens() throws Exception {
        Dispositivo.sesionLuis();
        lanzar(new Intent(Intent.ACTION_MAIN));
        MainActivity main = abrirSiguiente(MainActivity.class);
        // The splash passes tipoAdelante=true to MainActivity, as LoginTest also expects after a
        // login.
        assertTrue(main.getIntent().getBooleanExtra("tipoAdelante", false));
    }

    @Test
    public void aNewerServerVersionAsksAndLaterGoesOn() throws Exception {
        // With 1.0.1 on the server, the splash shows a dialog. Closing it through mPopupCerrar
        // must still lead to MainActivity.
        post(VERSION_EVENTOS, "version", "1.0.1");
        Dispositivo.sesionLuis();
        lanzar(new Intent(Intent.ACTION_MAIN));
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        dialogo.findViewById(R.id.mPopupCerrar).performClick();
        abrirSiguiente(MainActivity.class);
    }

    @Test
    public void anOlderOrAnUnreadableServerVersionGoesStraightOn() throws Exception {
        Dispositivo.sesionLuis();
        // Both values are tried in one run with the same session. Each must lead straight to
        // MainActivity with no dialog shown.
        for (String version : new String[] {"0.20.0", "2.0"}) {
            post(VERSION_EVENTOS, "version", version);
            lanzar(new Intent(Intent.ACTION_MAIN));
            // This uses peek, not get, so the started intent stays queued for iniciada to check.
            esperar(() -> shadowOf(app()).peekNextStartedActivity() != null);
            Dispositivo.iniciada(MainActivity.class);
            assertNull(version, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void aNotificationOpensTheEventWithItsPlace() throws Exception {
        Dispositivo.sesionLuis();
        // The notification's data comes as string extras. The coordinates arrive as addresslat and
        // addresslng, and they must reappear as addressLat and addressLng inside the formaJson
        // that MainActivity receives.
        Intent notificacion = new Intent(Intent.ACTION_MAIN)
                .putExtra("imageUrl", "https://www.eventia.example/img/evento1.png")
                .putExtra("id", "1").putExtra("title", "Rock en el Parque")
                .putExtra("address", "Parque Kennedy").putExtra("city", "Lima")
                .putExtra("addresslat", "-12.1211").putExtra("addresslng", "-77.0297");
        lanzar(notificacion);
        Intent main = Dispositivo.iniciada(MainActivity.class);
        assertTrue(main.getBooleanExtra("push_notification", false));
        JSONObject evento = new JSONObject(main.getStringExtra("formaJson"));
        assertEquals("-12.1211", evento.getString("addressLat"));
        assertEquals("-77.0297", evento.getString("addressLng"));

        // Starting MainActivity with that intent must go on to EventoDetalleActivity, which gets
        // the event's JSON.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent detalle = Dispositivo.iniciada(EventoDetalleActivity.class);
        assertNotNull(detalle.getStringExtra("formaJson"));
    }
}
