/*
 * Shows a list of event rows built from a JSON array and lets the user like or unlike each event.
 * onBindViewHolder reads one JSON object per row and fills the title, price, date, place and
 * category, the heart icon and the image. A tap on the image opens the event's web page. A tap on
 * the heart posts a request through JoinnusLikeDislike, and only a successful response changes
 * arrayEventos. In filter mode the liked row is dropped from the array, and otherwise its
 * likeState is toggled. contadorTemporal is the shared count that tells the favorites screen when
 * the last row is gone.
 */
package com.lansalia.joinnus.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansalia.joinnus.FavoritosActivity;
import com.lansalia.joinnus.R;
import com.lansalia.joinnus.customview.BookTextView;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.lansalia.joinnus.utils.Converters;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Adaptador del grid para filas
public class RowsAdapter extends RecyclerView.Adapter<RowsAdapter.BasicRowViewHolder> {

    /**
     * Caches the views of one eventos_item_single row so binding does no lookups.
     */
    public class BasicRowViewHolder extends RecyclerView.ViewHolder {

        protected MediumTextView txtTitulo;
        protected MediumTextView txtPrecio;
        protected MediumTextView txtFechaInicio;
        protected BookTextView txtCategoria;
        protected ImageView imgFotoPrincipal;
        protected LinearLayout layoutCategoria;
        protected BookTextView txtDesde;
        protected MediumTextView txtMasFechas;
        protected MediumTextView txtLugar;
        protected ImageView btnFav;
        protected LinearLayout layoutFav;

        public BasicRowViewHolder(View view) {
            super(view);
            txtTitulo = (MediumTextView) view.findViewById(R.id.evento_grid_txt_nombre);
            txtPrecio = (MediumTextView) view.findViewById(R.id.evento_grid_txt_precio);
            txtFechaInicio = (MediumTextView) view.findViewById(R.id.evento_grid_txt_fecha_hora);
            txtCategoria = (BookTextView) view.findViewById(R.id.evento_grid_txt_categoria);
            imgFotoPrincipal = (ImageView) view.findViewById(R.id.evento_grid_imagen);
            layoutCategoria = (LinearLayout) view.findViewById(R.id.evento_grid_layout_categoria);
            txtDesde = (BookTextView) view.findViewById(R.id.evento_grid_txt_desde);
            txtMasFechas = (MediumTextView) view.findViewById(R.id.evento_grid_txt_mas_fechas);
            txtLugar = (MediumTextView) view.findViewById(R.id.evento_grid_txt_lugar);
            btnFav = (ImageView) view.findViewById(R.id.evento_grid_btn_fav);
            layoutFav = (LinearLayout) view.findViewById(R.id.layoutFav);
        }
    }

    /**
     * In filter mode this must be a FavoritosActivity, because the row removal casts it to call
     * NotificarNoHayFavoritos.
     */
    private Context context;
    /**
     * Replaced, never edited in place, after every successful like call, so positions always refer
     * to the current array.
     */
    private JSONArray arrayEventos;
    /**
     * True when a successful like toggle should remove the row, as on a favorites list, instead of
     * only flipping the heart.
     */
    private boolean modoFiltro;
    /**
     * Starts at the initial row count and drops by one on each successful removal in filter mode,
     * so with 3 favorites the third removal reaches 0.
     */
    private int contadorTemporal;

    public RowsAdapter(Context context, JSONArray arrayEventos, boolean modoFiltro) {
        this.context = context;
        this.arrayEventos = arrayEventos;
        this.modoFiltro = modoFiltro;
        contadorTemporal = arrayEventos.length();
    }

