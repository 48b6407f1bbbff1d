package com.lansalia.joinnus;

import android.app.Application;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.realm.Realm;

/**
 * The application: starts Realm and the Facebook SDK, holds the day filter of the events tabs and
 * keeps the cached event lists in step after a like.
 */
public class ApplicationManager extends Application {
    /**
     * The SharedPreferences keys of the cached event lists that updateEventoDeRows rewrites. A
     * list saved under any other key keeps the old like state.
     */
    private static final String[] LISTAS_GUARDADAS = {"eventAll", "eventToDay", "eventTomorrow"};

    /**
     * The day filter of the events tabs. It starts at 0 and lives only in memory, so it resets
     * when the process restarts.
     */
    private int filtroSeleccionado;

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm has to be initialised before any Realm instance is opened, so this runs first.
        Realm.init(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public int getFiltroSeleccionado() {
        return filtroSeleccionado;
    }

    public void setFiltroSeleccionado(int filtroSeleccionado) {
        this.filtroSeleccionado = filtroSeleccionado;
    }

    /**
     * Replaces the event with the same id in each cached list of "prefSesionUsuario", so a cached
     * list shows the event's new like state.
     */
    public void updateEventoDeRows(JSONObject evento) {
        SharedPreferences preferences = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String clave : LISTAS_GUARDADAS) {
            String guardado = preferences.getString(clave, "");
            // A list that was never saved is skipped and not written back.
            if (guardado.isEmpty()) {
                continue;
            }
            try {
                JSONObject lista = new JSONObject(guardado);
                JSONArray rows = lista.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    if (rows.getJSONObject(i).getString("id").equals(evento.getString("id"))) {
                        // Every row with a matching id is replaced, not only the first. Ids are
                        // compared as strings.
                        rows.put(i, evento);
                    }
                }
                // A list that fails to parse, or lacks rows or an id, stays as stored. The other
                // lists are still written.
                editor.putString(clave, lista.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.apply();
    }
}
