/*
 * Shows the signed-in user's purchased tickets as a list. When a Wi-Fi or mobile network is active
 * it fetches them from the ticket endpoint; otherwise it reads the copies cached in Realm under
 * the user's id. A successful response wipes the Realm table, turns each ticket JSON object into
 * an EntradaBE for the adapter and queues an asynchronous Realm insert of that object, while a
 * failed request falls back to the cached rows. Every Realm query reads the user id from
 * jsonUsuario, so that field must be set first. Tapping a row opens EntradaDetalleActivity with
 * that ticket's fields.
 */
package com.lansalia.joinnus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lansalia.joinnus.adapters.EntradasSimpleAdapter;
import com.lansalia.joinnus.beans.EntradaBE;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.models.AllTickets;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntradasActivity extends AppCompatActivity {

    /**
     * Tickets from the last successful response. The click listener set in that response indexes
     * into this list by row position, so it must keep the same order as the adapter.
     */
    private List<EntradaBE> lstEntradas;
    private ListView listViewEntradas;
    /**
     * Created only for the first load from onCreate; pull-to-refresh shows the swipe spinner
     * instead, and both response handlers close whichever one the load used.
     */
    private ProgressDialog dialog;
    private MediumTextView lblNoHayEntradas;
    /**
     * Session user parsed from shared preferences. Its "id" filters every Realm query and is
     * stored with each inserted ticket.
     */
    private JSONObject jsonUsuario;
    private SwipeRefreshLayout swipeRefrescar;

    /**
     * Opened in onCreate and closed in onDestroy. Every query and the synchronous delete here run
     * on this instance from the UI thread.
     */
    private Realm realm;
    /**
     * Set by getDataAllDB to whether the current user had no cached tickets at the time of the
     * query.
     */
    private boolean sinEntradasDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entradas);
        // Obtained before the first load, because the offline branch below queries Realm right
        // away.
        realm = Realm.getDefaultInstance();
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        LinearLayout btnSalirMisCompras = (LinearLayout)findViewById(R.id.layoutMisEntradasBack);
        btnSalirMisCompras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SalirMisEntradas();
            }
        });

        lblNoHayEntradas = (MediumTextView)findViewById(R.id.lblNoHayEntradas);
        listViewEntradas = (ListView)findViewById(R.id.listviewMisEntradas);
        swipeRefrescar = (SwipeRefreshLayout)findViewById(R.id.swipeEntradas);
        swipeRefrescar.setColorSchemeResources(R.color.color_joinnus_rojo, R.color.color_joinnus_verde, R.color.color_azul_facebook);
        // Pull-to-refresh rereads the session and reloads without a dialog. When offline it stops
        // the spinner at once, since no response will arrive to stop it.
        swipeRefrescar.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", Activity.MODE_PRIVATE);
                    // The default "vacio" is not a JSON object, so with no saved session the
                    // constructor throws, the catch below runs and nothing is loaded.
                    jsonUsuario = new JSONObject(prefs.getString("cadenaJsonUsuario", "vacio"));

                    Map<String, String> params = new HashMap<>();
                    params.put("iduser", jsonUsuario.getString("id"));
                    if (CheckNetworkStatus(params)) {
                        JoinnusCargarTickets("https://www.tickets-app.example/api/app-tickets-by-user", params, false);
                    } else {
                        swipeRefrescar.setRefreshing(false);
                        Toast.makeText(EntradasActivity.this, "Sin Acceso a Internet", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // First load: with a network it fetches and shows a progress dialog; without one it shows
        // the tickets cached for this user plus a communication-failure toast.
        try {
            SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", Activity.MODE_PRIVATE);
            jsonUsuario = new JSONObject(prefs.getString("cadenaJsonUsuario", "vacio"));

            Map<String, String> params = new HashMap<>();
            params.put("iduser", jsonUsuario.getString("id"));
            if (CheckNetworkStatus(params)) {
                JoinnusCargarTickets("https://www.tickets-app.example/api/app-tickets-by-user", params, true);
            }else{
                // Same per-user query that getDataAllDB runs, used here only to choose between the
                // empty label and the list.
                RealmQuery<AllTickets> query = realm.where(AllTickets.class);
                query.equalTo("idUser", jsonUsuario.getString("id"));

                RealmResults<AllTickets> resultado = query.findAll();
                resultado.load();

                if (resultado.isEmpty()) {
                    NotificarNoHayEntradas();
                } else {

                    listViewEntradas.setAdapter(new EntradasSimpleAdapter(this, getDataAllDB()));
                    listViewEntradas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Each extra calls getDataAllDB again, so every one rereads Realm and
                            // rebuilds the whole list before taking the row at position.
                            Intent detalleEntrada = new Intent(getApplicationContext(), EntradaDetalleActivity.class);
                            detalleEntrada.putExtra("grupoTicket", getDataAllDB().get(position).getFormaJson());
                            detalleEntrada.putExtra("tituloEvento", getDataAllDB().get(position).getEventTitle());
                            detalleEntrada.putExtra("dateStart", getDataAllDB().get(position).getDateStart());
                            detalleEntrada.putExtra("sumQuantity", getDataAllDB().get(position).getSumQuantity());
                            detalleEntrada.putExtra("animacion", false);
                            startActivity(detalleEntrada);
                        }
                    });
                }
                // Shown whether or not cached tickets were found, since in this branch the list
                // never came from the server.
                Toast.makeText(this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Entry slide animation; onBackPressed applies the reverse pair on exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Returns true only when the active network is Wi-Fi or mobile. No active network, or any
     * other network type, gives false.
     */
    private boolean CheckNetworkStatus(Map<String, String> params) {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE))
            return true;
        else
            return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A ticket request still pending is cancelled and its dialog closed, so no answer reaches
        // this screen or its Realm once they are gone.
        JoinnusRequester.getInstance(this).cancelAll(this);
        if (dialog != null) {
            dialog.dismiss();
        }
        realm.close(); // Remember to close Realm when you're done with it.
    }

    /**
     * Hides the list and shows the no-tickets label. Only a response with ok true makes the list
     * visible again.
     */
    private void NotificarNoHayEntradas() {
        listViewEntradas.setVisibility(View.GONE);
        lblNoHayEntradas.setVisibility(View.VISIBLE);
    }

