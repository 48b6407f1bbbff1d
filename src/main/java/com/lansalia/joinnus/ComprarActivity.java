/*
 * Reads the order from the launching intent's extras once in onCreate, shows it in labels, and on
 * the pay button posts the card fields as a form through Retrofit's checkout call. The extras
 * Bundle is kept as a field because Pagar and MostrarRespuesta read it again later: Pagar forwards
 * every final_* entry, and MostrarRespuesta takes the event for the ticket group. The progress
 * dialog opened before the request is closed in MostrarRespuesta, which both callbacks reach on
 * the UI thread.
 */
package com.lansalia.joinnus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.lansalia.joinnus.customview.BookEditText;
import com.lansalia.joinnus.editcart.EditCard;
import com.lansalia.joinnus.utils.ApiRetrofitUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Checkout: shows the order received from EventoDetalleActivity or SeatsMapActivity and pays it
 * with the card typed here through the checkout API. A paid order opens its new ticket group.
 */
public class ComprarActivity extends AppCompatActivity {

    /**
     * Never null after onCreate: an empty Bundle replaces a missing one, so later getString calls
     * return their defaults or null instead of throwing.
     */
    private Bundle extras;
    private EditCard txtTarjeta;
    private BookEditText txtVencimiento, txtCvv;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprar);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Not cancelable, so the user stays on this screen while a payment is in flight; only
        // MostrarRespuesta dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Procesando pago");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        extras = getIntent().getExtras();
        if (extras == null)
            extras = new Bundle();

        // The slot reads "<time>-<schedule id>"; only the time is shown.
        String horario = extras.getString("final_horario", "");
        // For "20:00-15" guion is 5 and the label shows "20:00"; with no dash indexOf gives -1 and
        // the whole string is shown.
        int guion = horario.indexOf("-");
        // A missing or empty discount code is shown as "Ninguno".
        String codigo = extras.getString("final_cod_dscto");
        ((TextView) findViewById(R.id.lblComprarEvento)).setText("Evento: " + extras.getString("final_evento", ""));
        ((TextView) findViewById(R.id.lblComprarFecha)).setText("Fecha: " + extras.getString("final_fecha", ""));
        ((TextView) findViewById(R.id.lblComprarHora)).setText("Hora: " + (guion < 0 ? horario : horario.substring(0, guion)));
        ((TextView) findViewById(R.id.lblComprarCantidad)).setText("Cantidad: " + extras.getString("final_cantidad", ""));
        ((TextView) findViewById(R.id.lblComprarCodigo)).setText("Código: " + (codigo == null || codigo.isEmpty() ? "Ninguno" : codigo));
        String asientos = extras.getString("final_asientos");
        // The seats label is filled and made visible only when the order carries final_asientos.
        if (asientos != null) {
            TextView lblAsientos = (TextView) findViewById(R.id.lblComprarAsientos);
            lblAsientos.setText("Asientos: " + asientos);
            lblAsientos.setVisibility(View.VISIBLE);
        }

        txtTarjeta = (EditCard) findViewById(R.id.txtComprarTarjeta);
        txtVencimiento = (BookEditText) findViewById(R.id.txtComprarVencimiento);
        txtCvv = (BookEditText) findViewById(R.id.txtComprarCvv);

        findViewById(R.id.layoutComprarBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnComprarPagar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pagar();
            }
        });

        // Slides in from the right; onBackPressed plays the mirror animation when leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Validates the three card inputs, builds the form map and enqueues it; the answer always ends
     * in MostrarRespuesta.
     */
    private void Pagar() {
        String numero = txtTarjeta.getCardNumber();
        String vencimiento = txtVencimiento.getText().toString().trim();
        String cvv = txtCvv.getText().toString().trim();
        // Nothing is sent when any card field is blank; expiry and CVV are trimmed first, so
        // spaces alone count as blank.
        if (numero.isEmpty() || vencimiento.isEmpty() || cvv.isEmpty()) {
            Toast.makeText(this, "Completa los datos de la tarjeta", Toast.LENGTH_SHORT).show();
            return;
        }

        // Every final_* extra goes under its own name, final_asientos included when seats were
        // chosen. The order extras are all strings.
        Map<String, String> fields = new HashMap<>();
        for (String key : extras.keySet()) {
            if (key.startsWith("final_")) {
                String valor = extras.getString(key);
                // A null value goes out as an empty string, so the form map holds no null entries.
                fields.put(key, valor == null ? "" : valor);
            }
        }
        fields.put("cardNumber", numero);
        fields.put("cardType", txtTarjeta.getCardType());
        fields.put("expiry", vencimiento);
        fields.put("cvv", cvv);
        // userId is added from the stored session only when the order has no final_usuario. If the
        // session string cannot be parsed, the form goes out without userId. The "vacio" default
        // is not JSON, so a missing session also leads there.
        String usuario = extras.getString("final_usuario");
        if (usuario == null || usuario.isEmpty()) {
            try {
                SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
                fields.put("userId", new JSONObject(prefs.getString("cadenaJsonUsuario", "vacio")).getString("id"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Shown before enqueue, so it is already up when either callback tries to dismiss it.
        dialog.show();
        ApiRetrofitUtils.getApiService().checkout(fields).enqueue(new Callback<JsonObject>() {
            // Off Android, Retrofit calls back on its own thread, so the answer is handled on the
            // UI thread.
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MostrarRespuesta(response.body());
                    }
                });
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MostrarRespuesta(null);
                    }
                });
            }
        });
    }

    /**
     * A null answer is a network or HTTP failure. Paid opens the new ticket group the same way a
     * free join does; otherwise the server's msg is shown.
     */
    private void MostrarRespuesta(JsonObject respuesta) {
        if (dialog.isShowing())
            dialog.dismiss();
        // A body without "ok" is handled like a network failure.
        if (respuesta == null || !respuesta.has("ok")) {
            Toast.makeText(this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only ok and paid both true count as a purchase. When ok is true and paid is false or
        // absent, the message branch runs.
        if (respuesta.get("ok").getAsBoolean() && respuesta.has("paid") && respuesta.get("paid").getAsBoolean()) {
            try {
                JSONObject jsnGrupoTicket = new JSONObject();
                jsnGrupoTicket.put("activityId", extras.getString("final_evento"));
                jsnGrupoTicket.put("id", respuesta.get("id").getAsString());

                Intent miIntent = new Intent(this, EntradaDetalleActivity.class);
                miIntent.putExtra("grupoTicket", jsnGrupoTicket.toString());
                miIntent.putExtra("tituloEvento", "Mis entradas");
                miIntent.putExtra("animacion", true);
                startActivity(miIntent);
                // Finishing keeps a paid checkout off the back stack, so back from the tickets
                // does not return here.
                finish();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            // Falls back to the generic server-failure text when the answer has no msg.
            Toast.makeText(this, respuesta.has("msg") ? respuesta.get("msg").getAsString() : getString(R.string.falla_comunic_serv), Toast.LENGTH_LONG).show();
        }
    }
}
