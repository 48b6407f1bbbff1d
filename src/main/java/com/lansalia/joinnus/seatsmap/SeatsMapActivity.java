/*
 * Lets the user pick seats from a grid fetched from the server before going to checkout. onCreate
 * reads the wanted count, wires the buttons and sends one seats request. A reply with ok true
 * builds one toggle per seat through ConstruirMapa. Every tap edits the shared asientos list and
 * then calls ActualizarSeleccion, which keeps the label in step and enables Continue only at the
 * exact count. Continue forwards every extra this screen received, plus the chosen seats, to
 * ComprarActivity.
 */
package com.lansalia.joinnus.seatsmap;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lansalia.joinnus.ComprarActivity;
import com.lansalia.joinnus.R;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seat choice for theatre events: loads the hall's rows and columns with the seats already sold
 * for the chosen schedule, lets the user pick exactly final_cantidad of them and goes on to
 * checkout with them in final_asientos.
 */
public class SeatsMapActivity extends AppCompatActivity {

    /**
     * Parsed from a string extra that defaults to "0". With 0, an empty selection already matches,
     * so Continue is enabled at once and every seat tap is refused.
     */
    private int cantidad;
    /**
     * Chosen seat names in tap order, e.g. "B3".
     */
    private List<String> asientos = new ArrayList<>();
    private LinearLayout layoutGrid;
    private TextView lblSeleccion;
    private View btnContinuar;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seats_map);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Cargando asientos");
        dialog.setIndeterminate(true);
        // Not cancelable, so only the success or error callback in CargarAsientos closes it.
        dialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();
        // An empty bundle lets the getString defaults below apply when the activity is started
        // without extras.
        if (extras == null)
            extras = new Bundle();
        cantidad = Integer.parseInt(extras.getString("final_cantidad", "0"));

        layoutGrid = (LinearLayout) findViewById(R.id.layoutSeatsGrid);
        lblSeleccion = (TextView) findViewById(R.id.lblSeatsSeleccion);
        btnContinuar = findViewById(R.id.btnSeatsContinuar);

        findViewById(R.id.layoutSeatsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent miIntent = new Intent(SeatsMapActivity.this, ComprarActivity.class);
                // Copies every extra this screen was started with, so checkout gets the same order
                // fields (event, type, date, slot, count) unchanged.
                miIntent.putExtras(getIntent());
                // Seats are joined in tap order, e.g. taps on B3 then A1 give "B3,A1".
                miIntent.putExtra("final_asientos", TextUtils.join(",", asientos));
                startActivity(miIntent);
            }
        });

        // Runs before any seat exists, so the label shows 0 of cantidad and Continue stays
        // disabled unless cantidad is 0.
        ActualizarSeleccion();
        CargarAsientos(extras);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void CargarAsientos(Bundle extras) {
        Map<String, String> params = new HashMap<>();
        params.put("idActivity", extras.getString("idActivity", ""));
        params.put("idTicketType", extras.getString("idTicketType", ""));
        // Same schedule form as the free join: "<date> <time>", the time being the slot's part
        // before "-<schedule id>".
        String horario = extras.getString("final_horario", "");
        // A slot of "20:00:00-101" has its dash at index 8, so "20:00:00" is sent after the date.
        // A slot without a dash is sent whole.
        int guion = horario.indexOf("-");
        params.put("schedule", extras.getString("final_fecha", "") + " " + (guion < 0 ? horario : horario.substring(0, guion)));

        JoinnusRequest jsonObjReq = new JoinnusRequest("https://www.eventia.example/api/app-seats", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed before parsing, so the dialog closes whether the reply is used
                        // or rejected.
                        dialog.dismiss();
                        try {
                            // A false ok, a missing key or a wrong type all fall through to the
                            // same toast below and leave the grid empty. The return keeps the
                            // toast from showing after a good build.
                            if (response.getBoolean("ok")) {
                                ConstruirMapa(response.getJSONArray("rows"), response.getInt("cols"), response.getJSONArray("taken"));
                                return;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        Toast.makeText(SeatsMapActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        Toast.makeText(SeatsMapActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
                    }
                });
        // Not cached, so each visit asks the server again and seats sold in the meantime show as
        // taken.
        jsonObjReq.setShouldCache(false);
        dialog.show();
        JoinnusRequester.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /**
     * One row of toggle buttons per row letter, named and tagged like "B3" (columns count from 1).
     * Sold seats are disabled.
     */
    private void ConstruirMapa(JSONArray filas, int columnas, JSONArray vendidos) throws JSONException {
        // Holds exact seat names such as "B3", compared with the built names by contains.
        List<String> ocupados = new ArrayList<>();
        for (int i = 0; i < vendidos.length(); i++)
            ocupados.add(vendidos.getString(i));

        // 48 dp converted to pixels, e.g. 96 px per side at density 2.0.
        int lado = (int) (48 * getResources().getDisplayMetrics().density);
        View.OnClickListener clickAsiento = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton asiento = (ToggleButton) v;
                String nombre = (String) v.getTag();
                // ToggleButton has already flipped its state when this listener runs. An unchecked
                // button means the seat was just released. A checked one over the limit is flipped
                // back: with cantidad 2 and A1, A2 chosen, tapping A3 unchecks it and shows the
                // toast.
                if (!asiento.isChecked()) {
                    asientos.remove(nombre);
                } else if (asientos.size() >= cantidad) {
                    asiento.setChecked(false);
                    Toast.makeText(SeatsMapActivity.this, "Solo puedes elegir " + cantidad + (cantidad == 1 ? " asiento" : " asientos"), Toast.LENGTH_SHORT).show();
                } else {
                    asientos.add(nombre);
                }
                // Runs after every branch, so the label and Continue always follow the list.
                ActualizarSeleccion();
            }
        };

        for (int i = 0; i < filas.length(); i++) {
            LinearLayout fila = new LinearLayout(this);
            for (int c = 1; c <= columnas; c++) {
                String nombre = filas.getString(i) + c;
                ToggleButton asiento = new ToggleButton(this);
                asiento.setTextOn(nombre);
                asiento.setTextOff(nombre);
                asiento.setChecked(false);
                asiento.setTag(nombre);
                asiento.setTextSize(11);
                asiento.setPadding(0, 0, 0, 0);
                // Disabled buttons receive no clicks, so a sold seat can never enter asientos.
                asiento.setEnabled(!ocupados.contains(nombre));
                asiento.setOnClickListener(clickAsiento);
                fila.addView(asiento, new LinearLayout.LayoutParams(lado, lado));
            }
            // Rows are appended and nothing clears layoutGrid. This works because each onCreate
            // loads the map only once.
            layoutGrid.addView(fila);
        }
    }

    private void ActualizarSeleccion() {
        lblSeleccion.setText("Asientos elegidos: " + asientos.size() + " de " + cantidad
                + (asientos.isEmpty() ? "" : " (" + TextUtils.join(", ", asientos) + ")"));
        // Continue is enabled only at the exact count, e.g. 2 of 2. Both fewer and (never
        // reachable) more keep it off.
        btnContinuar.setEnabled(asientos.size() == cantidad);
    }
}
