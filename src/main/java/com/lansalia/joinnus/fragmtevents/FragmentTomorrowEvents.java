/*
 * Shows the list of activities for the tomorrow tab in a RecyclerView. It reads a response cached
 * in the prefSesionUsuario preferences when that response's hour stamp is current, and otherwise
 * requests it from the server. The flow is the same as the today tab, using its own eventTomorrow
 * and dayRequesTomorrow keys. It sends filter value 2, which it writes into the application-wide
 * filter before reading it. Pull-to-refresh, the first load without a fresh cache, and error
 * fallback all pass through serviceEventos and drawEventos.
 */
package com.lansalia.joinnus.fragmtevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lansalia.joinnus.ApplicationManager;
import com.lansalia.joinnus.R;
import com.lansalia.joinnus.adapters.TodosEventosAdapter;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.lansalia.joinnus.views.SwipeRefreshJoinnus;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTomorrowEvents extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private SwipeRefreshJoinnus swipeRefresh;
    private String userId;
    private JSONObject eventTomorrow;
    private String events;
    private String date;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the instance retained, the user id and cached fields survive rotation; only
        // onCreateView repeats for the new view hierarchy.
        setRetainInstance(true);
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
            // If the stored user JSON is missing or malformed, the exception is printed, userId
            // stays null, and that null goes into the request parameters.
            JSONObject jsonUsuario = new JSONObject(prefs.getString("cadenaJsonUsuario", "vacio"));
            userId = jsonUsuario.getString("id");
        }catch (JSONException e){
            e.printStackTrace();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_manana, container, false);

        recyclerView = (RecyclerView) rootview.findViewById(R.id.container_mañana);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        swipeRefresh = (SwipeRefreshJoinnus) rootview.findViewById(R.id.swipeEventosPortrait);

        SharedPreferences app_preferences = getActivity().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
        // The raw cached text is kept in events because the error listener later draws from this
        // same string.
        events = app_preferences.getString("eventTomorrow", "");
        date = app_preferences.getString("dayRequesTomorrow", "");
        // The stamp holds day and hour, so a list cached at 09:10 is reused until 09:59 and
        // refetched from 10:00, or on any later day.
        if(!events.isEmpty() && date.equalsIgnoreCase(getfechaActual())){
            try {
                eventTomorrow = new JSONObject(events);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            recyclerView.setVisibility(View.VISIBLE);
            drawEventos(eventTomorrow);

        }else {
            serviceEventos();

        }
        swipeRefresh.setColorSchemeResources(R.color.color_joinnus_rojo, R.color.color_joinnus_verde);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ApplicationManager applicationManager = (ApplicationManager) getActivity().getApplication();
                // Filter 2 is set again inside serviceEventos, so refreshing sends the same type
                // as the first load.
                applicationManager.setFiltroSeleccionado(2);
                serviceEventos();
            }
        });

        return rootview;
    }
    private void drawEventos(JSONObject eventosResponse) {
        // Each draw builds a fresh adapter from the whole JSON object, so the previous list is
        // replaced, not extended.
        TodosEventosAdapter todosEventosAdapter = new TodosEventosAdapter(getActivity(), eventosResponse);
        recyclerView.setAdapter(todosEventosAdapter);
    }

    private int getCurrentFilter() {
        ApplicationManager applicationManager = (ApplicationManager) getActivity().getApplication();
        return applicationManager.getFiltroSeleccionado();
    }

    private void serviceEventos() {
        ApplicationManager applicationManager = (ApplicationManager) getActivity().getApplication();
        // The today tab writes 1 into this shared filter, so it is set to 2 right before
        // getCurrentFilter reads it, and type is therefore "2" here.
        applicationManager.setFiltroSeleccionado(2);

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("type", String.valueOf(getCurrentFilter()));

        final JoinnusRequest getActivitiesRequest = new JoinnusRequest("https://www.events-app.example/api/app-activities-all", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A fragment that has left its screen has nothing to show the answer on.
                if (getActivity() == null) return;
                swipeRefresh.setRefreshing(false);
                try {
                    // Rows are drawn and cached only when ok is true and rows is non-empty;
                    // otherwise the screen and cache are unchanged, and a missing key goes to the
                    // catch and is reported.
                    if (response.getBoolean("ok") && response.getJSONArray("rows").length() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        drawEventos(response);
                        coreData(response);
                    }

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // The fallback does not check the hour stamp, so a failed request still shows an
                // older cached list; with nothing cached the current list stays.
                if(!events.isEmpty()) {
                    try {
                        eventTomorrow = new JSONObject(events);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    drawEventos(eventTomorrow);
                }
                Crashlytics.log("el error fue debido a la demora de respuesta del servidor");
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getActivity(), R.string.falla_comunic, Toast.LENGTH_SHORT).show();
            }
        });

        // The spinner starts before the enqueue, and each listener stops it when the request
        // finishes.
        swipeRefresh.setRefreshing(true);
        // Adding the request is posted to the view's message queue rather than done inline, and an
        // exception from it is only logged.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JoinnusRequester.getInstance(getActivity()).addToRequestQueue(getActivitiesRequest);
                }catch( Exception e){
                    e.getMessage();
                    Crashlytics.log("el error fue debido a la demora de respuesta del servidor");
                }

            }
        });
    }
    /**
     * Stores the response under eventTomorrow and its hour stamp under this tab's own
     * dayRequesTomorrow key.
     */
    public void coreData (JSONObject response){
        // Any exception here, such as getActivity returning null once detached, is caught and
        // logged, and the cache then keeps its previous contents.
        try {
            SharedPreferences preferencias = getActivity().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferencias.edit();
            // Each apply schedules its own asynchronous write, so the response and its stamp are
            // saved as two separate commits.
            editor.putString("eventTomorrow", response.toString()).apply();
            editor.putString("dayRequesTomorrow", getfechaActual()).apply();

        }catch (Exception e){
            e.getMessage();
            Crashlytics.log("El error fue debido al SharedPreferences");
        }

    }
    public static String getfechaActual() {
        Date dateNow = new Date();
        // The pattern's HH is the 24-hour field in the default locale and time zone, so a call at
        // 18:45 ends in " 18", and the string is compared only against stored stamps.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy HH");
        String fecha = formatDate.format(dateNow);
        return fecha;
    }

}
