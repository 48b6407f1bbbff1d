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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 6: searching by category or by term, the results screen, and the no-connection screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SearchTest {

    private BusquedaActivity busqueda;

    @Before
    public void abrirBusqueda() throws Exception {
        Dispositivo.sesionAna();
        busqueda = Robolectric.buildActivity(BusquedaActivity.class).setup().get();
    }

    /** The titles of the rows the results screen shows, once its answer has arrived. */
    private static List<String> resultados(ResultBusqActivity r) {
        RecyclerView lista = r.findViewById(R.id.recyclerResultBusq);
        View noHay = r.findViewById(R.id.lblResultBusqNoHay);
        esperar(() -> lista.getVisibility() == View.VISIBLE || noHay.getVisibility() == View.VISIBLE);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; lista.getVisibility() == View.VISIBLE && i < lista.getAdapter().getItemCount(); i++) {
            View fila = lista.findViewHolderForAdapterPosition(i).itemView;
            titulos.add(((TextView) fila.findViewById(R.id.evento_grid_txt_nombre)).getText().toString());
        }
        return titulos;
    }

    private ResultBusqActivity buscarTermino(String termino) {
        EditText campo = busqueda.findViewById(R.id.txtCategoriasBuscador);
        campo.setText(termino);
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return abrirSiguiente(ResultBusqActivity.class);
    }

    @Test
    public void aCategoryListsThatCategorysEvents() {
        ListView categorias = busqueda.findViewById(R.id.lstCategoriasListado);
        esperar(() -> categorias.getChildCount() > 3);
        int posicion = 0;
        while (!((TextView) categorias.getChildAt(posicion).findViewById(R.id.txtCategoriaSingleNombre))
                .getText().toString().equals("ARTE Y CULTURA")) {
            posicion++;
        }
        categorias.performItemClick(categorias.getChildAt(posicion), posicion, 0);

        ResultBusqActivity resultado = abrirSiguiente(ResultBusqActivity.class);
        assertEquals(Arrays.asList("Taller de Fotografía Urbana", "Hamlet"), resultados(resultado));
        resultado.findViewById(R.id.layoutBack).performClick();
        assertTrue(resultado.isFinishing());
    }

    @Test
    public void aTermListsTheEventsThatHoldItAndNoMatchShowsTheLabel() {
        busqueda.findViewById(R.id.layoutCategoriasParaOcultar).performClick();
        ResultBusqActivity resultado = buscarTermino("TEATRO");
        assertEquals(Arrays.asList("Impro: Noche de Comedia", "Hamlet"), resultados(resultado));

        busqueda.findViewById(R.id.btnCategoriasLimpiarBusqueda).performClick();
        assertEquals("", ((EditText) busqueda.findViewById(R.id.txtCategoriasBuscador)).getText().toString());
        resultado = buscarTermino("ópera de cámara");
        assertTrue(resultados(resultado).isEmpty());
        assertEquals(View.VISIBLE, resultado.findViewById(R.id.lblResultBusqNoHay).getVisibility());
    }

    @Test
    public void withoutNetworkTheNoConnectionScreenRetriesToTheMainScreen() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(BusquedaActivity.class).setup();
        NoConnectionActivity sinRed = abrirSiguiente(NoConnectionActivity.class);

        View reintentar = sinRed.findViewById(R.id.btnNoConnectionReintentar);
        reintentar.performClick();
        assertEquals(app().getString(R.string.falla_comunic), ShadowToast.getTextOfLatestToast());
        assertFalse(sinRed.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(red);
        reintentar.performClick();
        Dispositivo.iniciada(MainActivity.class);
        assertTrue(sinRed.isFinishing());
    }
}
