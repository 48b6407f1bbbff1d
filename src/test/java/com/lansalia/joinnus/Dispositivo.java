package com.lansalia.joinnus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * What the tests need of the device: time that runs (the main looper and its clock, with real time
 * for the network threads), the activities the app starts, a signed-in session from the server's
 * own login, and the stand-in server's test controls.
 */
final class Dispositivo {

    /**
     * Captured at class load, before any test replaces it, so conServidor can put it back.
     */
    private static final ProxySelector PROXY_DEL_SISTEMA = ProxySelector.getDefault();

    private Dispositivo() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the device run, 50 ms of clock at a time, until the condition holds (at most 15 s). */
    static void esperar(Callable<Boolean> condicion) {
        // 15 s of real time, not of the looper clock, which runs ahead by 50 ms per round.
        long fin = System.currentTimeMillis() + 15000;
        try {
            while (!Boolean.TRUE.equals(condicion.call())) {
                if (System.currentTimeMillis() > fin) {
                    fail("the device did not reach the expected state in time");
                }
                // 50 ms of clock for 20 ms of sleep, so looper timeouts fire sooner than network
                // ones in real time.
                correr(50);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // fail's AssertionError is an Error and passes straight through; only exceptions from
            // the condition are wrapped here.
            throw new AssertionError(e);
        }
    }

    /** Lets the device run for the given real milliseconds, time enough for an answer to arrive. */
    static void unRato(long milisegundos) {
        long fin = System.currentTimeMillis() + milisegundos;
        // Measured on the real clock, so at least that much real time passes while the looper
        // keeps running.
        esperar(() -> System.currentTimeMillis() > fin);
    }

    /**
     * Leaves the screen at once while its loading dialog shows, before the answer it asked for:
     * the dialog must close. Then lets that answer arrive.
     */
    static void salirMientrasCarga(ActivityController<?> pantalla) {
        Dialog cargando = ShadowDialog.getLatestDialog();
        // Destroying runs the activity's teardown, which has to dismiss the dialog.
        pantalla.destroy();
        assertFalse(cargando.isShowing());
        // Lets the late answer reach the destroyed screen.
        unRato(1500);
    }

    /** From now on every connection goes to a closed port, as with the server down, until conServidor(). */
    static void sinServidor() throws IOException {
        // Port 0 picks a free port; the socket closes right after desviar, so connections to it
        // are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            desviar(socket);
        }
    }

    /** From now on connections wait, unanswered, until the returned socket is closed; then they fail. */
    static ServerSocket servidorMudo() throws IOException {
        // Never accepted: with a backlog of 50, connections are queued and requests hang until the
        // socket closes.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        desviar(socket);
        return socket;
    }

    private static void desviar(ServerSocket socket) {
        final InetSocketAddress destino = new InetSocketAddress(socket.getInetAddress(), socket.getLocalPort());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI goes to that HTTP proxy, for the whole JVM, post() here included,
                // until conServidor().
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, destino));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    static void conServidor() {
        ProxySelector.setDefault(PROXY_DEL_SISTEMA);
    }

    /** Runs the main looper with its clock moved forward by the given milliseconds. */
    static void correr(long milisegundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milisegundos));
    }

    /** The next activity the app started, which must be of the given class (the intent only). */
    static Intent iniciada(Class<? extends Activity> clase) {
        // Taking the intent removes it from the queue, so a second call sees the next one.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the app to start an activity of the given class and builds it, as the host would. */
    static <T extends Activity> T abrirSiguiente(final Class<T> clase) {
        final Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each intent is taken once and
        // kept in the array.
        esperar(() -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(clase.getName(), intent[0].getComponent().getClassName());
        // setup() creates, starts and resumes the activity, as the host would.
        return Robolectric.buildActivity(clase, intent[0]).setup().get();
    }

    /** Signs in through the server's login and stores the session as LoginActivity does. */
    static JSONObject iniciarSesion(String email, String password) throws Exception {
        JSONObject respuesta = post("https://www.eventia.example/api/app-login", "email", email, "password", password);
        JSONObject usuario = respuesta.getJSONObject("user");
        // commit writes synchronously, so the session is on disk before the next screen reads it.
        app().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE).edit()
                .putBoolean("sesionIniciada", true)
                .putString("cadenaJsonUsuario", usuario.toString())
                .putBoolean("sesionNormalOFb", true)
                .commit();
        return usuario;
    }

    /** The seeded user without DNI and phone. */
    static JSONObject sesionAna() throws Exception {
        return iniciarSesion("ana@eventia.example", "clave123");
    }

    /** The seeded user with DNI and phone, who owns a ticket group. */
    static JSONObject sesionLuis() throws Exception {
        return iniciarSesion("luis@eventia.example", "clave456");
    }

    /** A form POST to the server (its test controls, or a request a test compares with). */
    static JSONObject post(String url, String... campos) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        // campos alternates name and value; an odd count throws on the missing value.
        for (int i = 0; i < campos.length; i += 2) {
            cuerpo.append(i == 0 ? "" : "&").append(campos[i]).append('=')
                    .append(URLEncoder.encode(campos[i + 1], "UTF-8"));
        }
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setRequestMethod("POST");
        conexion.setDoOutput(true);
        try (OutputStream out = conexion.getOutputStream()) {
            out.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a failing control call fails the test.
        try (InputStream in = conexion.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // "\\A" reads the whole body as one token; an empty body throws
            // NoSuchElementException.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
