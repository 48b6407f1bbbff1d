/*
 * Shows all activities for the logged-in user in a RecyclerView, with a cache keyed to the current
 * hour. onCreate reads the user id from the session. onCreateView shows a spinning loading dialog,
 * then either draws the cached JSON or calls serviceEventos, and pull-to-refresh calls
 * serviceEventos again. A successful non-empty answer is drawn and saved by coreData. On a network
 * error the cached JSON is drawn if there is any. The dialog and its animator are made for each
 * view and stopped in onDestroyView.
 */
package com.lansalia.joinnus.fragmtevents;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAllEvents extends Fragment{

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private SwipeRefreshJoinnus swipeRefresh;
    private JSONObject eventAll; /*es para salvar el archivo en un sharedPreferences resful.*/
    /**
     * userId comes from the session. events and date are the cached JSON text and its hour stamp,
     * read in onCreateView; the error listener reuses events.
     */
    private String userId, events, date;

    /**
     * One full turn around the Y axis, 0 to 360 degrees, every 1100 ms.
     */
    private float startAngle = 0f;
    private float endAngle = 360f;
    private int duration = 1100;
    private String orientation = "rotationY";
    private AlertDialog dialog;
    private AnimatorSet animatorSet;

    public FragmentAllEvents() {
        // Required empty public constructor
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its userId survive configuration changes, so onCreate runs once while
        // onCreateView runs for each new view.
        setRetainInstance(true);
        /**
         *   obtenemos las preferencia del usuario.
         */
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
            // With no saved session, the default string is not valid JSON, the constructor throws
            // and userId stays null.
            JSONObject object = new JSONObject(preferences.getString("cadenaJsonUsuario", "vacio"));
            userId = object.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_todos, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.container_todos);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        swipeRefresh = (SwipeRefreshJoinnus) v.findViewById(R.id.swipeEventosPortrait);

        // The dialog is shown before the cache test, so each path must close it: the cache path
        // directly, the request path in its listeners.
        DialogAnimationImg();
        SharedPreferences preferences = getActivity().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
        events = preferences.getString("eventAll", "");
        date = preferences.getString("dayReques", "");

        /*Si hay eventos guardados en la hora actual se usan; si no, se piden al servicio*/
        if (!events.isEmpty() && date.equalsIgnoreCase(getfechaActual())) {
            try {
                // If the cached text does not parse, eventAll keeps its earlier value, which is
                // null on first creation.
                eventAll = new JSONObject(events);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            recyclerView.setVisibility(View.VISIBLE);
            drawEventos(eventAll);
            dialog.dismiss();
        } else {
            serviceEventos();
        }

        swipeRefresh.setColorSchemeResources(R.color.color_joinnus_rojo, R.color.color_joinnus_verde);
        // A pull sets the filter to 0 and reloads; serviceEventos sets it to 0 as well.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               ((ApplicationManager)getActivity().getApplication()).setFiltroSeleccionado(0);
                 serviceEventos();
            }
        });
        return  v;
    }

    /**
     * Dibujar los datos del arreglo (Json) en la vista recyclerView
     * @param eventos json con los datos de la lista
     */
    private void  drawEventos(JSONObject eventos){
        // A new adapter on each draw replaces the whole list.
        recyclerView.setAdapter(new TodosEventosAdapter(getActivity(), eventos));
    }

    /**
     * Obtener el filtro seleccionado por el usuario
     * @return valor del filtro.
     */
    private int getCurrentFilter(){
        // The filter lives on the application object; serviceEventos sets it to 0 just before
        // reading it here.
        return ((ApplicationManager)getActivity().getApplication()).getFiltroSeleccionado();
    }
    /*
    *Este metodo es para dibujar la imagen de la animacion mientras carga los eventos
     */
    private void DialogAnimationImg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_progres, null);
        ImageView imageView = (ImageView) dialogLayout.findViewById(R.id.img_Log);
        // Caps the logo at 135 pixels in each direction.
        imageView.setMaxWidth(135);
        imageView.setMaxHeight(135);
        List<Animator> animators = new ArrayList<>();
        PropertyValuesHolder valuesHolder = PropertyValuesHolder
                .ofFloat(orientation, startAngle, endAngle);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                imageView,
                valuesHolder);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The spin animation repeats forever, until onDestroyView cancels it.
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animators.add(animator);
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animators);
        animatorSet.start();
        builder.setView(dialogLayout);
        dialog = builder.create();
        // Color.alpha(10) is 10 >>> 24, which is 0, so the window background becomes fully
        // transparent.
        dialog.getWindow().getDecorView().setBackgroundColor(Color.alpha(10));
        dialog.getWindow().setLayout(245, 245);
        dialog.show();
        // After this, back presses and outside taps do not close the dialog, so only the code
        // paths here dismiss it.
        dialog.setCancelable(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading dialog and its spin belong to this view; a new view makes its own.
        animatorSet.cancel();
        dialog.dismiss();
    }

    /**
     * Obtener los eventos por medio del service
     */
    private void serviceEventos(){
        ((ApplicationManager)getActivity().getApplication()).setFiltroSeleccionado(0);
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("type", String.valueOf(getCurrentFilter()));
        params.put("section", "all");
        // Sends userId, the filter as type and section all. The answer is expected to carry an ok
        // flag and a rows array.
        final JoinnusRequest request = new JoinnusRequest("https://www.ticketing.example/api/app-activities-all", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A fragment that has left its screen has nothing to show the answer on.
                if (getActivity() == null) return;
                // The refresh spinner stops whatever the answer holds.
                swipeRefresh.setRefreshing(false);
                try {
                    if(response.getBoolean("ok")){
                        JSONArray array = response.getJSONArray("rows");
                        // If ok is false or rows is empty, nothing is drawn; the loading dialog is
                        // closed either way.
                        if(array.length() > 0){
                            recyclerView.setVisibility(View.VISIBLE);
                            drawEventos(response);
                            // Only a non-empty successful answer is cached, so an empty answer
                            // keeps the previous cache and its stamp.
                            coreData(response);
                        }
                    }
                    if(dialog.isShowing())
                        dialog.dismiss();
                } catch (JSONException e) {
                    // A missing ok or rows key is logged and the list already on screen stays.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    if(dialog.isShowing())
                        dialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                // events is the text read when the view was created; coreData does not update it,
                // and the fallback ignores the hour stamp.
                if(!events.isEmpty()) {
                    try {
                        eventAll  = new JSONObject(events);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    drawEventos(eventAll);
                    if(dialog.isShowing())
                        dialog.dismiss();
                }
                Crashlytics.log("el error fue debido a la demora de respuesta del servidor");
                // In every error case the spinner stops, the dialog closes and a toast appears,
                // even when cached rows were drawn.
                swipeRefresh.setRefreshing(false);
                if(dialog.isShowing())
                    dialog.dismiss();
                Toast.makeText(getActivity(), R.string.falla_comunic, Toast.LENGTH_SHORT).show();
            }
        });
        // The request is queued from a runnable posted to the refresh layout, so it runs later on
        // the main thread. Any exception there is only logged.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JoinnusRequester.getInstance(getActivity()).addToRequestQueue(request);
                } catch(Exception e){
                    e.getMessage();
                    Crashlytics.log(" el error fue debido a la demora de respuesta del servidor");
                }
            }

        });
    }

    /*Guardando todos los eventos en data*/
    public void coreData(JSONObject json){
        try {
            // Two apply calls on one editor; together they store the JSON and the hour stamp that
            // onCreateView compares.
            SharedPreferences.Editor preferences = getActivity().getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE).edit();
            preferences.putString("eventAll", json.toString()).apply();
            preferences.putString("dayReques", getfechaActual()).apply();

        }catch (Exception e){
            // On any exception the cache stays as it was, and only a log line is recorded.
            Crashlytics.log("El error fue debido a SharedPreferences");
            e.getMessage();
        }
    }

    /**
     * The stamp holds the day and the hour in the default time zone, so a save at 14:05 and a read
     * at 14:59 match, while a read at 15:00 fetches again.
     */
    public static String getfechaActual(){
        Date date = new Date();
        SimpleDateFormat dateFormat  = new SimpleDateFormat("dd-MM-yyyy HH");
        return dateFormat.format(date);

    }
}
