/*
 * Shows the subtickets of one ticket as pager pages, from the server when online and from Realm
 * copies otherwise. onCreate builds the request parameters from the "grupoTicket" extra and from
 * the user stored in preferences. It then either requests ticket details or, when offline,
 * rebuilds the pages from stored TicketsDetail rows matching activityId and ticketId. Each
 * successful response stores any subticket not yet saved for the user and refreshes the pager,
 * while a request error falls back to the stored rows. The accelerometer listener re-sends the
 * same request on every second strong shake, guarded by runningService so a shake never starts a
 * request while one is pending. onDestroy cancels the requests tagged with this activity before
 * closing the Realm.
 */
package com.lansalia.joinnus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lansalia.joinnus.adapters.TicketDetalleAdapter;
import com.lansalia.joinnus.beans.TicketBE;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.models.TicketsDetail;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pixplicity.multiviewpager.MultiViewPager;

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

public class EntradaDetalleActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * JSON text of the activity passed to the pager adapter. It is set only by getDataAllDB, so it
     * stays null until a stored row matches.
     */
    private String stringActivity;
    /**
     * Holds id_activity, ticketId and iduser. It is built once in onCreate and reused by every
     * shake-triggered reload.
     */
    private Map<String, String> params;
    private Realm realm;
    //Sensor de aceleración
    private long lastUpdate = 0;
    /**
     * Axis values of the last sample that passed the 100 ms gate, compared with the next such
     * sample to measure a shake.
     */
    private float last_x, last_y, last_z;
    /**
     * estado flips on each strong shake, so only every second shake reloads. animacion comes from
     * the intent and decides where the two back actions lead.
     */
    private boolean estado, animacion;
    /**
     * True from queueing a subticket request until its response or error handler runs; shakes are
     * ignored meanwhile.
     */
    private boolean runningService;
    private SensorManager sensorManager;
    private Sensor sensorAcel;
    private ProgressDialog dialog;
    /**
     * Both come from the intent. ticketId is also stored as each new row's eventdID.
     */
    private String activityId, ticketId;
    /**
     * The logged-in user read from preferences; its "id" keys every Realm lookup and every insert.
     */
    private JSONObject jsonUsuario;
    //variables para la vista depaginacion
    private MultiViewPager viewPager;


    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused and registered again in onResume, so shakes are only measured
        // while the screen is in front.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensorAcel, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrada_detalle);
        realm = Realm.getDefaultInstance();
        //Ocultamos la barra de titulo
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Cargando entradas");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        estado = false;
        runningService = false;

        //controlar el sensor de aceleración
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorAcel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensorAcel, SensorManager.SENSOR_DELAY_NORMAL);

        viewPager = (MultiViewPager) findViewById(R.id.pagerTickets);
        viewPager.setAdapter(null); // remover adaptador anterior posible

        Intent intent = getIntent();
        String jsondata = intent.getStringExtra("grupoTicket");
        // When animacion is true, both the back layout and "see all" open EntradasActivity and
        // finish. Otherwise they just finish with the reverse slide.
        animacion = intent.getBooleanExtra("animacion", false);

        //selecionar el layout Ver todas las entradas.
        MediumTextView mostrarTodas = (MediumTextView) findViewById(R.id.txtEntradaDetalleTodasEntr);
        if (mostrarTodas != null) {
            mostrarTodas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animacion) {
                        //Ejecutar la lista de entradas (la tab es de ventas)
                        Intent intent = new Intent(EntradaDetalleActivity.this, EntradasActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                        // Animacion para cerrar la actividad: pasar de la izquierda a la derecha
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                }
            });
        }
        //realizar una accion cuando hago click en sobre el layout atras
        LinearLayout layoutAtras = (LinearLayout) findViewById(R.id.layoutEntradaDetalleBack);
        if (layoutAtras != null)
            layoutAtras.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (animacion) {
                        //Ejecutar la lista de entradas (la tab es de ventas)
                        Intent intent = new Intent(EntradaDetalleActivity.this, EntradasActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                        // Animacion para cerrar la actividad: pasar de la izquierda a la derecha
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                }
            });
        try {
            //obtengo los tickets y los subtickets y lo guardo en params para enviarlos al web service
            JSONObject jsonTicket = new JSONObject(jsondata);
            params = new HashMap<>();
            params.put("id_activity", jsonTicket.getString("activityId"));
            params.put("ticketId", jsonTicket.getString("id"));
            // getDataAllDB matches against these same fields.
            activityId = jsonTicket.getString("activityId");
            ticketId = jsonTicket.getString("id");
            SharedPreferences preferences = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
            // Without a stored user, "vacio" is parsed; it is not JSON, so the same catch ends
            // setup before any load.
            jsonUsuario = new JSONObject(preferences.getString("cadenaJsonUsuario", "vacio"));
            params.put("iduser", jsonUsuario.getString("id"));
            //llenar la lista
            String url = "https://www.tickets.example/api/app-ticket-detail-by-user";
            dialog.setMessage("Cargando entradas");
            // Online, the server is asked. Offline, stored rows for this activity and ticket are
            // shown, followed by a connection-failure toast.
            if (CheckNetworkStatus()) {
                JoinnusCargarSubtickets(url, params, animacion);

            } else {
                try {
                    SetearAdapter(getDataAllDB(), stringActivity, animacion);
                } catch (Exception e) {
                    e.getMessage();
                }
                Toast.makeText(this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Animacion para abrir la actividad: pasar de la derecha a la izquierda
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A subticket request still pending is cancelled and its dialog closed, so no answer
        // reaches this screen or its Realm once they are gone.
        JoinnusRequester.getInstance(this).cancelAll(this);
        dialog.dismiss();
        realm.close();
    }

    public void insertDB(final String id, final JSONObject object, final JSONObject objectActivity, final String eventid) {
        // The row is written by a Realm asynchronous transaction, so this method returns before
        // the data is saved; success and failure are only logged.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Each row keeps the subticket JSON and the whole activity JSON, with ticketId as
                // eventdID, all under the user id.
                TicketsDetail ticketsDetail = realm.createObject(TicketsDetail.class);
                ticketsDetail.setIdUsers(id);
                ticketsDetail.setMyTicketDetail(object.toString());
                ticketsDetail.setResponseActivity(objectActivity.toString());
                ticketsDetail.setEventdID(eventid);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Log.v("DataBase", "Data Inserted");
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // Transaction failed and was automatically canceled.
                Log.e("error", error.getMessage());
            }
        });
    }

    private void SetearAdapter(List<TicketBE> tickets, String json, boolean animacion) {
        try {
            TicketDetalleAdapter adapter = new TicketDetalleAdapter(getSupportFragmentManager(), tickets, json, animacion);
            viewPager.setAdapter(adapter);
            // The pager keeps size - 1 pages off screen for three tickets and size for any other
            // count; for example, 3 tickets give 2 and 4 tickets give 4.
            if (tickets.size() == 3)
                viewPager.setOffscreenPageLimit(tickets.size() - 1);
            else
                viewPager.setOffscreenPageLimit(tickets.size());
        } catch (Exception e) {
            // Any failure while building the adapter, including a null list, is only logged.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Animacion para cerrar la actividad: pasar de la izquierda a la derecha
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            long currentTime = System.currentTimeMillis();

            // Samples closer than 100 ms to the last counted one are dropped, which also keeps
            // diffTime above zero for the division below.
            if ((currentTime - lastUpdate) > 100) {

                long diffTime = (currentTime - lastUpdate);
                lastUpdate = currentTime;

                // speed is the change in the sum of the three axes per millisecond, times 10000.
                // For example, a sum change of 25 over 120 ms gives 25 / 120 * 10000 ≈ 2083, which
                // passes the 2000 threshold; the same change over 150 ms gives about 1667 and does
                // not.
                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;

                if (speed > 2000) {

                    // With estado false, the first strong shake only flips it to true. The second
                    // sends the request and flips it back, so reloads follow every other shake.
                    if (estado) {

                        // The request reuses params from onCreate and is skipped while
                        // runningService shows one still pending.
                        if (params != null && !runningService) {
                            if (dialog != null)
                                dialog.setMessage("Validando entradas");
                            //llenar la lista
                            String url = "https://www.tickets.example/api/app-ticket-detail-by-user";
                            JoinnusCargarSubtickets(url, params, false);

                        }

                    }
                    estado = !estado;

                }

                // The last values are updated for every sample past the time gate, whether or not
                // it was a shake.
                last_x = x;
                last_y = y;
                last_z = z;

            }

        }

    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {
    }

    /**
     * Returns true when any stored row of the current user holds this "subticketId", whatever its
     * activity. A JSON error ends the scan and returns false.
     */
    public Boolean isExistedDB(String id) {
        Boolean result = false;
        try {
            RealmQuery<TicketsDetail> query = realm.where(TicketsDetail.class);
            query.equalTo("idUsers", jsonUsuario.getString("id"));
            RealmResults<TicketsDetail> results = query.findAll();
            results.load();
            for (TicketsDetail ticketsDetail : results
                    ) {
                JSONObject jsonObject = new JSONObject(ticketsDetail.getMyTicketDetail());
                //Aqui debemos hacer la logica para saber si se puede guardar o no
                if (jsonObject.getString("subticketId").equals(id)) {
                    result = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean CheckNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        //Para saber si se tiene acceso a internet
        if (networkInfo != null) {
            // Only Wi-Fi and mobile networks count as connected; any other active type, or no
            // network at all, returns false.
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else
            return false;
    }

    public List<TicketBE> getDataAllDB() {
        // Never returns null: on any error, the rows collected so far are returned.
        List<TicketBE> subticket = new ArrayList<TicketBE>();
        try {
            RealmQuery<TicketsDetail> query = realm.where(TicketsDetail.class);
            query.equalTo("idUsers", jsonUsuario.getString("id"));
            RealmResults<TicketsDetail> results = query.findAll();
            results.load();
            for (TicketsDetail ticketsDetail : results
                    ) {
                JSONObject object = new JSONObject(ticketsDetail.getResponseActivity());
                // A row matches when the activity "id" in its stored response equals activityId,
                // and its eventdID equals ticketId.
                if (object.getString("id").equals(activityId) && ticketsDetail.getEventdID().equals(ticketId)) {
                    object = new JSONObject(ticketsDetail.getMyTicketDetail());
                    // Stored rows fill the same TicketBE fields as the server path except
                    // ticketName and position.
                    TicketBE ticketBE = new TicketBE();
                    ticketBE.setTicketId(object.getString("subticketId"));
                    ticketBE.setUsed(object.getBoolean("used"));
                    ticketBE.setName(object.getString("name"));
                    ticketBE.setIdUser(object.getInt("idUser"));
                    ticketBE.setFirstName(object.getString("firstName"));
                    ticketBE.setLastName(object.getString("lastName"));
                    ticketBE.setAvatarUrl(object.getString("avatarUrl"));
                    ticketBE.setFormaJson(object.toString());
                    subticket.add(ticketBE);
                    // stringActivity ends up as the activity JSON of the last matching row.
                    stringActivity = ticketsDetail.getResponseActivity();
                }
            }

        } catch (Exception e) {
            e.getMessage();
        }
        return subticket;
    }

    //Ejecutar el web service para traer los subtickets
    private void JoinnusCargarSubtickets(String url, Map<String, String> par, final boolean animacion) {
        JoinnusRequest request = new JoinnusRequest(url, par, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                try {
                    // A null or ok false response only closes the dialog and clears
                    // runningService; the pager keeps what it shows.
                    if (response != null && response.getBoolean("ok")) {
                        //nos retorna una coleccion de arreglo de tickets por cada arreglo un subticket
                        JSONArray array = response.getJSONArray("tickets");
                        //leemos la primera coleccion
                        array = array.getJSONArray(0);
                        List<TicketBE> subtickets = new ArrayList<>();
                        for (int i = 0, length = array.length(); i < length; i++) {
                            JSONObject object = array.getJSONObject(i);
                            TicketBE ticketBE = new TicketBE();
                            //Pregunto por si existe en la base de datos o no
                            if (!isExistedDB(object.getString("subticketId"))) {
                                //Creo el id de la persona y el detalle el ticket y el evento o en este caso tickeId
                                insertDB(jsonUsuario.getString("id"), object, response.getJSONObject("activity"), ticketId);
                            }
                            ticketBE.setTicketId(object.getString("subticketId"));
                            ticketBE.setUsed(object.getBoolean("used"));
                            ticketBE.setName(object.getString("name"));
                            ticketBE.setIdUser(object.getInt("idUser"));
                            ticketBE.setFirstName(object.getString("firstName"));
                            ticketBE.setLastName(object.getString("lastName"));
                            ticketBE.setAvatarUrl(object.getString("avatarUrl"));
                            ticketBE.setTicketName(object.getString("ticketName"));
                            ticketBE.setPosition(object.getString("position"));
                            ticketBE.setFormaJson(object.toString());
                            subtickets.add(ticketBE);
                        }
                        // The pager gets the freshly parsed list directly, without waiting for the
                        // inserts queued above.
                        SetearAdapter(subtickets, response.getJSONObject("activity").toString(), animacion);
                    }
                } catch (JSONException e) {
                    // A malformed response shows the exception message and leaves the pager as it
                    // was.
                    Toast.makeText(EntradaDetalleActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Cleared after both success and a parse failure, so a later shake can reload.
                runningService = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // On a request error, stored rows are shown instead, using the stringActivity
                    // set by that same lookup.
                    SetearAdapter(getDataAllDB(), stringActivity, animacion);
                } catch (Exception e) {
                    e.getMessage();
                }
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                runningService = false;
                Toast.makeText(EntradaDetalleActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
            }
        });

        // Set before queueing, so a shake arriving before the answer does not queue a second
        // request.
        runningService = true;

        if (dialog != null && !dialog.isShowing())
            dialog.show();

        request.setShouldCache(false);
        // The tag lets onDestroy cancel the requests started by this activity.
        request.setTag(this);


        JoinnusRequester.getInstance(this).addToRequestQueue(request);

    }

}
