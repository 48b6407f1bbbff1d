/*
 * Types an email and a password into LoginActivity, taps the sign-in button and checks the
 * outcome. A correct pair opens MainActivity, finishes the login screen and writes the session to
 * the prefSesionUsuario preferences. An empty field or a malformed address gets a toast and goes
 * no further. A wrong pair shows the server's message and stores nothing. Each call to ingresar
 * builds a fresh activity and replaces the login field.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * LoginActivity signs in against the server and stores the session.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set by ingresar, so a test can check afterwards whether the latest login screen is
     * finishing.
     */
    private LoginActivity login;

    private void ingresar(String correo, String clave) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtLoginCorreo)).setText(correo);
        ((EditText) login.findViewById(R.id.txtLoginClave)).setText(clave);
        login.findViewById(R.id.btnLoginIngresar).performClick();
    }

    private static SharedPreferences sesion() {
        return app().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
    }

    @Test
    public void aGoodPairStoresTheSessionAndOpensTheMainScreen() throws Exception {
        ingresar("ana@eventia.example", "clave123");
        // A one-element array lets the lambda hand back the intent it took. getNextStartedActivity
        // removes it from the queue, so asking again would not see it.
        final Intent[] main = new Intent[1];
        esperar(() -> (main[0] = shadowOf(app()).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals(1, main[0].getIntExtra("fragmentInicial", 0));
        assertTrue(main[0].getBooleanExtra("tipoAdelante", false));
        assertTrue(login.isFinishing());
        assertTrue(sesion().getBoolean("sesionIniciada", false));
        assertTrue(sesion().getBoolean("sesionNormalOFb", false));
        // Logs in directly with the same pair and takes the server's user object. The app must
        // have stored exactly that object as cadenaJsonUsuario.
        String usuario = Dispositivo.post("https://www.eventia.example/api/app-login",
                "email", "ana@eventia.example", "password", "clave123").getJSONObject("user").toString();
        assertEquals(usuario, sesion().getString("cadenaJsonUsuario", null));
    }

    @Test
    public void anEmptyFieldOrABadAddressStaysWithAMessage() {
        ingresar("ana@eventia.example", "");
        assertEquals("Ingresa tu correo y contraseña", ShadowToast.getTextOfLatestToast());
        // Second screen in the same test: an address with nothing after the domain name gets a
        // different message from the empty password.
        ingresar("ana@eventia", "clave123");
        assertEquals("Ingresa un correo válido", ShadowToast.getTextOfLatestToast());

        // After 1000 ms of run time, no dialog, started activity or finishing screen may appear.
        // The checks stop both attempts before any request.
        Dispositivo.correr(1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aWrongPairShowsTheServersMessage() {
        ingresar("ana@eventia.example", "clave456");
        // The progress dialog is up while the request is out. Once the toast has come, the dialog
        // must be closed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Correo o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sesion().contains("sesionIniciada"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
