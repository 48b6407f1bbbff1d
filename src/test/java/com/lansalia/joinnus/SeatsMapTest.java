/*
 * Opens SeatsMapActivity with an order built by CheckoutTest.pedido for the sesionLuis user,
 * asking for 2 seats. The test reads the 6-by-10 grid of ToggleButtons into a map keyed by tag,
 * checks that the sold seats are disabled, takes the first three free seats and drives the
 * selection limit with them. It then goes on to ComprarActivity, pays through CheckoutTest.pagar
 * and reads each ticket's position off the TicketFragments of the EntradaDetalleActivity that
 * opens. @After sets payments back to declined.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static com.lansalia.joinnus.Dispositivo.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lansalia.joinnus.seatsmap.SeatsMapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SeatsMapActivity on Hamlet (event 4, type 41, schedule 401, where A1, A2 and C5 are
 * sold), as EventoDetalleActivity's seat button opens it, through checkout to the tickets' seats.
 */
@RunWith(RobolectricTestRunner.class)
public class SeatsMapTest {

    @After
    public void pagosRechazados() throws Exception {
        post(CheckoutTest.PAGOS, "approve", "0");
    }

    @Test
    public void onlyFreeSeatsUpToTheCountGoOnAndBecomeTheTicketsPositions() throws Exception {
        Intent intent = new Intent(app(), SeatsMapActivity.class)
                .putExtras(CheckoutTest.pedido(Dispositivo.sesionLuis(), 4, 41, 401, 2, null, null));
        SeatsMapActivity mapa = Robolectric.buildActivity(SeatsMapActivity.class, intent).setup().get();
        LinearLayout grid = (LinearLayout) mapa.findViewById(R.id.layoutSeatsGrid);
        // Six rows means the grid is fully built.
        esperar(() -> grid.getChildCount() == 6);
        // A LinkedHashMap keeps grid order, row by row, so the free seats picked below are the
        // first ones in that order.
        Map<String, ToggleButton> asientos = new LinkedHashMap<>();
        for (int f = 0; f < 6; f++) {
            LinearLayout fila = (LinearLayout) grid.getChildAt(f);
            assertEquals(10, fila.getChildCount());
            for (int c = 0; c < 10; c++) {
                ToggleButton b = (ToggleButton) fila.getChildAt(c);
                // Each button's tag is its seat name, and the tag is also its label.
                assertEquals(b.getTag(), b.getText().toString());
                asientos.put((String) b.getTag(), b);
            }
        }
        for (String vendido : new String[]{"A1", "A2", "C5"}) {
            assertFalse(vendido, asientos.get(vendido).isEnabled());
        }
        // Seats no one holds now, whatever earlier runs bought
        List<ToggleButton> libres = new ArrayList<>();
        for (ToggleButton b : asientos.values()) {
            // Free seats are the enabled ones, and only the first three are taken.
            if (b.isEnabled() && libres.size() < 3) libres.add(b);
        }
        ToggleButton x = libres.get(0), y = libres.get(1), z = libres.get(2);
        View continuar = mapa.findViewById(R.id.btnSeatsContinuar);
        TextView seleccion = (TextView) mapa.findViewById(R.id.lblSeatsSeleccion);
        assertFalse(continuar.isEnabled());

        // Trace with a limit of 2. x gives 1 of 2 and leaves continue off. y makes 2 and turns
        // continue on. z is refused with a toast and stays unchecked. Unchecking x drops to 1 and
        // turns continue off. Then z is accepted and listed after y.
        x.performClick();
        assertEquals("Asientos elegidos: 1 de 2 (" + x.getTag() + ")", seleccion.getText().toString());
        assertFalse(continuar.isEnabled());
        y.performClick();
        assertTrue(continuar.isEnabled());
        z.performClick();
        assertEquals("Solo puedes elegir 2 asientos", ShadowToast.getTextOfLatestToast());
        assertFalse(z.isChecked());
        x.performClick();
        assertFalse(continuar.isEnabled());
        z.performClick();
        assertEquals("Asientos elegidos: 2 de 2 (" + y.getTag() + ", " + z.getTag() + ")", seleccion.getText().toString());

        continuar.performClick();
        Intent compra = Dispositivo.iniciada(ComprarActivity.class);
        // Every extra of the incoming order reaches ComprarActivity unchanged. final_asientos is
        // added with the chosen tags joined by a comma, in the order they were picked.
        for (String k : intent.getExtras().keySet()) {
            assertEquals(k, intent.getStringExtra(k), compra.getStringExtra(k));
        }
        String elegidos = y.getTag() + "," + z.getTag();
        assertEquals(elegidos, compra.getStringExtra("final_asientos"));

        ComprarActivity comprar = Robolectric.buildActivity(ComprarActivity.class, compra).setup().get();
        assertEquals("Asientos: " + elegidos, ((TextView) comprar.findViewById(R.id.lblComprarAsientos)).getText().toString());
        // Payment is approved only for this checkout.
        post(CheckoutTest.PAGOS, "approve", "1");
        CheckoutTest.pagar(comprar, "4111111111111111", "12/30");
        EntradaDetalleActivity detalle = Dispositivo.abrirSiguiente(EntradaDetalleActivity.class);
        Set<String> posiciones = new HashSet<>();
        esperar(() -> {
            posiciones.clear();
            for (Fragment f : detalle.getSupportFragmentManager().getFragments()) {
                // A fragment without a view is a page not yet drawn. The wait ends when two pages
                // show non-empty positions.
                if (f instanceof TicketFragment && f.getView() != null) {
                    posiciones.add(((TextView) f.getView().findViewById(R.id.position)).getText().toString());
                }
            }
            return posiciones.size() == 2 && !posiciones.contains("");
        });
        // Each ticket's position is its seat tag with a leading dash, so a seat tagged A3 shows
        // -A3.
        assertEquals(new HashSet<>(Arrays.asList("-" + y.getTag(), "-" + z.getTag())), posiciones);
    }
}