/////////////////////////////////////////////////////////////////////////////////////////
////////////////////// DATABASE METODOS REALM ////////////////////////////////////
    public void insertDB(final String id, final JSONObject object) {
        // Queues a background transaction that stores the ticket JSON as a string together with
        // the user id. The write commits after this method returns, so queries made right after it
        // on the UI thread may not see the row yet. A failure is only logged.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AllTickets tickets = realm.createObject(AllTickets.class);
                tickets.setIdUser(id);
                tickets.setMyTicket(object.toString());
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Log.v("DataBase", "Data Inserted");
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Log.e("error", error.getMessage());
            }
        });
    }

    /**
     * Parses every cached ticket of the current user and compares its "id" string with ticketId.
     * If any ticket's JSON can't be parsed or has no "id", the JSONException ends the scan with
     * false, even when a later ticket would match.
     */
    public Boolean isExistedDB(String ticketId) {

        try {
            RealmQuery<AllTickets> query = realm.where(AllTickets.class);
            query.equalTo("idUser", jsonUsuario.getString("id"));
            RealmResults<AllTickets> results = query.findAll();
            results.load();
            for (AllTickets ticket : results) {
                JSONObject prodJSON = new JSONObject(ticket.getMyTicket());
                if (prodJSON.getString("id").equals(ticketId)) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds EntradaBE rows from the cached JSON with the same fields as
     * ConvertirToArrayEntradaBE, so offline rows look like online ones. Any exception stops the
     * loop and returns the rows built so far. For example, if the third of five cached tickets
     * lacks "sumQuantity", two rows come back.
     */
    public List<EntradaBE> getDataAllDB() {
        List<EntradaBE> allTickets = new ArrayList<>();
        try {
            RealmQuery<AllTickets> query = realm.where(AllTickets.class);
            query.equalTo("idUser", jsonUsuario.getString("id"));
            RealmResults<AllTickets> result = query.findAll();
            result.load();
            sinEntradasDB = result.isEmpty();

            for (AllTickets ticket : result) {
                JSONObject jsonEvento = new JSONObject(ticket.getMyTicket());

                EntradaBE compra = new EntradaBE();
                compra.setTicketId(jsonEvento.getString("id"));
                compra.setActivityId(jsonEvento.getInt("activityId"));
                compra.setEventTitle(jsonEvento.getString("title"));
                compra.setDateStart(jsonEvento.getString("dateStart"));
                compra.setSumQuantity(jsonEvento.getInt("sumQuantity"));
                compra.setFormaJson(jsonEvento.toString());

                allTickets.add(compra);
            }

        } catch (Exception e) {
            e.getMessage();
        }
        return allTickets;
    }

    /**
     * Deletes every AllTickets row, not only the current user's, in a synchronous transaction. It
     * runs before the new response's inserts are queued, and any exception is swallowed.
     */
    public void deleteDB() {
        try {
            final RealmResults<AllTickets> results = realm.where(AllTickets.class).findAll();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    results.deleteAllFromRealm();
                }
            });


        } catch (Exception e) {
            e.getMessage();
        }
    }
