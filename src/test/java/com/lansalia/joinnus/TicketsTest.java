/*
 * Covers EntradasActivity, the list of the sesionLuis user's ticket groups, and
 * EntradaDetalleActivity, the pages of one group. Each is tested online, offline and, for the
 * detail, on a shake. Online, the list is expected to save into AllTickets and the detail into
 * TicketsDetail. With no active network, both must show the saved data along with the
 * communication-failure toast. @Before empties both tables and signs in, @After calls conServidor
 * after tests that cut the network, and detalle1001 is the usual way in: it opens the list, taps
 * group 1001 and returns the detail intent that row started.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lansalia.joinnus.beans.EntradaBE;
import com.lansalia.joinnus.models.AllTickets;
import com.lansalia.joinnus.models.TicketsDetail;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's ticket list and a group's ticket pages, online, offline and on a shake, as
 * Luis (group 1001 of event 1: sub-tickets 100101 used and 100102).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    /**
     * One Realm instance per test object. It is used both to clear the tables and to check what
     * the screens saved.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @Before
    public void realmVacio() throws Exception {
        // Both tables are cleared in one transaction, so each test starts with nothing stored.
        // offlineTheListComesFromRealm calls this again mid-test to get an empty store.
        realm.executeTransaction(r -> {
            r.where(AllTickets.class).findAll().deleteAllFromRealm();
            r.where(TicketsDetail.class).findAll().deleteAllFromRealm();
        });
        Dispositivo.sesionLuis();
    }

    @After
    public void redDelSistema() {
        Dispositivo.conServidor();
    }

    private static void sinRed() {
        // A null active network is what makes the screens behave as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static ListView lista(EntradasActivity a) {
        return (ListView) a.findViewById(R.id.listviewMisEntradas);
    }

    /** The list's row of group 1001, once the list has rows. */
    private static int fila1001(ListView lista) throws Exception {
        // Waits for a non-empty adapter, then finds the row whose JSON id is 1001. The row is
        // found by id, not by position, since other groups may be listed too.
        esperar(() -> lista.getAdapter() != null && !lista.getAdapter().isEmpty());
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (new JSONObject(((EntradaBE) lista.getAdapter().getItem(i)).getFormaJson()).getInt("id") == 1001) return i;
        }
        throw new AssertionError("group 1001 is not listed");
    }

    /** Opens the list online and taps group 1001: the detail intent the row starts. */
    private static Intent detalle1001() throws Exception {
        ListView lista = lista(Robolectric.buildActivity(EntradasActivity.class).setup().get());
        int i = fila1001(lista);
        // getView builds the row at index i, and performItemClick hands that view to the list's
        // click listener.
        lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, 0);
        return Dispositivo.iniciada(EntradaDetalleActivity.class);
    }

    /** The pages drawn so far, by the sub-ticket id each shows. */
    private static Map<String, View> paginas(EntradaDetalleActivity a, int total) {
        // Pages are keyed by the sub-ticket id they show. An empty key means a page is drawn but
        // not yet filled, so the wait also rejects that case and refills the map on each try.
        Map<String, View> paginas = new HashMap<>();
        esperar(() -> {
            paginas.clear();
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof TicketFragment && f.getView() != null) {
                    paginas.put(texto(f.getView(), R.id.txtDetalleTicketItemId), f.getView());
                }
            }
            return paginas.size() == total && !paginas.containsKey("");
        });
        return paginas;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheGroupsAndKeepsARealmCopy() throws Exception {
        EntradasActivity a = Robolectric.buildActivity(EntradasActivity.class).setup().get();
        ListView lista = lista(a);
        int i = fila1001(lista);
        View fila = lista.getAdapter().getView(i, null, lista);
        assertEquals("Rock en el Parque", texto(fila, R.id.lblEntradaSimpleTitulo));
        assertEquals("2", texto(fila, R.id.lblEntradaSimpleCantidad));
        // Each listed group is saved once. The Realm count must reach the adapter's count, and
        // every saved row has idUser 2.
        esperar(() -> realm.where(AllTickets.class).findAll().size() == lista.getAdapter().getCount());
        assertEquals(lista.getAdapter().getCount(), realm.where(AllTickets.class).equalTo("idUser", "2").findAll().size());

        // Back goes to MainActivity on fragment 1 and closes the list.
        a.onBackPressed();
        Intent main = Dispositivo.iniciada(MainActivity.class);
        assertEquals(1, main.getIntExtra("fragmentInicial", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineTheListComesFromRealm() throws Exception {
        ListView enLinea = lista(Robolectric.buildActivity(EntradasActivity.class).setup().get());
        fila1001(enLinea);
        esperar(() -> realm.where(AllTickets.class).findAll().size() == enLinea.getAdapter().getCount());

        sinRed();
        // Offline, the list is built from Realm at once with no wait, and it has the same number
        // of rows as online.
        ListView guardada = lista(Robolectric.buildActivity(EntradasActivity.class).setup().get());
        assertEquals(enLinea.getAdapter().getCount(), guardada.getAdapter().getCount());
        assertEquals(app().getString(R.string.falla_comunic), ShadowToast.getTextOfLatestToast());
        int i = fila1001(guardada);
        // A null view is passed, so the click goes by position only.
        guardada.performItemClick(null, i, 0);
        Intent detalle = Dispositivo.iniciada(EntradaDetalleActivity.class);
        // The detail receives the group's JSON as grupoTicket, even though it came from Realm.
        assertEquals(1001, new JSONObject(detalle.getStringExtra("grupoTicket")).getInt("id"));

        // With Realm emptied and the network still off, the list shows lblNoHayEntradas.
        realmVacio();
        EntradasActivity vacia = Robolectric.buildActivity(EntradasActivity.class).setup().get();
        assertEquals(View.VISIBLE, vacia.findViewById(R.id.lblNoHayEntradas).getVisibility());
    }

    @Test
    public void theDetailPagesCarryIdPositionAndQr() throws Exception {
        ActivityController<EntradaDetalleActivity> c = Robolectric.buildActivity(EntradaDetalleActivity.class, detalle1001()).setup();
        Map<String, View> paginas = paginas(c.get(), 2);
        for (String id : new String[]{"100101", "100102"}) {
            View p = paginas.get(id);
            assertNotNull(id, p);
            assertEquals("Rock en el Parque", texto(p, R.id.lblDetalleTicketItemNombre));
            assertEquals("Lima", texto(p, R.id.txtDetalleTicketItemFullRefer));
            assertEquals("General", texto(p, R.id.typeTickets));
            // This group has general seating, so the position field is empty.
            assertEquals("", texto(p, R.id.position));
            // The ticket number reads as n/2 in a group of two.
            assertTrue(texto(p, R.id.txtDetalleTicketItemNroEntrada).endsWith("/2"));
            // The QR image's pixels are decoded with ZXing's QRCodeReader. The text must be the
            // sub-ticket id itself, e.g. 100101.
            Bitmap qr = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.imgTicketFullQr)).getDrawable()).getBitmap();
            int[] px = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)));
            assertEquals(id, new QRCodeReader().decode(bb).getText());
        }
        // Only the used sub-ticket plays the delivered animation, and only once.
        View usada = paginas.get("100101").findViewById(R.id.layoutTicketInferior);
        assertNotNull(usada.getAnimation());
        assertNull(paginas.get("100102").findViewById(R.id.layoutTicketInferior).getAnimation());
        // Once cleared, the animation must not start again after a pause and resume.
        usada.clearAnimation();
        c.pause().resume();
        assertNull(usada.getAnimation());

        // Rebuilt, as when the screen turns, the used ticket still shows as used, without moving again.
        View rehecha = paginas(c.recreate().get(), 2).get("100101");
        // Full alpha on layoutTicketEntregado is how the used state shows without replaying the
        // animation.
        assertEquals(1f, rehecha.findViewById(R.id.layoutTicketEntregado).getAlpha(), 0f);
        assertNull(rehecha.findViewById(R.id.layoutTicketInferior).getAnimation());
    }

    @Test
    public void leavingBeforeTheAnswerClosesTheDialogAndIgnoresTheAnswer() throws Exception {
        Intent detalle = detalle1001();
        // Each screen is left while its request is out. Each gets a create()-only controller.
        Dispositivo.salirMientrasCarga(Robolectric.buildActivity(EntradasActivity.class).create());
        Dispositivo.salirMientrasCarga(Robolectric.buildActivity(EntradaDetalleActivity.class, detalle).create());
        // and when the answer is a network error
        ServerSocket mudo = Dispositivo.servidorMudo();
        ActivityController<EntradasActivity> lista = Robolectric.buildActivity(EntradasActivity.class).create();
        lista.destroy();
        mudo.close();
        Dispositivo.unRato(1500);
    }

    @Test
    public void offlineTheDetailComesFromRealm() throws Exception {
        Intent intent = detalle1001();
        paginas(Robolectric.buildActivity(EntradaDetalleActivity.class, intent).setup().get(), 2);
        // The detail must have saved both sub-tickets to Realm before the network is cut.
        esperar(() -> realm.where(TicketsDetail.class).findAll().size() == 2);

        sinRed();
        EntradaDetalleActivity a = Robolectric.buildActivity(EntradaDetalleActivity.class, intent).setup().get();
        Map<String, View> paginas = paginas(a, 2);
        assertTrue(paginas.keySet().containsAll(Arrays.asList("100101", "100102")));
        assertEquals("Rock en el Parque", texto(paginas.get("100102"), R.id.lblDetalleTicketItemNombre));
        assertEquals(app().getString(R.string.falla_comunic), ShadowToast.getTextOfLatestToast());

        // Opened from the list, "Ver todas" just closes the detail.
        a.findViewById(R.id.txtEntradaDetalleTodasEntr).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void everySecondShakeReloads() throws Exception {
        EntradaDetalleActivity a = Robolectric.buildActivity(EntradaDetalleActivity.class, detalle1001()).setup().get();
        paginas(a, 2);
        // The loading dialog must be closed first, so a dialog shown later can only come from a
        // reload.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        ViewPager pager = (ViewPager) a.findViewById(R.id.pagerTickets);
        // The adapter before shaking. A reload sets a new one, which the last wait looks for.
        PagerAdapter antes = pager.getAdapter();

        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor acel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The activity times samples with System.currentTimeMillis, the JVM's own clock here:
        // 150 ms of real time apart, a change of 200 is a speed far above its threshold.
        float[] x = {0, 200, 0};
        // Trace: sample 0 only sets the base. Sample 1 jumps by 200 for the first shake, and
        // sample 2 jumps back by 200 for the second shake, the one expected to show the dialog.
        for (int i = 0; i < x.length; i++) {
            Thread.sleep(150);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(acel).setValues(new float[]{x[i], 0, 0}).build());
            // The first shake (i == 1) only arms; the second (i == 2) reloads.
            assertEquals(i == 2, ShadowDialog.getLatestDialog().isShowing());
        }
        // The reload ends with a different adapter on the pager.
        esperar(() -> pager.getAdapter() != antes);
    }
}
