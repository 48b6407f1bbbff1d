/*
 * Follows what EventoDetalleActivity starts once the user acts: the DNI and phone dialog before
 * checkout, the ticket screen after a free join, MapaActivity's hand-off to a map app, and the
 * share popup's per-app Intents. Screens come from EventDetailTest's abrir and detalle helpers,
 * each opened for a user and an event id. Results are read as the next Intent started on the
 * application, often through Dispositivo.iniciada for an expected activity class. Some expected
 * values are fetched from server endpoints with Dispositivo.post, so the assertions follow that
 * server's data, and the free join adds a ticket there.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static com.lansalia.joinnus.Dispositivo.iniciada;
import static com.lansalia.joinnus.Dispositivo.post;
import static com.lansalia.joinnus.EventDetailTest.abrir;
import static com.lansalia.joinnus.EventDetailTest.clic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What EventoDetalleActivity opens: checkout (asking DNI and phone once), the new ticket
 * of a free join, the map through MapaActivity, and the share popup's apps.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailBuyTest {

    @Test
    public void comprarWithoutDniAndPhoneAsksOnceKeepsThemAndOpensCheckout() throws Exception {
        EventoDetalleActivity detalle = abrir(Dispositivo.sesionAna(), 3);
        clic(detalle, R.id.btnDetalleEventoComprar);
        // The DNI and phone dialog; this same instance is compared later to show that no second
        // one opened.
        Dialog datos = ShadowDialog.getLatestDialog();
        ((TextView) datos.findViewById(R.id.txtDni)).setText("12345678");
        datos.findViewById(R.id.btnCotinuar).performClick();
        // With only the DNI filled in, continuing shows the error toast and starts nothing.
        assertEquals("Ingrese sus datos Correctos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        ((TextView) datos.findViewById(R.id.txtPhone)).setText("999888777");
        datos.findViewById(R.id.btnCotinuar).performClick();
        // Both values are stored in the session preferences under UserDni and UserPhone, which
        // lets the next Comprar skip the dialog.
        SharedPreferences prefs = app().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
        assertEquals("12345678", prefs.getString("UserDni", null));
        assertEquals("999888777", prefs.getString("UserPhone", null));
        Intent compra = iniciada(ComprarActivity.class);
        // The date is not hard-coded: it is the first entry of the first date as the detail
        // endpoint returns it for user 1 and event 3.
        String fecha = post("https://www.eventia.example/api/activity-detail", "idUser", "1", "idActivity", "3")
                .getJSONArray("dates").getJSONArray(0).getString(0);
        // Joining with | lets one comparison cover six extras in order: event 3, user 1, ticket
        // type 31, quantity 1, the fetched date and the schedule value.
        assertEquals("3|1|31|1|" + fecha + "|09:00:00-301", String.join("|", compra.getStringExtra("final_evento"),
                compra.getStringExtra("final_usuario"), compra.getStringExtra("final_ticket"),
                compra.getStringExtra("final_cantidad"), compra.getStringExtra("final_fecha"),
                compra.getStringExtra("final_horario")));

        // kept: the next Comprar goes straight to checkout with them
        clic(detalle, R.id.btnDetalleEventoComprar);
        // The latest dialog is still the first one, so none was shown for this Comprar.
        assertEquals(datos, ShadowDialog.getLatestDialog());
        assertEquals("12345678", iniciada(ComprarActivity.class).getStringExtra("final_dniUser"));
    }

    @Test
    public void aSessionWithPlaceholderOrHalfDniAndPhoneAsksForThem() throws Exception {
        JSONObject luis = Dispositivo.sesionLuis();
        // Two cases: both fields holding the literal placeholder, and a DNI with an empty phone;
        // each rewrites the stored user JSON before opening the detail.
        for (String[] datos : new String[][] {{"vacio", "vacio"}, {"45678912", ""}}) {
            app().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE).edit().putString("cadenaJsonUsuario",
                    luis.put("dniUser", datos[0]).put("phoneUser", datos[1]).toString()).commit();
            clic(abrir(luis, 3), R.id.btnDetalleEventoComprar);
            // The phone value serves as the assertion message, which tells the two cases apart on
            // failure.
            assertNotNull(datos[1], ShadowDialog.getLatestDialog().findViewById(R.id.txtDni));
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
    }

    @Test
    public void aFreeJoinOpensTheNewTicketOfTheChosenTime() throws Exception {
        // Event 2, with row 1 of its time selector chosen by a simulated finger tap before the
        // screen is recreated.
        ActivityController<EventoDetalleActivity> pantalla = EventDetailTest.detalle(Dispositivo.sesionAna(), 2);
        EventDetailTest.tocar(pantalla.get().findViewById(R.id.recyclerHorarios), 1);
        // turned: the rebuilt screen keeps the chosen time
        EventoDetalleActivity detalle = pantalla.recreate().get();
        clic(detalle, R.id.btnDetalleEventoComprar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] abierta = new Intent[1];
        // The one-element array lets the lambda both store and test the started Intent; the
        // condition holds only once an activity has started.
        esperar(() -> (abierta[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(EntradaDetalleActivity.class.getName(), abierta[0].getComponent().getClassName());
        // grupoTicket is the new ticket group as JSON; its id is then looked for among the user's
        // tickets.
        JSONObject grupo = new JSONObject(abierta[0].getStringExtra("grupoTicket"));
        assertEquals("2", grupo.getString("activityId"));
        assertTrue(detalle.isFinishing());

        String mios = post("https://www.eventia.example/api/app-tickets-by-user", "iduser", "1").toString();
        // The user's ticket list must hold, within one pair of braces, that id, activityId 2 and a
        // value ending in 18:00:00, the time picked at row 1.
        assertTrue(mios, mios.matches(".*\\{\"id\":" + grupo.getString("id") + ",\"activityId\":2,[^}]* 18:00:00\".*"));
    }

    @Test
    public void thePlaceOpensTheMapsAppOrAToastWhenThereIsNone() throws Exception {
        EventoDetalleActivity detalle = abrir(Dispositivo.sesionAna(), 1);
        clic(detalle, R.id.layoutDetalleIrAMapa);
        Intent mapa = iniciada(MapaActivity.class);
        // With no app able to handle geo, MapaActivity finishes at once and shows the toast
        // instead of starting anything.
        assertTrue(Robolectric.buildActivity(MapaActivity.class, mapa).create().get().isFinishing());
        assertEquals("No hay una aplicación para ver el mapa", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Registers an activity with a default-category geo VIEW filter in the shadow package
        // manager, so the second run finds a handler.
        ComponentName maps = new ComponentName("com.maps", "com.maps.Ver");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(maps, geo);
        // A fresh MapaActivity built from the same Intent now starts the VIEW Intent.
        Robolectric.buildActivity(MapaActivity.class, mapa).create();
        Intent ver = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        // Scheme plus scheme-specific part compares the coordinates and the query in decoded form,
        // so the spaces and accented letters need no escaping.
        assertEquals("geo:-12.0617,-77.0363?q=Parque de la Exposición, Av. 28 de Julio, Lima",
                ver.getData().getScheme() + ":" + ver.getData().getSchemeSpecificPart());
    }

    @Test
    public void theSharePopupSendsEachAppItsIntent() throws Exception {
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Compose";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), twitter);
        EventoDetalleActivity detalle = abrir(Dispositivo.sesionAna(), 1);
        clic(detalle, R.id.btnDetalleEventoCompartir);
        Dialog popup = ShadowDialog.getLatestDialog();
        String enlace = "https://www.eventia.example/activity/1";

        popup.findViewById(R.id.imgPopupCorreo).performClick();
        // The mail button starts a chooser, and the Intent wrapped in its EXTRA_INTENT carries the
        // rfc822 type and the link.
        Intent correo = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", correo.getType());
        assertTrue(correo.getStringExtra(Intent.EXTRA_TEXT).contains(enlace));

        popup.findViewById(R.id.imgPopupWhatsapp).performClick();
        // This Intent and the next one name their package directly and arrive without a chooser.
        Intent whatsapp = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains(enlace));

        popup.findViewById(R.id.imgPopupGoogle).performClick();
        Intent plus = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.google.android.apps.plus", plus.getPackage());
        assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).contains(enlace));

        popup.findViewById(R.id.imgPopupTwitter).performClick();
        // This one arrives wrapped as a chooser's EXTRA_INTENT, aimed at the package registered at
        // the start of the test.
        Intent tuit = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", tuit.getPackage());
        assertTrue(tuit.getStringExtra(Intent.EXTRA_TEXT).contains(enlace));

        // no Facebook app: its web sharer
        popup.findViewById(R.id.imgPopupFacebook).performClick();
        Intent facebook = shadowOf(app()).getNextStartedActivity();
        assertTrue(facebook.getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
        // The event link travels inside the sharer's u query parameter.
        assertTrue(facebook.getData().getQueryParameter("u").contains(enlace));
    }
}
