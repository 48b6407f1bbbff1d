/*
 * Fills the drawer list with NavDrawerAdapter and routes taps by row position to app settings,
 * share, tickets or logout. On a fresh start it places EventosPortraitFragment in contenedorMain.
 * For a push-notification intent it also forwards all of that intent's extras to
 * EventoDetalleActivity. Both onCreate and onNewIntent pick the entry slide from the intent.
 */
package com.lansalia.joinnus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lansalia.joinnus.adapters.NavDrawerAdapter;

/**
 * Main screen: hosts EventosPortraitFragment and the navigation drawer with the menu options.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ListView lstNavDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayoutMain);
        lstNavDrawer = (ListView) findViewById(R.id.lstNavDrawer);
        lstNavDrawer.setAdapter(new NavDrawerAdapter(this));
        lstNavDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpcionNavDrawer(position);
            }
        });

        // Skipped on recreation, where the fragment manager restores the fragment itself, and the
        // detail screen is not opened a second time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contenedorMain, new EventosPortraitFragment()).commit();

            // An event opened from a push notification goes straight to its detail screen.
            if (getIntent().getBooleanExtra("push_notification", false)) {
                Intent detalle = new Intent(this, EventoDetalleActivity.class);
                detalle.putExtras(getIntent().getExtras());
                startActivity(detalle);
            }
        }
        AnimarEntrada(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent once the activity is reused.
        setIntent(intent);
        AnimarEntrada(intent);
    }

    /**
     * "tipoAdelante" true slides in from the right (going forward), false from the left (coming
     * back).
     */
    private void AnimarEntrada(Intent intent) {
        if (intent.getBooleanExtra("tipoAdelante", true))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        else
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void AbrirNavigationDrawer() {
        drawerLayout.openDrawer(lstNavDrawer);
    }

    // Row 0 is the user header; rows 1 to 5 are the NavDrawerAdapter options.
    private void OpcionNavDrawer(int position) {
        drawerLayout.closeDrawer(lstNavDrawer);
        // Positions 0 and 1 match no case, so tapping them only closes the drawer.
        switch (position) {
            case 2:
                // Opens the system details page for this app's package.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                break;
            case 3:
                Intent compartir = new Intent(Intent.ACTION_SEND);
                compartir.setType("text/plain");
                // The shared text is the store page address built from the package name.
                compartir.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(compartir, getString(R.string.nav_drawer_opcion_3)));
                break;
            case 4:
                startActivity(new Intent(this, EntradasActivity.class));
                break;
            case 5:
                SharedPreferences pref = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
                // Clearing the whole session file logs out. NEW_TASK with CLEAR_TASK drops every
                // activity in the task, so back cannot return to a logged-in screen.
                pref.edit().clear().apply();
                Intent login = new Intent(this, LoginActivity.class);
                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(login);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does back leave the
        // activity.
        if (drawerLayout.isDrawerOpen(lstNavDrawer))
            drawerLayout.closeDrawer(lstNavDrawer);
        else
            super.onBackPressed();
    }
}
