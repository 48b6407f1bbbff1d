/*
 * Tests EventoDetalleActivity's own screen: loading its time and ticket-type selectors, the
 * quantity counter and its limits, discount codes and what they do to the totals and to Comprar,
 * and the like toggle. The static helpers are also used by EventDetailBuyTest. intento builds the
 * launch Intent from the event's row in the server's full list, and detalle runs setup and waits
 * for the dates list to fill. tocar, texto and clic drive the views. The like test changes the
 * server's favourites for user 2, so an @After posts the unlike of event 6 after every test.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static com.lansalia.joinnus.Dispositivo.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * EventoDetalleActivity opened with the event as the server lists it; its selectors,
 * counter, totals with codes, limits and like.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {

    /** The detail of event id, opened as a section card does with its app-activities-all row, loaded. */
    static EventoDetalleActivity abrir(JSONObject usuario, int id) throws Exception {
        return detalle(usuario, id).get();
    }

    static ActivityController<EventoDetalleActivity> detalle(JSONObject usuario, int id) throws Exception {
        // setup() runs create, start and resume; the dates list fills later, so the helper waits
        // on its child count and returns the controller, which callers keep for recreate().
        ActivityController<EventoDetalleActivity> detalle = Robolectric.buildActivity(EventoDetalleActivity.class, intento(usuario, id)).setup();
        RecyclerView fechas = detalle.get().findViewById(R.id.recyclerFechas);
        esperar(() -> fechas.getChildCount() > 0);
        return detalle;
    }

    private static Intent intento(JSONObject usuario, int id) throws Exception {
        // The listing for the user's id with type 0 and section all; the event is the row whose id
        // matches.
        JSONArray filas = post("https://www.events-app.example/api/app-activities-all",
                "userId", usuario.getString("id"), "type", "0", "section", "all").getJSONArray("rows");
        JSONObject evento = null;
        for (int i = 0; i < filas.length(); i++) {
            // Only the last matching row is kept; with no match evento stays null and
            // evento.toString() below throws a NullPointerException.
            evento = filas.getJSONObject(i).getInt("id") == id ? filas.getJSONObject(i) : evento;
        }
        return new Intent(app(), EventoDetalleActivity.class)
                .putExtra("formaJson", evento.toString()).putExtra("teatro", evento.getInt("teatro") == 1);
    }

    /** A finger's tap on row i of a RecyclerView. */
    static void tocar(RecyclerView lista, int i) {
        // The row has to be laid out, because findViewHolderForAdapterPosition returns null for a
        // position that has no view.
        View fila = lista.findViewHolderForAdapterPosition(i).itemView;
        // getLeft and getTop are relative to the list, which is the frame the touch events are
        // dispatched in, so x and y land on the row's centre.
        float x = fila.getLeft() + fila.getWidth() / 2f, y = fila.getTop() + fila.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A press and a release at the same point 50 ms apart go through the list's touch handling
        // as a finger would, rather than through performClick.
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void clic(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void theDetailLoadsItsSelectorsAndASoldOutTypeCannotBeChosen() throws Exception {
        EventoDetalleActivity detalle = abrir(Dispositivo.sesionAna(), 1);
        RecyclerView tipos = detalle.findViewById(R.id.recyclerEntradas);
        // Event 1 has one time and two ticket types, and the base price shown is the first type's.
        assertEquals(1, ((RecyclerView) detalle.findViewById(R.id.recyclerHorarios)).getAdapter().getItemCount());
        assertEquals("8:00 PM", texto(detalle, R.id.lblSelHorarioHora));
        assertEquals(2, tipos.getAdapter().getItemCount());
        assertEquals("S/.40.00", texto(detalle, R.id.lblPrecioBaseEntrada));
        assertTrue(detalle.findViewById(R.id.btnDetalleEventoComprar).isEnabled());

        // Tapping the second, sold-out type leaves the first type chosen, so its price stays.
        tocar(tipos, 1);
        assertEquals("Entradas Agotadas", ShadowToast.getTextOfLatestToast());
        assertEquals("S/.40.00", texto(detalle, R.id.lblPrecioBaseEntrada));
    }

    @Test
    public void leavingWhileTheDetailLoadsClosesItsDialog() throws Exception {
        Dispositivo.salirMientrasCarga(Robolectric.buildActivity(EventoDetalleActivity.class,
                intento(Dispositivo.sesionAna(), 1)).create().start());
    }

    @Test
    public void withTheFirstTypeSoldOutTheChosenTypeDecidesThePriceAndTheFlow() throws Exception {
        // Event 7: the free "Clase abierta" is sold out, so the paid "Sesión" is chosen.
        EventoDetalleActivity detalle = abrir(Dispositivo.sesionLuis(), 7);
        assertEquals("S/.30.00", texto(detalle, R.id.lblMontoFinalAPagar));
        assertEquals(app().getString(R.string.comprar_ahora), texto(detalle, R.id.btnDetalleEventoComprar));
        clic(detalle, R.id.btnDetalleEventoComprar);
        // 71 is the paid type's id, passed on as final_ticket.
        assertEquals("71", Dispositivo.iniciada(ComprarActivity.class).getStringExtra("final_ticket"));
    }

    @Test
    public void plusStopsAtTheOrderMaximumAndComprarOverTheUserLimitIsRefused() throws Exception {
        EventoDetalleActivity detalle = abrir(Dispositivo.sesionLuis(), 1);
        // Seven presses against a maximum of 6: the seventh is refused with the toast, so the
        // picker stays at 6.
        for (int i = 0; i < 7; i++) {
            clic(detalle, R.id.layoutAumentarEntradas);
            Dispositivo.correr(500);
        }
        assertEquals(6, ((NumberPicker) detalle.findViewById(R.id.pickerNroEntradas)).getValue());
        assertEquals("El máximo de entradas por compra es 6", ShadowToast.getTextOfLatestToast());
        // 6 × S/.40.00 = S/.240.00.
        assertEquals("S/.240.00", texto(detalle, R.id.lblMontoFinalAPagar));

        // Luis already owns tickets of this type (6 per user): 6 more go over his limit
        clic(detalle, R.id.btnDetalleEventoComprar);
        // Only the prefix is checked; the number after it depends on how many tickets he already
        // owns.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Solo puedes comprar -"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Sends the code field's text and waits for the answer's toast. */
    static void codigo(EventoDetalleActivity detalle, String codigo, String toast) {
        ((TextView) detalle.findViewById(R.id.txtCodDscto)).setText(codigo);
        clic(detalle, R.id.btnIngresarCodDscto);
        esperar(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Reset so the next call waits for its own toast and not for one left over from this call.
        ShadowToast.reset();
    }

    @Test
    public void codesChangeTheTotalsAndAFullOneTurnsComprarIntoTheJoin() throws Exception {
        ActivityController<EventoDetalleActivity> pantalla = detalle(Dispositivo.sesionAna(), 1);
        EventoDetalleActivity detalle = pantalla.get();
        clic(detalle, R.id.lblActivarTxtDscto);
        // A code made of a single space counts as empty.
        codigo(detalle, " ", "Debe ingresar un código de descuento");
        codigo(detalle, "NOVALE", "Código de descuento incorrecto");
        assertEquals("S/.40.00", texto(detalle, R.id.lblMontoFinalAPagar));
        // DESC25 on S/.40.00: a quarter off gives S/.10.00 discounted and S/.30.00 to pay.
        codigo(detalle, "DESC25", "Código de descuento aplicado");
        assertEquals("S/.10.00", texto(detalle, R.id.lblADescontar));
        assertEquals("S/.30.00", texto(detalle, R.id.lblMontoFinalAPagar));
        // turned: the rebuilt screen keeps the discount
        detalle = pantalla.recreate().get();
        assertEquals("S/.30.00", texto(detalle, R.id.lblMontoFinalAPagar));
        // GRATIS100 brings the total to S/.0.00, which makes Comprar open the join dialog instead
        // of checkout.
        codigo(detalle, "GRATIS100", "Código de descuento aplicado");
        assertEquals("S/.0.00", texto(detalle, R.id.lblMontoFinalAPagar));

        clic(detalle, R.id.btnDetalleEventoComprar);
        Dialog unirse = ShadowDialog.getLatestDialog();
        // The join is asked for in a support AlertDialog, and no activity starts before it is
        // confirmed.
        assertTrue(unirse instanceof android.support.v7.app.AlertDialog && unirse.isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A wrong code after it takes the discount away: the full total, and Comprar is the checkout again (DNI first).
        unirse.dismiss();
        codigo(detalle, "NOVALE", "Código de descuento incorrecto");
        assertEquals("S/.40.00", texto(detalle, R.id.lblMontoFinalAPagar));
        clic(detalle, R.id.btnDetalleEventoComprar);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtDni));
    }

    /** Luis's like of event 6 is this class's own: it leaves him without it. */
    @After
    public void sinLikeDeLuis() throws Exception {
        // Runs after every test, passed or failed, so the next run starts with event 6 not among
        // user 2's favourites.
        post("https://www.eventia.example/api/app-like-event", "activityId", "6", "type", "2", "userId", "2");
    }

    static boolean leGusta(int evento) throws Exception {
        // Searches the favourites JSON text for "id":N followed by a comma; the comma keeps id 6
        // from matching 60 or 61.
        return post("https://www.eventia.example/api/app-my-favorites", "userId", "2").toString()
                .contains("\"id\":" + evento + ",");
    }

    static boolean corazon(Activity a) {
        // Compares the resource id the heart's drawable was created from, as recorded by the
        // Robolectric shadow.
        return shadowOf(((ImageView) a.findViewById(R.id.imgFav)).getDrawable()).getCreatedFromResId()
                == R.drawable.corazonselected;
    }

    @Test
    public void aCalendarEventSellsNothingAndTheHeartAndMeInteresaToggleTheLike() throws Exception {
        EventoDetalleActivity detalle = abrir(Dispositivo.sesionLuis(), 6);
        // A calendar event shows no Comprar at all.
        assertEquals(View.GONE, detalle.findViewById(R.id.btnDetalleEventoComprar).getVisibility());
        assertEquals("Las entradas para este evento no se venden en Eventia", texto(detalle, R.id.textocontadorentradas));
        assertFalse(leGusta(6) || corazon(detalle));

        clic(detalle, R.id.layoutFav);
        // Waited for first, then the server's favourites are checked to hold event 6.
        esperar(() -> corazon(detalle));
        assertTrue(leGusta(6));
        assertEquals(View.VISIBLE, detalle.findViewById(R.id.btnMeInteresa).getVisibility());

        // Me interesa, shown once the event is liked, removes the like again; afterwards the
        // bordered variant is the one visible.
        clic(detalle, R.id.btnMeInteresa);
        esperar(() -> !corazon(detalle));
        assertFalse(leGusta(6));
        assertEquals(View.VISIBLE, detalle.findViewById(R.id.btnMeInteresaborder).getVisibility());
    }
}