/////////////////////////////////////////////////////////////////////////////////////
////////////////////// --- FIN DATABASE --- ////////////////////////////////////

    private List<EntradaBE> ConvertirToArrayEntradaBE(JSONArray jsonArray) {

        // Builds the adapter rows in array order and queues one Realm insert for each ticket whose
        // id was not found in the cache. A JSONException on any element stops the loop and returns
        // the rows already built. Because the insert is queued before the other fields are read,
        // that failing element may still be stored.
        List<EntradaBE> arrayEntradas = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonEvento = jsonArray.getJSONObject(i);

                // Because insertDB writes asynchronously and deleteDB ran just before, this check
                // sees the table as it was after the delete, so repeated ids in one response can
                // each be inserted.
                if (!isExistedDB(jsonEvento.getString("id"))) {
                    insertDB(jsonUsuario.getString("id"), jsonEvento);
                }

                EntradaBE compra = new EntradaBE();
                compra.setTicketId(jsonEvento.getString("id"));
                compra.setActivityId(jsonEvento.getInt("activityId"));
                compra.setEventTitle(jsonEvento.getString("title"));
                compra.setDateStart(jsonEvento.getString("dateStart"));
                compra.setSumQuantity(jsonEvento.getInt("sumQuantity"));
                compra.setFormaJson(jsonEvento.toString());

                arrayEntradas.add(compra);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arrayEntradas;
    }

    @Override
    public void onBackPressed() {
        SalirMisEntradas();
        // Called right after SalirMisEntradas starts the main screen and finishes this one, so the
        // reverse slide animation applies to this exit instead of the default one.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Starts MainActivity with fragmentInicial 1 and tipoAdelante false, then finishes this
     * screen. With CLEAR_TOP plus SINGLE_TOP, an instance already on the stack receives the intent
     * and the activities above it are cleared.
     */
    private void SalirMisEntradas() {
        Intent i = new Intent(EntradasActivity.this, MainActivity.class);
        i.putExtra("fragmentInicial", 1);
        i.putExtra("tipoAdelante", false);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    ///////////////////////////////// CARGA ENTRADAS ////////////////////////////////////////////////////////
    private void JoinnusCargarTickets(final String url, final Map<String, String> params, final boolean mostrarDialog) {
        // Stops whichever progress indicator this load used. Then, only when ok is true, it
        // replaces both the cache and the list; a response with ok false leaves the current list
        // and cache as they were.
        JoinnusRequest request = new JoinnusRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // ok response
                if (mostrarDialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    swipeRefrescar.setRefreshing(false);
                }

                if (response != null) {
                    try {
                        if (response.getBoolean("ok")) {
                            // Cleared before conversion so that, once the queued inserts commit,
                            // the table holds only this response's tickets.
                            deleteDB(); // ELIMANOS LA DATA
                            listViewEntradas.setVisibility(View.VISIBLE);
                            lblNoHayEntradas.setVisibility(View.GONE);
                            JSONArray jsonArrayTickets = response.getJSONArray("tickets");

                            // An empty tickets array hides the list. Since deleteDB already ran,
                            // the user's previously cached tickets are gone as well.
                            if (jsonArrayTickets.length() > 0) {

                                lstEntradas = ConvertirToArrayEntradaBE(jsonArrayTickets);
                                listViewEntradas.setAdapter(new EntradasSimpleAdapter(EntradasActivity.this, lstEntradas));
                                listViewEntradas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Intent detalleEntrada = new Intent(getApplicationContext(), EntradaDetalleActivity.class);
                                        detalleEntrada.putExtra("grupoTicket", lstEntradas.get(position).getFormaJson());
                                        detalleEntrada.putExtra("tituloEvento", lstEntradas.get(position).getEventTitle());
                                        detalleEntrada.putExtra("dateStart", lstEntradas.get(position).getDateStart());
                                        detalleEntrada.putExtra("sumQuantity", lstEntradas.get(position).getSumQuantity());
                                        detalleEntrada.putExtra("animacion", false);
                                        startActivity(detalleEntrada);
                                    }
                                });
                            } else {
                                NotificarNoHayEntradas();
                            }
                        }
                    } catch (JSONException e) {
                        NotificarNoHayEntradas();
                        e.printStackTrace();
                    }
                } else {
                    NotificarNoHayEntradas();
                    Toast.makeText(EntradasActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*
                * SI FALLA LA PETICION SE CARGAN DESDE LA DB (REALM) LAS ENTRADAS YA DISPONIBLES.
                * */
                try {
                    // Falls back to the cached rows the same way the offline branch of onCreate
                    // does, then stops the indicator and shows the failure toast.
                    RealmQuery<AllTickets> query = realm.where(AllTickets.class);
                    query.equalTo("idUser", jsonUsuario.getString("id"));
                    RealmResults<AllTickets> resultado = query.findAll();
                    resultado.load();

                    if (resultado.isEmpty()) {
                        NotificarNoHayEntradas();
                    } else {
                        listViewEntradas.setAdapter(new EntradasSimpleAdapter(EntradasActivity.this, getDataAllDB()));
                        listViewEntradas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent detalleEntrada = new Intent(getApplicationContext(), EntradaDetalleActivity.class);
                                detalleEntrada.putExtra("grupoTicket", getDataAllDB().get(position).getFormaJson());
                                detalleEntrada.putExtra("tituloEvento", getDataAllDB().get(position).getEventTitle());
                                detalleEntrada.putExtra("dateStart", getDataAllDB().get(position).getDateStart());
                                detalleEntrada.putExtra("sumQuantity", getDataAllDB().get(position).getSumQuantity());
                                detalleEntrada.putExtra("animacion", false);
                                startActivity(detalleEntrada);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (mostrarDialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    swipeRefrescar.setRefreshing(false);
                }
                Toast.makeText(EntradasActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
            }
        });

        // The dialog is created before the request is queued, so it already exists when either
        // handler runs and checks it.
        if (mostrarDialog) {
            dialog = new ProgressDialog(this);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage("Cargando entradas");
            dialog.show();
        }

        // Caching is turned off so that each load reaches the server. The tag lets onDestroy
        // cancel this request through cancelAll(this).
        request.setShouldCache(false);
        request.setTag(this);
        JoinnusRequester.getInstance(this).addToRequestQueue(request);
    }
}
