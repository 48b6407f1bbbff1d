/*
 * Drives ComprarActivity against the server over real HTTP. pedido reads the event's dates to
 * build the same extras the event screen would pass, and comprar signs in the seeded user and
 * launches checkout with them. Payment outcome is switched through a server control that @After
 * resets to decline, so each test starts with declines unless it turns approval on. The tests
 * cover the order summary, decline and approval paths, local card checks, a network failure made
 * by rebuilding the static Retrofit client, and EditCard's formatting.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static com.lansalia.joinnus.Dispositivo.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lansalia.joinnus.editcart.EditCard;
import com.lansalia.joinnus.services.BaseRetrofitClient;
import com.lansalia.joinnus.utils.ApiRetrofitUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * ComprarActivity pays the order it is given with the card typed in EditCard, as Luis, on event 1
 * (type 11, schedule 101).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Posting approve 1 or 0 here makes the server accept or decline the next payments.
     */
    static final String PAGOS = "https://www.eventia.example/stub/payments";

    @After
    public void pagosRechazados() throws Exception {
        // theOrderIsShownAndAnUnpaidCheckoutShowsTheServersMessage never sets approval and expects
        // a decline, so it needs this reset from earlier tests.
        post(PAGOS, "approve", "0");
    }

    /**
     * The extras EventoDetalleActivity's mMakeBundleExtra puts, the date and slot of the schedule
     * taken from the event's detail as that activity reads them.
     */
    static Bundle pedido(JSONObject usuario, int evento, int tipo, int horario, int cantidad, String dni, String telefono) throws Exception {
        // Each entry of dates is a pair: the date, then an array of slot strings.
        JSONArray fechas = post("https://www.eventia.example/api/activity-detail", "idUser", usuario.getString("id"),
                "idActivity", "" + evento).getJSONArray("dates");
        Bundle b = new Bundle();
        for (int i = 0; i < fechas.length(); i++) {
            JSONArray horas = fechas.getJSONArray(i).getJSONArray(1);
            for (int j = 0; j < horas.length(); j++) {
                // Slots are matched by their "-<id>" suffix. If none matches, final_fecha and
                // final_horario are left out, and with several matches the last one wins.
                if (horas.getString(j).endsWith("-" + horario)) {
                    b.putString("final_fecha", fechas.getJSONArray(i).getString(0));
                    b.putString("final_horario", horas.getString(j));
                }
            }
        }
        b.putString("idHorario", "");
        b.putString("idActivity", "" + evento);
        b.putString("idTicketType", "" + tipo);
        b.putString("final_evento", "" + evento);
        b.putString("final_usuario", usuario.getString("id"));
        b.putString("final_ticket", "" + tipo);
        // Every value is a string, as checkout reads them; e.g. a count of 1 is put as "1".
        b.putString("final_cantidad", "" + cantidad);
        b.putString("final_cod_dscto", "");
        b.putString("final_dniUser", dni);
        b.putString("final_phoneUser", telefono);
        return b;
    }

    private static ComprarActivity comprar() throws Exception {
        JSONObject luis = Dispositivo.sesionLuis();
        Intent intent = new Intent(app(), ComprarActivity.class)
                .putExtras(pedido(luis, 1, 11, 101, 1, luis.getString("dniUser"), luis.getString("phoneUser")));
        return Robolectric.buildActivity(ComprarActivity.class, intent).setup().get();
    }

    /** Types the text one key at a time, as a keyboard does. */
    static void escribir(EditText campo, String texto) {
        // Appending one character at a time fires the field's text watcher per key, which grouping
        // such as "4111 1111 1111 1111" depends on.
        for (char c : texto.toCharArray()) {
            campo.append(String.valueOf(c));
        }
    }

    /** Fills the card form and taps Pagar. */
    static void pagar(ComprarActivity a, String tarjeta, String vencimiento) {
        escribir((EditText) a.findViewById(R.id.txtComprarTarjeta), tarjeta);
        ((EditText) a.findViewById(R.id.txtComprarVencimiento)).setText(vencimiento);
        ((EditText) a.findViewById(R.id.txtComprarCvv)).setText("123");
        // Only the card number is typed key by key; expiry and CVV are set whole.
        a.findViewById(R.id.btnComprarPagar).performClick();
    }

    static void esperarToast(String texto) {
        // Polls the device until the newest toast has this exact text; an earlier toast with the
        // same text also satisfies it.
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String texto(ComprarActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theOrderIsShownAndAnUnpaidCheckoutShowsTheServersMessage() throws Exception {
        ComprarActivity a = comprar();
        assertEquals("Evento: 1", texto(a, R.id.lblComprarEvento));
        assertEquals("Fecha: " + a.getIntent().getStringExtra("final_fecha"), texto(a, R.id.lblComprarFecha));
        assertEquals("Hora: 20:00:00", texto(a, R.id.lblComprarHora));
        assertEquals("Cantidad: 1", texto(a, R.id.lblComprarCantidad));
        assertEquals("Código: Ninguno", texto(a, R.id.lblComprarCodigo));
        assertEquals(View.GONE, a.findViewById(R.id.lblComprarAsientos).getVisibility());

        pagar(a, "4111111111111111", "12/30");
        esperarToast("El pago no fue aprobado por el banco");
        // After a decline the loading dialog must be closed and the screen kept open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anApprovedPaymentOpensTheNewTicketGroup() throws Exception {
        ComprarActivity a = comprar();
        // Approval is switched on after the screen is built but before paying, because only the
        // payment request reads it.
        post(PAGOS, "approve", "1");
        pagar(a, "4111111111111111", "12/30");
        Intent[] abierta = new Intent[1];
        // A one-element array lets the lambda hand the started intent back out.
        esperar(() -> (abierta[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(EntradaDetalleActivity.class.getName(), abierta[0].getComponent().getClassName());
        JSONObject grupo = new JSONObject(abierta[0].getStringExtra("grupoTicket"));
        assertEquals("1", grupo.getString("activityId"));
        assertTrue(grupo.getInt("id") > 1001);
        assertTrue(abierta[0].getBooleanExtra("animacion", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingOrBadCardDataIsRefusedAndANetworkErrorIsTold() throws Exception {
        ComprarActivity a = comprar();
        post(PAGOS, "approve", "1");
        // Pressing pay with empty fields is refused locally, so no dialog is ever created.
        a.findViewById(R.id.btnComprarPagar).performClick();
        assertEquals("Completa los datos de la tarjeta", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Luhn fails on the last digit
        pagar(a, "4111111111111112", "12/30");
        esperarToast("Datos de la tarjeta no válidos");
        assertFalse(a.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The Retrofit client made again for a port where nothing listens, as its class allows
        Field cliente = BaseRetrofitClient.class.getDeclaredField("retrofit");
        cliente.setAccessible(true);
        // The base URL is saved before the client is cleared so the finally block can rebuild the
        // client the other tests use.
        String base = ApiRetrofitUtils.BASE_URL;
        cliente.set(null, null);
        new ApiRetrofitUtils("https://checkout.eventos.example:9/api/v1.1/");
        try {
            a.findViewById(R.id.btnComprarPagar).performClick();
            esperarToast(app().getString(R.string.falla_comunic_serv));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Cleared again, because otherwise the constructor below would keep the failing
            // client.
            cliente.set(null, null);
            new ApiRetrofitUtils(base);
        }
    }

    @Test
    public void theCardFieldShowsTheBrandAndGroupsTheDigits() throws Exception {
        EditCard tarjeta = (EditCard) comprar().findViewById(R.id.txtComprarTarjeta);
        // With no digits typed, the field shows the generic card icon.
        assertEquals(R.drawable.card, icono(tarjeta));

        escribir(tarjeta, "4111111111111111");
        assertEquals("4111 1111 1111 1111", tarjeta.getText().toString());
        assertEquals(R.drawable.vi, icono(tarjeta));
        assertEquals("4111111111111111|Visa", tarjeta.getCardNumber() + "|" + tarjeta.getCardType());

        tarjeta.setText("");
        escribir(tarjeta, "378282246310005");
        // A 15-digit number is grouped 4-6-5, unlike the 4-4-4-4 of the 16-digit one above.
        assertEquals("3782 822463 10005", tarjeta.getText().toString());
        assertEquals(R.drawable.am, icono(tarjeta));
        assertEquals("378282246310005|American_Express", tarjeta.getCardNumber() + "|" + tarjeta.getCardType());
    }

    private static int icono(EditCard tarjeta) {
        // Index 2 of the compound drawables is the end (right) slot; Robolectric records the
        // resource id each drawable was loaded from.
        return shadowOf(tarjeta.getCompoundDrawables()[2]).getCreatedFromResId();
    }
}
