/*
 * Exercises BusquedaActivity under the sesionAna session. Choosing a category or typing a term
 * opens ResultBusqActivity, and resultados reads its rows back as titles. Other tests rotate the
 * category list, leave it while loading, like an event from a results row through a RowsAdapter
 * built from the server's own search answer, and follow the route to NoConnectionActivity when no
 * network is active. @Before gives each test a set-up BusquedaActivity, and @After removes the
 * like of event 4.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.abrirSiguiente;
import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansalia.joinnus.adapters.RowsAdapter;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searching by category or by term, the results screen, and the no-connection screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SearchTest {

    /**
     * Kept so a test can recreate the activity, as a rotation does.
     */
    private ActivityController<BusquedaActivity> controlador;
    private BusquedaActivity busqueda;

    @Before
    public void abrirBusqueda() throws Exception {
        Dispositivo.sesionAna();
        controlador = Robolectric.buildActivity(BusquedaActivity.class).setup();
        busqueda = controlador.get();
    }

    /** A like of Hamlet (event 4) by Ana is a test's own: she is left without it. */
    @After
    public void sinLikeDeAna() throws Exception {
        Dispositivo.post("https://www.eventia.example/api/app-like-event", "activityId", "4", "type", "2", "userId", "1");
    }

    /** The titles of the rows the results screen shows, once its answer has arrived. */
    private static List<String> resultados(ResultBusqActivity r) {
        RecyclerView lista = r.findViewById(R.id.recyclerResultBusq);
        View noHay = r.findViewById(R.id.lblResultBusqNoHay);
        // Either the list or the no-results label must show before reading. Otherwise an empty
        // result could not be told apart from one still loading.
        esperar(() -> lista.getVisibility() == View.VISIBLE || noHay.getVisibility() == View.VISIBLE);
        List<String> titulos = new ArrayList<>();
        // The loop runs zero times when the list is hidden. With the list visible, every adapter
        // row needs a bound holder, which the tall h1000dp screen makes room for.
        for (int i = 0; lista.getVisibility() == View.VISIBLE && i < lista.getAdapter().getItemCount(); i++) {
            View fila = lista.findViewHolderForAdapterPosition(i).itemView;
            titulos.add(((TextView) fila.findViewById(R.id.evento_grid_txt_nombre)).getText().toString());
        }
        return titulos;
    }

    private ResultBusqActivity buscarTermino(String termino) {
        EditText campo = busqueda.findViewById(R.id.txtCategoriasBuscador);
        campo.setText(termino);
        // IME_ACTION_SEARCH stands for the keyboard's search key, and that key is what starts the
        // search.
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return abrirSiguiente(ResultBusqActivity.class);
    }

    @Test
    public void aCategoryListsThatCategorysEvents() {
        // More than three rows means the categories have loaded.
        esperar(() -> ((ListView) busqueda.findViewById(R.id.lstCategoriasListado)).getChildCount() > 3);
        // Turned, the screen keeps the categories it has, without loading them again.
        int dialogos = ShadowDialog.getShownDialogs().size();
        // recreate() acts like a rotation. The number of shown dialogs must not grow, so the new
        // screen shows no loading dialog.
        ListView categorias = controlador.recreate().get().findViewById(R.id.lstCategoriasListado);
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size());
        esperar(() -> categorias.getChildCount() > 3);
        int posicion = 0;
        // Walks the laid-out rows until one is labeled ARTE Y CULTURA. That row's position is then
        // used for the click.
        while (!((TextView) categorias.getChildAt(posicion).findViewById(R.id.txtCategoriaSingleNombre))
                .getText().toString().equals("ARTE Y CULTURA")) {
            posicion++;
        }
        categorias.performItemClick(categorias.getChildAt(posicion), posicion, 0);

        ResultBusqActivity resultado = abrirSiguiente(ResultBusqActivity.class);
        // Exactly these two events, in this order, make up that category.
        assertEquals(Arrays.asList("Taller de Fotografía Urbana", "Hamlet"), resultados(resultado));
        resultado.findViewById(R.id.layoutBack).performClick();
        assertTrue(resultado.isFinishing());
    }

    @Test
    public void aTermListsTheEventsThatHoldItAndNoMatchShowsTheLabel() {
        busqueda.findViewById(R.id.layoutCategoriasParaOcultar).performClick();
        EditText campo = busqueda.findViewById(R.id.txtCategoriasBuscador);
        // The field's input class, with variation flags masked off, must be plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, campo.getInputType() & InputType.TYPE_MASK_CLASS);
        ResultBusqActivity resultado = buscarTermino("TEATRO");
        assertEquals(Arrays.asList("Impro: Noche de Comedia", "Hamlet"), resultados(resultado));

        busqueda.findViewById(R.id.btnCategoriasLimpiarBusqueda).performClick();
        assertEquals("", campo.getText().toString());
        // No event holds this term, so the list comes back empty and the no-results label shows.
        resultado = buscarTermino("ópera de cámara");
        assertTrue(resultados(resultado).isEmpty());
        assertEquals(View.VISIBLE, resultado.findViewById(R.id.lblResultBusqNoHay).getVisibility());
    }

    @Test
    public void leavingWhileTheCategoriesLoadClosesTheDialog() {
        // The controller is taken only as far as resume, so the categories are still loading when
        // salirMientrasCarga leaves.
        Dispositivo.salirMientrasCarga(Robolectric.buildActivity(BusquedaActivity.class).create().start().resume());
    }

    private static int corazon(RecyclerView lista) {
        // getCreatedFromResId gives the drawable's resource id, so the heart reads as either
        // corazonselected or corazonunselected.
        return shadowOf(((ImageView) lista.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.evento_grid_btn_fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aResultsHeartWhoseStateIsNotOneLikesTheEventAndTurnsRed() throws Exception {
        // Takes the server's own rows for Hamlet and forces likeState to 0 on the first one. The
        // heart then starts unselected whatever earlier runs did.
        JSONArray filas = Dispositivo.post("https://www.eventia.example/api/app-search",
                "userId", "1", "term", "Hamlet").getJSONArray("rows");
        filas.getJSONObject(0).put("likeState", "0");
        ResultBusqActivity resultado = buscarTermino("Hamlet");
        // Called only to wait: the screen's own answer must arrive before the test swaps in its
        // adapter, or that answer could replace it.
        resultados(resultado);
        RecyclerView lista = resultado.findViewById(R.id.recyclerResultBusq);
        lista.setAdapter(new RowsAdapter(resultado, filas, false));
        esperar(() -> lista.findViewHolderForAdapterPosition(0) != null);
        assertEquals(R.drawable.corazonunselected, corazon(lista));
        // The tap must like event 4 and turn the heart red. @After then removes that like.
        lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutFav).performClick();
        esperar(() -> lista.findViewHolderForAdapterPosition(0) != null && corazon(lista) == R.drawable.corazonselected);
    }

    @Test
    public void withoutNetworkTheNoConnectionScreenRetriesToTheMainScreen() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept for restoring later. A null active network sends the search
        // screen to NoConnectionActivity.
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(BusquedaActivity.class).setup();
        NoConnectionActivity sinRed = abrirSiguiente(NoConnectionActivity.class);

        View reintentar = sinRed.findViewById(R.id.btnNoConnectionReintentar);
        reintentar.performClick();
        // Retrying while still offline only shows the communication-failure toast and keeps the
        // screen open.
        assertEquals(app().getString(R.string.falla_comunic), ShadowToast.getTextOfLatestToast());
        assertFalse(sinRed.isFinishing());

        // Back online, retrying opens MainActivity and closes the no-connection screen.
        shadowOf(cm).setActiveNetworkInfo(red);
        reintentar.performClick();
        Dispositivo.iniciada(MainActivity.class);
        assertTrue(sinRed.isFinishing());
    }
}
