/*
 * Builds the request in onCreate from two preference files: the user id comes from the stored
 * session, and the search key and value come from the filter. Buscar posts it through the shared
 * Volley queue. Every outcome ends in MostrarResultados, which shows either the RowsAdapter list
 * or the no-results label. A session that cannot be parsed skips the request and shows the label
 * directly.
 */
package com.lansalia.joinnus;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lansalia.joinnus.adapters.RowsAdapter;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search results: reads the filter BusquedaActivity left in "prefFiltroBusqueda" (a category id
 * or a free-text term) and lists the matching events.
 */
public class ResultBusqActivity extends AppCompatActivity {

    private RecyclerView recyclerResultados;
    private MediumTextView lblNoHay;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_busq);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Buscando eventos");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        recyclerResultados = (RecyclerView) findViewById(R.id.recyclerResultBusq);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerResultados.setLayoutManager(llm);
        lblNoHay = (MediumTextView) findViewById(R.id.lblResultBusqNoHay);

        LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBack);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {
            SharedPreferences prefFiltro = getSharedPreferences("prefFiltroBusqueda", MODE_PRIVATE);
            SharedPreferences prefSesion = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
            // "vacio" is not valid JSON, so with no stored session this throws and the catch shows
            // the empty label without searching.
            JSONObject jsonUsuario = new JSONObject(prefSesion.getString("cadenaJsonUsuario", "vacio"));

            Map<String, String> params = new HashMap<>();
            params.put("userId", jsonUsuario.getString("id"));
            // busquedaModo true: "busquedaCategoria" holds a category id; false: a search term.
            params.put(prefFiltro.getBoolean("busquedaModo", true) ? "category" : "term",
                    prefFiltro.getString("busquedaCategoria", ""));
            Buscar("https://www.eventia.example/api/app-search", params);
        } catch (JSONException e) {
            e.printStackTrace();
            lblNoHay.setVisibility(View.VISIBLE);
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void Buscar(String url, Map<String, String> params) {
        JoinnusRequest request = new JoinnusRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (dialog.isShowing())
                    dialog.dismiss();
                try {
                    // ok false is shown as an empty result rather than as an error.
                    JSONArray rows = response.getBoolean("ok") ? response.getJSONArray("rows") : new JSONArray();
                    MostrarResultados(rows);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed answer also ends as an empty list.
                    MostrarResultados(new JSONArray());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing())
                    dialog.dismiss();
                // On a network error the list is emptied and a toast explains why.
                MostrarResultados(new JSONArray());
                Toast.makeText(ResultBusqActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
        // Not cached, so repeating a search always reaches the server.
        request.setShouldCache(false);
        JoinnusRequester.getInstance(this).addToRequestQueue(request);
    }

    private void MostrarResultados(JSONArray rows) {
        if (rows.length() > 0) {
            // Each non-empty result gets a new adapter; the list and the label are toggled so only
            // one of them is visible.
            recyclerResultados.setAdapter(new RowsAdapter(this, rows, false));
            recyclerResultados.setVisibility(View.VISIBLE);
            lblNoHay.setVisibility(View.GONE);
        } else {
            recyclerResultados.setVisibility(View.GONE);
            lblNoHay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the slide played in onCreate.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
