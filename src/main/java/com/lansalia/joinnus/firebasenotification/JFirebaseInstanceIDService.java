/*
 * Keeps the device's messaging token in local preferences and sends it to the server once per
 * token for the logged-in user. onTokenRefresh first stores the new token and clears the upload
 * flag if the token changed. It then, if the flag is not "true" and a session user with an id
 * exists, queues a PUT carrying user id and token. Only a successful response sets the flag, so a
 * failed or skipped upload is tried again on the next refresh.
 */
package com.lansalia.joinnus.firebasenotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lansalia.joinnus.request.JoinnusRequester;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves each refreshed FCM token and, if no upload of that token has been recorded, sends it with
 * the logged-in user's id.
 */
public class JFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Set from the messaging library on each refresh; the rest of the method compares and stores
     * it.
     */
    private String tokenReciente;

    /**
     * Each part runs in its own try block, so a failure while storing the token still lets the
     * upload step run.
     */
    @Override
    public void onTokenRefresh() {
        //Obtener token registrado
        tokenReciente = FirebaseInstanceId.getInstance().getToken();
        Log.d("REG_TOKEN", "token actualizado");

        try {
            // A token other than the stored one has not been uploaded yet, so its upload flag is
            // cleared.
            SharedPreferences preferencias = getSharedPreferences("prefTokenDevice", Context.MODE_PRIVATE);
            if (!preferencias.getString("Reg_Token", "").equals(tokenReciente)) {
                preferencias.edit().remove("Token_User1").apply();
            }
            // Both writes use the same preferences file name and so the same instance. apply
            // updates the in-memory values at once, so the read at the next step already sees the
            // new token.
            getSharedPreferences("prefTokenDevice", Context.MODE_PRIVATE)
                    .edit()
                    .putString("Reg_Token", tokenReciente)
                    .apply();
        } catch (Exception ignored) {ignored.getMessage();}

        try {
            SharedPreferences preferencesToken = getSharedPreferences("prefTokenDevice", Context.MODE_PRIVATE);

            // Empty if no token has ever been stored.
            final String token_User = preferencesToken.getString("Reg_Token", "");

            // Token_User1 holds the string "true" only after a successful upload of the stored
            // token; its default "0" parses to false, so the upload is tried.
            boolean tokenRegistrado = Boolean.parseBoolean(preferencesToken.getString("Token_User1", "0")); /*Si esta como true ya el usuario registro el token*/

            if (!tokenRegistrado) {
                // Looks up the VERSION_CODES field whose value equals SDK_INT to get a release
                // codename. The string is only logged.
                String codename = "";
                for (Field campo : Build.VERSION_CODES.class.getFields()) {
                    // getInt(null) reads a static int field. If several fields share the value,
                    // the last one found is kept.
                    if (Modifier.isStatic(campo.getModifiers()) && campo.getInt(null) == android.os.Build.VERSION.SDK_INT) {
                        codename = campo.getName();
                    }
                }
                String model = Build.MANUFACTURER
                        + " " + Build.MODEL + " " + Build.VERSION.RELEASE
                        + " " + codename;
                Log.d("device", model);

                SharedPreferences preferencesSession = getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
                final String valorVacio = "vacio";
                // The sentinel string means no user session is saved, and then nothing is sent.
                final String jsonUsuario = preferencesSession.getString("cadenaJsonUsuario", valorVacio);

                if(!jsonUsuario.equals(valorVacio)  && token_User != null) {

                    final JSONObject jsonUsuarios = new JSONObject(jsonUsuario);

                    // org.json's getString throws when id is missing, which ends in the catch
                    // below, so this test only filters out an empty id.
                    if (jsonUsuarios.getString("id") != null && !jsonUsuarios.getString("id").isEmpty()) {
                        final String URL = "https://admin.ticketing.example/api/v1/user/token-notification";

                        // For a PUT, Volley sends the map from getParams as a form-encoded body.
                        final StringRequest request = new StringRequest(Request.Method.PUT, URL,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {

                                        // Token_User1 is the flag read above; setting it makes
                                        // later refreshes with the same token skip the upload.
                                        SharedPreferences.Editor edit = getSharedPreferences("prefTokenDevice", MODE_PRIVATE).edit();
                                        edit.putString("Token_User1", "true").apply();
                                        edit.putString("Token_User", "true").apply();
                                        Log.d("Response", response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        // Nothing is stored on failure, so the flag stays unset
                                        // and the next token refresh retries.
                                        Log.d("Error.Response", "error");
                                    }
                                }) {

                            // Built when Volley sends the request. If reading the id fails,
                            // neither entry is added, since user is put first.
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                try {
                                    params.put("user", jsonUsuarios.getString("id"));
                                    params.put("token", token_User);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return params;
                            }
                        };
                        // Sent through the app's shared Volley queue.
                        JoinnusRequester.getInstance(this).addToRequestQueue(request);
                    }
                }
            }
        } catch (JSONException | IllegalAccessException e){
            // A malformed session string, a missing id or a reflection failure stops the upload
            // and leaves the flag unset.
            e.printStackTrace();
        }
    }
}
