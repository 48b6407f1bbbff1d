/*
 * Checks the three day tabs of MainActivity's events list: what the server lists for each, the
 * per-tab cache kept in the session preferences with an hour stamp, the fallback on a network
 * failure, the like heart, and where carousel cards and row images lead. CLAVES, HORAS and LISTAS
 * are parallel arrays indexed 0 for all events, 1 for today and 2 for tomorrow. guardarListas
 * fills the cache with one-event lists titled by their own key, so muestranListasGuardadas can
 * tell kept rows from server rows. Dispositivo.conServidor is called after each test, since some
 * tests use sinServidor or servidorMudo.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalia.joinnus.fragmtevents.FragmentAllEvents;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/**
 * The events list of the main screen (day tabs, hour cache, sections, likes).
 */
@RunWith(RobolectricTestRunner.class)
public class EventsListTest {

    /**
     * Same index, same tab in all three arrays: the kept list's key, its hour-stamp key and its
     * RecyclerView id.
     */
    private static final String[] CLAVES = {"eventAll", "eventToDay", "eventTomorrow"};
    private static final String[] HORAS = {"dayReques", "dayRequesToDay", "dayRequesTomorrow"};
    private static final int[] LISTAS = {R.id.container_todos, R.id.container_hoy, R.id.container_mañana};

    private JSONObject usuario;

    @Before
    public void sesion() throws Exception {
        usuario = Dispositivo.sesionAna();
    }

    @After
    public void redDelSistema() {
        Dispositivo.conServidor();
    }

