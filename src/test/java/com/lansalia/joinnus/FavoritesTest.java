/*
 * Drives FavoritosActivity against the server. The test first likes two events for user 1 through
 * the like endpoint, opens the screen and reads the row titles by position. It then taps the heart
 * of row 0 twice, which unlikes the events one at a time, until the list hides and the empty label
 * shows. The @After hook unlikes both events again, so the server holds no likes for that user
 * wherever a test stopped.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.esperar;
import static com.lansalia.joinnus.Dispositivo.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The favorites screen lists the events the user likes, and un-liking them empties it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FavoritesTest {

    /**
     * The like endpoint as these tests use it: type 1 adds a like and type 2 removes it, for the
     * given activityId and userId.
     */
    private static final String LIKE = "https://www.eventia.example/api/app-like-event";

    /** Ana's likes are this test's own: it leaves her with none. */
    @After
    public void sinLikesDeAna() throws Exception {
        for (String evento : new String[]{"2", "8"}) {
            post(LIKE, "activityId", evento, "type", "2", "userId", "1");
        }
    }

    private static String titulo(RecyclerView lista, int posicion) {
        // findViewHolderForAdapterPosition gives a holder only for a row that is laid out. The
        // tall h1000dp qualifier leaves room for both rows, so neither lookup finds nothing.
        View fila = lista.findViewHolderForAdapterPosition(posicion).itemView;
        return ((TextView) fila.findViewById(R.id.evento_grid_txt_nombre)).getText().toString();
    }

    private static void quitarLike(RecyclerView lista) {
        // It always taps row 0. The first call removes the first-listed event, and the second call
        // removes the one left.
        lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutFav).performClick();
    }

    @Test
    public void theLikedEventsAreListedAndUnlikingTheLastShowsTheEmptyMessage() throws Exception {
        Dispositivo.sesionAna();
        post(LIKE, "activityId", "8", "type", "1", "userId", "1");
        post(LIKE, "activityId", "2", "type", "1", "userId", "1");
        FavoritosActivity favoritos = Robolectric.buildActivity(FavoritosActivity.class).setup().get();
        RecyclerView lista = favoritos.findViewById(R.id.recyclerFavoritos);
        View vacio = favoritos.findViewById(R.id.lblEventosFiltradoNoHay);

        // The list must be shown and must have both rows laid out before titles are read by
        // position.
        esperar(() -> lista.getVisibility() == View.VISIBLE && lista.getChildCount() == 2);
        assertEquals("Feria Gastronómica del Barrio", titulo(lista, 0));
        assertEquals("Limpieza de Playa Agua Dulce", titulo(lista, 1));

        quitarLike(lista);
        esperar(() -> lista.getChildCount() == 1);
        assertEquals("Limpieza de Playa Agua Dulce", titulo(lista, 0));
        // With one row still listed, the empty label must stay hidden.
        assertEquals(View.GONE, vacio.getVisibility());

        quitarLike(lista);
        esperar(() -> vacio.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lista.getVisibility());
        // Once the list is empty, the screen is expected to close on its own within 3000 ms of run
        // time.
        Dispositivo.correr(3000);
        assertTrue(favoritos.isFinishing());

        // Opened again, the server has no likes left for her: the empty message at once.
        FavoritosActivity otra = Robolectric.buildActivity(FavoritosActivity.class).setup().get();
        esperar(() -> otra.findViewById(R.id.lblEventosFiltradoNoHay).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingWhileTheFavoritesLoadClosesTheDialog() throws Exception {
        Dispositivo.sesionAna();
        // Only create() runs here, so the screen is left before the later lifecycle steps.
        Dispositivo.salirMientrasCarga(Robolectric.buildActivity(FavoritosActivity.class).create());
    }
}
