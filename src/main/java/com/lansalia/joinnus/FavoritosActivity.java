/*
 * Shows the signed-in user's favorite events. The user id is read from a JSON string kept in
 * shared preferences and posted through the app's request queue, and the returned rows are bound
 * to a vertical list. The first load, started from onCreate, shows a blocking progress dialog,
 * while pull-to-refresh reloads with only the swipe spinner. The mostrarDialog field carries that
 * choice from the start of the request to whichever Volley listener runs. A null, not-ok, empty or
 * failed reply shows the empty-state panel and closes the screen after three seconds.
 */
package com.lansalia.joinnus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class FavoritosActivity extends AppCompatActivity {

    private MediumTextView lblHay;
    private LinearLayout lblNoMas;
    private RecyclerView recyclerFavoritos;
    private SwipeRefreshLayout swipeLayout;
    private ProgressDialog dialog;
    private LinearLayoutManager llm;
    /**
     * Holds the layout-manager state read back in onRestoreInstanceState, which hands it straight
     * to the layout manager.
     */
    private Parcelable estado;
    /**
     * True while the current load uses the progress dialog, false when a swipe started it; both
     * listeners read it to know which indicator to clear. A refresh started before the previous
     * reply arrives overwrites it.
     */
    private boolean mostrarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritos);

        if(getSupportActionBar()!=null)
            getSupportActionBar().hide();

        // Not cancelable, so the user cannot dismiss it; only the response listener, the error
        // listener or onDestroy closes it.
        dialog=new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Cargando eventos");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        estado=null;
        recyclerFavoritos=(RecyclerView)findViewById(R.id.recyclerFavoritos);
        llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerFavoritos.setLayoutManager(llm);
        lblHay=(MediumTextView)findViewById(R.id.lblEventosFiltradoHay);
        lblNoMas=(LinearLayout) findViewById(R.id.lblEventosFiltradoNoHay);

        LinearLayout layoutBack=(LinearLayout)findViewById(R.id.layoutBack);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.color_joinnus_rojo,
                R.color.color_joinnus_verde,
                R.color.color_azul_facebook);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh relies on the swipe spinner the layout already shows, so no dialog is
                // opened.
                IniciarServicioEventos(false);
            }
        });
        IniciarServicioEventos(true);

        // Entering slides in from the right; the back arrow, the back key and the empty-state
        // timer all leave with the reverse pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll state of the list is stored under "llm", the key onRestoreInstanceState
        // reads.
        outState.putParcelable("llm",llm.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the position saved above; the platform calls this only with a saved Bundle.
        estado=savedInstanceState.getParcelable("llm");
        recyclerFavoritos.getLayoutManager().onRestoreInstanceState(estado);
    }

    private void IniciarServicioEventos(boolean mostrarDialog) {
        try{
            this.mostrarDialog=mostrarDialog;
            // The list and the empty panel are both hidden while loading; lblHay keeps its current
            // visibility.
            lblNoMas.setVisibility(View.GONE);
            recyclerFavoritos.setVisibility(View.GONE);
            SharedPreferences prefSesionUsuario=getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
            // With no stored session the default "vacio" is not a JSON object, so the parse below
            // throws. A missing "id" key also throws. The catch only logs it, so no request is
            // sent and the list and panel stay hidden.
            String cadenaJsonUsuario=prefSesionUsuario.getString("cadenaJsonUsuario","vacio");
            JSONObject jsonObject=new JSONObject(cadenaJsonUsuario);
            String userId=jsonObject.getString("id");
            Map<String, String> params = new HashMap<>();
            params.put("userId", userId);
            serviceFavorite("https://api.service-host.example/api/app-my-favorites", params);
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still loading must not leave its dialog behind this screen.
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Switches to the empty state and starts the countdown that closes the screen. It runs for a
     * null, not-ok or empty reply and after any network error.
     */
    public void NotificarNoHayFavoritos(){
        lblHay.setVisibility(View.GONE);
        lblNoMas.setVisibility(View.VISIBLE);
        recyclerFavoritos.setVisibility(View.GONE);
        IniciarContador();
    }

    private void IniciarContador() {
        // Only onFinish acts: after 3000 ms it closes the screen with the back-slide animation,
        // and the one-second ticks do nothing.
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }.start();
    }

    private void serviceFavorite(final String url,
                                 final Map<String, String> params){
        final JoinnusRequest joinnusRequest=new JoinnusRequest(url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response)
                    {
                        // Clears whichever indicator this load started: the dialog for the first
                        // load, the swipe spinner for a refresh.
                        if(mostrarDialog){
                            if(dialog!=null){
                                if(dialog.isShowing())
                                    dialog.dismiss();
                            }
                        }else
                            swipeLayout.setRefreshing(false);

                        if(response!=null){

                            try{
                                // getBoolean throws if "ok" is missing, and getJSONArray throws if
                                // "rows" is missing. Both land in the catch, which only logs, so
                                // the list stays hidden and no countdown starts.
                                boolean esRespuestaOk = response.getBoolean("ok");
                                if (esRespuestaOk) {
                                    JSONArray arrayJson=response.getJSONArray("rows");
                                    if(arrayJson.length()>0){
                                        lblHay.setVisibility(View.VISIBLE);
                                        // A new adapter is built over the whole array on each
                                        // load, so a refresh replaces the list rather than
                                        // appending to it.
                                        RecyclerView.Adapter rvAdapter = new RowsAdapter(FavoritosActivity.this,arrayJson,true);
                                        recyclerFavoritos.setAdapter(rvAdapter);
                                        lblNoMas.setVisibility(View.GONE);
                                        recyclerFavoritos.setVisibility(View.VISIBLE);
                                    }else
                                        NotificarNoHayFavoritos();

                                } else {
                                    NotificarNoHayFavoritos();
                                }
                            }catch(JSONException ex){
                                ex.printStackTrace();
                            }
                        }else
                            NotificarNoHayFavoritos();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(mostrarDialog){
                            if(dialog!=null){
                                if(dialog.isShowing())
                                    dialog.dismiss();
                            }
                        }else
                            swipeLayout.setRefreshing(false);
                        // Any Volley error, such as a timeout or an HTTP error status, ends in the
                        // empty state plus a short toast.
                        NotificarNoHayFavoritos();
                        Toast.makeText(FavoritosActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        // The dialog is shown before the request is queued. Volley delivers its listener later on
        // the main thread, so the listener can find the dialog showing and dismiss it.
        if(mostrarDialog)
        {
            if(dialog!=null)
            {
                if(!dialog.isShowing())
                    dialog.show();
            }
        }
        // Caching is off, so each load, including a pull-to-refresh, goes to the server instead of
        // returning an earlier cached list.
        joinnusRequest.setShouldCache(false);
        JoinnusRequester.getInstance(this).addToRequestQueue(joinnusRequest);
    }
}
