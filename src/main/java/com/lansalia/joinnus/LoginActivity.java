/*
 * Checks the typed email and password locally, then posts them with JoinnusRequest through the
 * app's Volley queue. The success listener writes three session keys in one apply and replaces
 * this screen with MainActivity. A false ok shows the server's msg, while an unparsable answer or
 * a Volley error shows the generic server-failure text. The progress dialog is shown just before
 * the request is queued and is closed first in either listener.
 */
package com.lansalia.joinnus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.lansalia.joinnus.customview.BookEditText;
import com.lansalia.joinnus.customview.MediumButton;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.lansalia.joinnus.utils.Converters;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email and password login; on success stores the user session in "prefSesionUsuario" and opens
 * the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    private BookEditText txtCorreo;
    private BookEditText txtClave;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Iniciando sesión");
        dialog.setIndeterminate(true);
        // Not cancelable: it stays up until one of the two listeners closes it.
        dialog.setCancelable(false);

        txtCorreo = (BookEditText) findViewById(R.id.txtLoginCorreo);
        txtClave = (BookEditText) findViewById(R.id.txtLoginClave);
        MediumButton btnIngresar = (MediumButton) findViewById(R.id.btnLoginIngresar);
        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IniciarSesion();
            }
        });
    }

    private void IniciarSesion() {
        String correo = txtCorreo.getText().toString().trim();
        // Unlike the email, the password is not trimmed, so leading or trailing spaces stay part
        // of it.
        String clave = txtClave.getText().toString();
        if (correo.isEmpty() || clave.isEmpty()) {
            Toast.makeText(this, "Ingresa tu correo y contraseña", Toast.LENGTH_SHORT).show();
            return;
        }
        // Runs after the empty check, so an empty field always gets the first message.
        if (!Converters.CorreoValido(correo)) {
            Toast.makeText(this, "Ingresa un correo válido", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("email", correo);
        params.put("password", clave);

        JoinnusRequest request = new JoinnusRequest("https://www.eventia.example/api/app-login", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        try {
                            // getBoolean throws when "ok" is missing, which lands in the catch and
                            // shows the server-failure text.
                            if (response.getBoolean("ok")) {
                                // The user object is kept as the server sent it; the other
                                // screens read its "id" from this string.
                                SharedPreferences pref = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
                                // sesionIniciada and sesionNormalOFb are set true together with
                                // the user string; MainActivity's logout option clears this whole
                                // file.
                                pref.edit().putBoolean("sesionIniciada", true)
                                        .putString("cadenaJsonUsuario", response.getJSONObject("user").toString())
                                        .putBoolean("sesionNormalOFb", true).apply();

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                intent.putExtra("fragmentInicial", 1);
                                // MainActivity reads tipoAdelante to play the forward slide.
                                intent.putExtra("tipoAdelante", true);
                                startActivity(intent);
                                // Finishing removes login from the back stack, so back from the
                                // main screen does not return here.
                                finish();
                            } else {
                                Toast.makeText(LoginActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing())
                    dialog.dismiss();
                Toast.makeText(LoginActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
        // Caching is off, so each login attempt reaches the server.
        request.setShouldCache(false);
        JoinnusRequester.getInstance(this).addToRequestQueue(request);
    }
}
