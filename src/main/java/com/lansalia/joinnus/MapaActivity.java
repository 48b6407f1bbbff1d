/*
 * Builds a geo:lat,lng URI whose q parameter is the encoded "address, city" and starts ACTION_VIEW
 * with it, all inside onCreate. It finishes in every case and shows a toast when no app took the
 * intent.
 */
package com.lansalia.joinnus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Hands the event's place to the device's maps app through a geo: URI, then closes; it has no
 * screen of its own.
 */
public class MapaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent origen = getIntent();
        String consulta = origen.getStringExtra("address") + ", " + origen.getStringExtra("city");
        Uri geo = Uri.parse("geo:" + origen.getStringExtra("addressLat") + "," + origen.getStringExtra("addressLng")
                + "?q=" + Uri.encode(consulta));
        Intent mapa = new Intent(Intent.ACTION_VIEW, geo);
        boolean abierto = false;
        // resolveActivity catches the case of no matching app before starting. The catch still
        // guards startActivity itself; in both failure paths abierto stays false, so the toast
        // shows.
        if (mapa.resolveActivity(getPackageManager()) != null) {
            try {
                startActivity(mapa);
                abierto = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (!abierto)
            Toast.makeText(getApplicationContext(), "No hay una aplicación para ver el mapa", Toast.LENGTH_SHORT).show();
        finish();
    }
}
