/*
 * Drives MainActivity's navigation drawer under Robolectric, always starting from a session and a
 * freshly built activity set up before each test. Each row is reached through fila, which opens
 * the drawer from the events screen's menu view, clicks the row by position, waits for the drawer
 * to close and returns the next Intent started on the application. The effect of each row is
 * therefore judged by that Intent, or by its absence. abierto and cerrado step the drawer's slide
 * themselves, because the conditions passed to esperar need it to move. The last test checks the
 * entry animation chosen from the tipoAdelante extra.
 */
package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MainActivity's navigation drawer, opened from the events screen's menu, and its entry.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Rebuilt before every test; drawer and lista are looked up from this same instance.
     */
    private MainActivity main;
    private DrawerLayout drawer;
    private ListView lista;

    @Before
    public void pantallaPrincipal() throws Exception {
        // The session is set first, so it already exists when setup() takes the activity through
        // create, start and resume.
        Dispositivo.sesionAna();
        // tipoAdelante true is what the slide-in-right check in the last test relies on.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("fragmentInicial", 1)
                .putExtra("tipoAdelante", true);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        drawer = (DrawerLayout) main.findViewById(R.id.drawerLayoutMain);
        lista = (ListView) main.findViewById(R.id.lstNavDrawer);
    }

    /** Robolectric does not draw, so the drawer's slide is moved on as a frame would. */
    private boolean abierto() {
        drawer.computeScroll();
        return drawer.isDrawerOpen(lista);
    }

    private boolean cerrado() {
        drawer.computeScroll();
        // isDrawerVisible rather than isDrawerOpen: a drawer still sliding out is visible but not
        // open, so this is true only once it is fully off screen.
        return !drawer.isDrawerVisible(lista);
    }

    private void abrirMenu() {
        main.findViewById(R.id.layEventosPortraitMenu).performClick();
        esperar(this::abierto);
    }

    /**
     * Position 0 is the header holding the user's name, so rows 1 to 5 are the entries; the result
     * is null when the row started no activity.
     */
    private Intent fila(int posicion) {
        abrirMenu();
        // The drawer is open first so the row's child view exists; 0 is passed as the row id.
        lista.performItemClick(lista.getChildAt(posicion), posicion, 0);
        esperar(this::cerrado);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void theMenuOpensTheDrawerWithTheUsersName() {
        abrirMenu();
        TextView cabecera = (TextView) lista.getChildAt(0).findViewById(R.id.txtNavDrawSingle);
        assertEquals("Ana Torres", cabecera.getText().toString());
    }

    @Test
    public void eachRowDoesWhatItSays() {
        // Row 1 starts no activity, yet the drawer still has to close.
        assertNull(fila(1));

        Intent ajustes = fila(2);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        assertEquals(Uri.parse("package:" + app().getPackageName()), ajustes.getData());

        Intent selector = fila(3);
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent compartir = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app().getPackageName(),
                compartir.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(EntradasActivity.class.getName(), fila(4).getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logOutClearsTheSessionAndOpensLoginAsANewTask() {
        Intent login = fila(5);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The whole session preferences file is emptied, not just the user's entry.
        assertTrue(app().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        abrirMenu();
        main.onBackPressed();
        esperar(this::cerrado);
        // Back with the drawer open only closes the drawer; the activity keeps running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void goingForwardSlidesInFromTheRightAndComingBackFromTheLeft() {
        // The first activity is built with tipoAdelante true; a second one, built with it false,
        // covers the other direction.
        assertEquals(R.anim.slide_in_right, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        Intent atras = new Intent(app(), MainActivity.class).putExtra("tipoAdelante", false);
        MainActivity vuelta = Robolectric.buildActivity(MainActivity.class, atras).setup().get();
        assertEquals(R.anim.slide_in_left, shadowOf(vuelta).getPendingTransitionEnterAnimationResourceId());
    }
}