    /** MainActivity as SplashActivity starts it. */
    private static ActivityController<MainActivity> iniciar() {
        Intent intent = new Intent(app(), MainActivity.class)
                .putExtra("fragmentInicial", 1).putExtra("tipoAdelante", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static MainActivity abrir() {
        return iniciar().get();
    }

    private static RecyclerView lista(MainActivity main, int id) {
        return (RecyclerView) main.findViewById(id);
    }

    private static View fila(RecyclerView lista, int posicion) {
        RecyclerView.ViewHolder holder = lista.findViewHolderForAdapterPosition(posicion);
        // null while the row is not laid out, which the waits below rely on.
        return holder == null ? null : holder.itemView;
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static String titulo(RecyclerView lista, int posicion) {
        View fila = fila(lista, posicion);
        return fila == null ? null : texto(fila, R.id.evento_grid_txt_nombre);
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
    }

    /** Kept lists whose only event is titled with its key, each stamped with the given hour. */
    private static void guardarListas(String hora) throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < CLAVES.length; i++) {
            // Each tab stores {"ok":true,"rows":[{"title":key}]}; today's list, for example, is
            // kept under eventToDay and titled eventToDay.
            editor.putString(HORAS[i], hora).putString(CLAVES[i], new JSONObject().put("ok", true)
                    .put("rows", new JSONArray().put(new JSONObject().put("title", CLAVES[i]))).toString());
        }
        editor.commit();
    }

    private static boolean muestranListasGuardadas(MainActivity main) {
        for (int i = 0; i < LISTAS.length; i++) {
            // titulo is null for a tab with no row yet, so an unloaded tab also counts as not
            // showing its kept list.
            if (!CLAVES[i].equals(titulo(lista(main, LISTAS[i]), 0))) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void eachTabListsItsOwnDaysEvents() {
        MainActivity main = abrir();
        RecyclerView todos = lista(main, R.id.container_todos);
        RecyclerView hoy = lista(main, R.id.container_hoy);
        RecyclerView manana = lista(main, R.id.container_mañana);
        // All three tabs must have a first row before any of them is read.
        esperar(() -> fila(todos, 0) != null && fila(hoy, 0) != null && fila(manana, 0) != null);

        assertEquals(1, hoy.getAdapter().getItemCount());
        assertEquals("Rock en el Parque", titulo(hoy, 0));
        assertTrue(texto(fila(hoy, 0), R.id.evento_grid_txt_precio).startsWith("s./"));
        assertEquals(1, manana.getAdapter().getItemCount());
        assertEquals("Feria Gastronómica del Barrio", titulo(manana, 0));
        assertEquals("Gratis", texto(fila(manana, 0), R.id.evento_grid_txt_precio));
        assertEquals("Rock en el Parque", titulo(todos, 0));
        // All 8 upcoming events, with a carousel after the 3rd and the 6th.
        assertEquals(10, todos.getAdapter().getItemCount());
    }

    @Test
    public void withinTheHourTheKeptListsAreShownWithoutARequest() throws Exception {
        // Stamped with the current value of FragmentAllEvents.getfechaActual(), so every tab's
        // cache counts as this hour's.
        guardarListas(FragmentAllEvents.getfechaActual());
        MainActivity main = abrir();
        // A request would have replaced the kept lists with the server's by now.
        Dispositivo.unRato(1500);
        assertTrue(muestranListasGuardadas(main));
    }

    @Test
    public void aTabWhoseKeptListIsFromAnEarlierHourAsksAgainThoughTheOthersAreFromThisHour() throws Exception {
        guardarListas(FragmentAllEvents.getfechaActual());
        // Only today's stamp is moved back; the other two keep this hour's.
        prefs().edit().putString("dayRequesToDay", "01-01-2000 00").commit();
        MainActivity main = abrir();
        RecyclerView hoy = lista(main, R.id.container_hoy);
        esperar(() -> "Rock en el Parque".equals(titulo(hoy, 0)));
        // The tabs with a current stamp still show their kept lists, so only today asked the
        // server.
        assertEquals("eventAll", titulo(lista(main, R.id.container_todos), 0));
        assertEquals("eventTomorrow", titulo(lista(main, R.id.container_mañana), 0));
    }

    @Test
    public void aNetworkErrorShowsTheKeptListsOfAnOlderHour() throws Exception {
        // Every stamp is old and the server unreachable: the tabs fall back to the kept lists and
        // the communication error toast is shown.
        guardarListas("01-01-2000 00");
        Dispositivo.sinServidor();
        MainActivity main = abrir();
        esperar(() -> muestranListasGuardadas(main));
        assertEquals(app().getString(R.string.falla_comunic), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeTheNetworkErrorArrivesIgnoresIt() throws Exception {
        ServerSocket mudo = Dispositivo.servidorMudo();
        // The activity is fully destroyed while the socket is still open, and the socket is closed
        // only afterwards.
        iniciar().pause().stop().destroy();
        mudo.close();
        Dispositivo.unRato(1500);
        // The failure can arrive only after the activity is gone, so no toast may appear.
        assertNull(ShadowToast.getLatestToast());
    }

    private static int corazon(RecyclerView lista) {
        View fila = fila(lista, 0);
        // 0 when the row is not shown, otherwise the resource id the heart's drawable was created
        // from.
        return fila == null ? 0 : shadowOf(((ImageView) fila.findViewById(R.id.evento_grid_btn_fav))
                .getDrawable()).getCreatedFromResId();
    }

    /** Whether tomorrow's event (id 2) is liked in the list, or null if it is not there. */
    private static Boolean leGusta(JSONArray eventos) throws Exception {
        for (int i = 0; i < eventos.length(); i++) {
            if (eventos.getJSONObject(i).getInt("id") == 2) {
                // likeState "1" counts as liked; the result is null rather than false when event 2
                // is absent, which is how unliking shows in the favourites.
                return "1".equals(eventos.getJSONObject(i).optString("likeState"));
            }
        }
        return null;
    }

    @Test
    public void aLikeFlipsTheHeartAndReachesFavoritesAndTheKeptLists() throws Exception {
        MainActivity main = abrir();
        RecyclerView todos = lista(main, R.id.container_todos);
        RecyclerView manana = lista(main, R.id.container_mañana);
        esperar(() -> fila(todos, 0) != null && fila(manana, 0) != null);
        int antes = corazon(manana);
        // The direction follows the heart's state at the start, so the test works whether event 2
        // starts liked or not.
        boolean megusta = antes == R.drawable.corazonunselected;

        fila(manana, 0).findViewById(R.id.layoutFav).performClick();
        // Waits for a non-zero resource that differs from the starting one.
        esperar(() -> corazon(manana) != 0 && corazon(manana) != antes);
        assertEquals(megusta ? R.drawable.corazonselected : R.drawable.corazonunselected, corazon(manana));
        JSONArray favoritos = Dispositivo.post("https://www.eventia.example/api/app-my-favorites",
                "userId", usuario.getString("id")).getJSONArray("rows");
        // Liking puts event 2 in the favourites (TRUE); unliking leaves it absent (null).
        assertEquals(megusta ? Boolean.TRUE : null, leGusta(favoritos));
        for (String clave : new String[] {"eventAll", "eventTomorrow"}) {
            // Both kept lists that contain tomorrow's event carry the new likeState too.
            assertEquals(megusta, leGusta(new JSONObject(prefs().getString(clave, "")).getJSONArray("rows")));
        }

        // The heart now asks for the opposite, which leaves the server as it was.
        fila(manana, 0).findViewById(R.id.layoutFav).performClick();
        esperar(() -> corazon(manana) == antes);
    }

    @Test
    public void aCarouselCardOpensTheDetailWithTheEventAndTheTeatroFlag() throws Exception {
        MainActivity main = abrir();
        RecyclerView todos = lista(main, R.id.container_todos);
        esperar(() -> fila(todos, 0) != null);
        String[] secciones = {"DESTACADOS", "TEATRO"};
        // Three events, a carousel at 3, three more at 4 to 6, then the second carousel at 7.
        int[] posiciones = {3, 7};
        for (int i = 0; i < 2; i++) {
            int posicion = posiciones[i];
            // Scrolling first gets the carousel row laid out before it is read.
            todos.scrollToPosition(posicion);
            esperar(() -> fila(todos, posicion) != null);
            View seccion = fila(todos, posicion);
            assertEquals(secciones[i], texto(seccion, R.id.lblDestacadoItem));
            View tarjeta = ((ViewPager) seccion.findViewById(R.id.vpDestacadoItem)).getChildAt(0);
            tarjeta.performClick();
            Intent detalle = Dispositivo.iniciada(EventoDetalleActivity.class);
            assertEquals(texto(tarjeta, R.id.evento_grid_simple_titulo),
                    new JSONObject(detalle.getStringExtra("formaJson")).getString("title"));
            // The default is the opposite of the expected value, so a missing extra fails in
            // either case.
            assertEquals(i == 1, detalle.getBooleanExtra("teatro", i != 1));
        }
    }

    @Test
    public void aRowImageOpensTheEventsWebPage() {
        MainActivity main = abrir();
        RecyclerView hoy = lista(main, R.id.container_hoy);
        esperar(() -> fila(hoy, 0) != null);
        fila(hoy, 0).findViewById(R.id.evento_grid_imagen).performClick();
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.eventos.example/activity/1", web.getDataString());
    }
}