    @Override
    public BasicRowViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated without a parent, so the RecyclerView sets the layout params.
        View layoutView = View.inflate(context, R.layout.eventos_item_single, null);
        return new BasicRowViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(BasicRowViewHolder holder, int position) {

        // A missing or mistyped key stops binding at that step; the exception is only printed, and
        // the rest of the row keeps whatever it showed before.
        try {
            final JSONObject aUsar = arrayEventos.getJSONObject(position);

            holder.txtTitulo.setText(aUsar.getString("title"));

            double precioEvento = aUsar.getDouble("price");
            // Zero or a negative price shows "Gratis" and hides the "from" label.
            if (precioEvento <= 0.0) {
                holder.txtPrecio.setText("Gratis");
                holder.txtDesde.setVisibility(View.GONE);
            } else {
                String textoPrecio = String.format("%.2f", precioEvento);
                String currency = aUsar.getString("currency").toUpperCase();
                // Only PEN gets the local symbol; any other currency shows "$". For example, 25.5
                // PEN shows "s./25.50".
                String simbolo = (currency.equals("PEN")) ? "s./" : "$";
                holder.txtPrecio.setText(simbolo + textoPrecio);
                holder.txtDesde.setVisibility(View.VISIBLE);
            }

            // A missing or null likeState counts as not liked, the same as any value other than
            // "1".
            if (!aUsar.isNull("likeState")) {
                if (aUsar.getString("likeState").equals("1")) {
                    holder.btnFav.setImageResource(R.drawable.corazonselected);
                } else {
                    holder.btnFav.setImageResource(R.drawable.corazonunselected);
                }
            } else {
                holder.btnFav.setImageResource(R.drawable.corazonunselected);
            }

            holder.txtFechaInicio.setText(Converters.StringDateToString(aUsar.getString("dateStart")));
            // "0" means a single date, so the more-dates label is hidden; any other value shows
            // it.
            holder.txtMasFechas.setVisibility(aUsar.getString("flagEventRepeat").equals("0") ? View.GONE : View.VISIBLE);
            holder.txtLugar.setText(aUsar.getString("address"));
            holder.txtCategoria.setText(Converters.CategoryToString(aUsar.getString("category")));
            holder.layoutCategoria.setBackgroundColor(Converters.CategoryToColor(aUsar.getString("category")));

            // Opens the event's page in an outside app from a URL built from its id.
            holder.imgFotoPrincipal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Los campos se leen aunque no se usen; si faltan no se abre el evento
                        aUsar.getInt("teatro");
                        aUsar.getInt("extraFieldsActive");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.eventos.example/activity/" + aUsar.getInt("id")));
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            // Shows the loading drawable until Picasso has fetched imageUrl.
            RequestCreator picassoCreador = Picasso.with(context).load(aUsar.getString("imageUrl"));
            picassoCreador.placeholder(R.drawable.imgeventoloading);
            picassoCreador.into(holder.imgFotoPrincipal);

            holder.layoutFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Reads the row again from arrayEventos, not from aUsar, so it uses the
                        // array as it stands when the heart is tapped.
                        JSONObject eventoActual = arrayEventos.getJSONObject(position);
                        Map<String, String> params = new HashMap<>();
                        params.put("activityId", eventoActual.getString("id"));
                        // Sends "2" to unlike an event whose likeState is "1", and "1" to like it
                        // in every other case.
                        String type = eventoActual.isNull("likeState") ? "1" : (eventoActual.getString("likeState").equals("1") ? "2" : "1");
                        params.put("type", type);
                        SharedPreferences prefs = context.getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
                        // The default is not valid JSON, so without a stored session the parse
                        // throws and no request is sent.
                        JSONObject jsonObject = new JSONObject(prefs.getString("cadenaJsonUsuario", "vacio"));
                        String userId = String.valueOf(jsonObject.getInt("id"));
                        params.put("userId", userId);
                        JoinnusLikeDislike(params, position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (arrayEventos != null) ? arrayEventos.length() : 0;
    }

    /**
     * Queues the like or unlike request and, on success, updates arrayEventos and the list for the
     * given position.
     */
    private void JoinnusLikeDislike(Map<String, String> mapParametros, final int posicion) {
        final JoinnusRequest request = new JoinnusRequest("https://www.eventos.example/api/app-like-event", mapParametros,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // Success needs ok true and failed false, and both keys must be
                                // present; otherwise nothing changes.
                                if (response.getBoolean("ok") & !response.getBoolean("failed")) {
                                    if (modoFiltro) {
                                        // Copies every object except the one at posicion, so the
                                        // rows after it move up by one.
                                        JSONArray tmpArray = new JSONArray();
                                        for (int i = 0; i < arrayEventos.length(); i++) {
                                            if (i != posicion) {
                                                tmpArray.put(arrayEventos.getJSONObject(i));
                                            }
                                        }
                                        arrayEventos = tmpArray;
                                        // A full refresh is needed because every position after
                                        // the removed row has changed.
                                        notifyDataSetChanged();
                                        if (--contadorTemporal == 0)
                                            ((FavoritosActivity) context).NotificarNoHayFavoritos();
                                    } else {
                                        JSONArray tmpArray = new JSONArray();
                                        for (int i = 0; i < arrayEventos.length(); i++) {
                                            if (i == posicion) {
                                                JSONObject tmpObject = arrayEventos.getJSONObject(i);
                                                // Alterna el estado: sin like pasa a "1", con like se quita
                                                String newLikeState = tmpObject.isNull("likeState") || !tmpObject.getString("likeState").equals("1") ? "1" : null;
                                                tmpObject.remove("likeState");
                                                tmpObject.put("likeState", newLikeState);
                                                tmpArray.put(tmpObject);
                                            } else {
                                                tmpArray.put(arrayEventos.getJSONObject(i));
                                            }
                                        }
                                        arrayEventos = tmpArray;
                                        // Only this row has changed, so only it is rebound to
                                        // redraw the heart.
                                        notifyItemChanged(posicion);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures are ignored, so the heart and the list stay as they were.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Sends the request through the shared queue of the requester singleton.
        JoinnusRequester.getInstance(this.context).addToRequestQueue(request);
    }
}
