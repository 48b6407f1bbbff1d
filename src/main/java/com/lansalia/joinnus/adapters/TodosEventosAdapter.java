/*
 * Turns a web-service JSON object into one flat list for a RecyclerView that mixes single event
 * rows with section blocks shown in a ViewPager. The constructor builds superLista once.
 * getItemViewType tells rows from sections by the "vacio" key, onCreateViewHolder picks the layout
 * for that type, and onBindViewHolder fills it. Tapping an event's image opens its web page, and
 * tapping the heart sends a like or dislike request; when that request succeeds, likeState is
 * flipped in the list and only that item is rebound. superLista is the state shared by binding,
 * the view-type lookup and the like callback.
 */
package com.lansalia.joinnus.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansalia.joinnus.ApplicationManager;
import com.lansalia.joinnus.R;
import com.lansalia.joinnus.customview.BookTextView;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.lansalia.joinnus.utils.Converters;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodosEventosAdapter extends RecyclerView.Adapter<TodosEventosAdapter.BaseViewHolder>
{
    /**
     * Each pair is either ("vacio", a one-element array holding one event row) or (section name,
     * array of that section's events), and the list order is the display order.
     */
    private List<Pair<String, JSONArray>> superLista;

    /**
     * Used to build section adapters, load images, start the browser, read shared preferences and
     * reach the application object.
     */
    private Context context;

    public TodosEventosAdapter(Context context, JSONObject jWebService)
    {
        this.context = context;

        superLista = new ArrayList<Pair<String, JSONArray>>();

        try
        {
            // A missing or non-array "rows" throws straight to the outer catch, which leaves the
            // adapter empty.
            JSONArray rows = jWebService.getJSONArray("rows");
            // secciones and eventosSecciones are parallel lists: index j holds a section's key and
            // the string form of its value, in the order keys() yields them.
            List<String> secciones = new ArrayList<>();
            List<String> eventosSecciones = new ArrayList<>();
            try
            {
                JSONObject jsonSecciones = jWebService.getJSONObject("seccions");
                Iterator<String> seccionesKeys = jsonSecciones.keys();

                while (seccionesKeys.hasNext())
                {
                    String key = seccionesKeys.next();
                    secciones.add(key);
                    eventosSecciones.add(jsonSecciones.getString(key));
                }
            }
            catch (JSONException ex)
            {
                // A missing or malformed "seccions" object only drops the sections, and the rows
                // are still listed below.
                Log.i(TodosEventosAdapter.class.getSimpleName(), "Corregir el el servicio web");
                Log.i(TodosEventosAdapter.class.getSimpleName(), ex.getMessage());
            }

            // j counts the sections placed so far.
            int j = 0;
            for (int i = 0; i < rows.length(); i++)
            {
                // Wrapping each row in its own array lets rows and sections share the Pair<String,
                // JSONArray> type.
                JSONArray rowsAux = new JSONArray();

                rowsAux.put(rows.get(i));

                superLista.add(new Pair<String, JSONArray>("vacio", rowsAux));

                // A section goes after every third row, at i = 2, 5, 8 and so on. For example, 7
                // rows and 2 sections give row0, row1, row2, section0, row3, row4, row5, section1,
                // row6. A section only appears after a full group of three rows, so any section
                // beyond the number of full groups is left out.
                if (i > 0 && (i + 1) % 3 == 0)
                {
                    if (j < eventosSecciones.size())
                    {
                        // The section value is parsed again from its string form. If it is not a
                        // JSON array, the outer catch discards the whole list, rows included.
                        superLista.add(new Pair<String, JSONArray>(secciones.get(j), new JSONArray(eventosSecciones.get(j))));
                        j++;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // Any JSON failure above leaves an empty list, so the RecyclerView shows no items.
            superLista = new ArrayList<Pair<String, JSONArray>>();
        }
    }

    @Override
    public TodosEventosAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // getItemViewType returns view type 0 for section pairs; every other item is an event row.
        if (viewType == 0)
        {
            View base = LayoutInflater.from(parent.getContext()).inflate(R.layout.destacado_item_single, parent, false);
            return new SeccionViewHolder(base);
        }
        else
        {
            View base = LayoutInflater.from(parent.getContext()).inflate(R.layout.eventos_item_single, parent, false);

            return new RowViewHolder(base);
        }
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position)
    {
        // For type 0, item.first is the section title and item.second holds its events; for rows,
        // item.second holds the single event.
        final Pair<String, JSONArray> item = superLista.get(position);

        if (holder.getItemViewType() == 0)
        {
            final SeccionViewHolder holderSeccion = (SeccionViewHolder) holder;

            holderSeccion.txtTitulo.setText(item.first.toUpperCase());

            // A new SeccionesAdapter is created on every bind, using the section's events and its
            // name.
            holderSeccion.vpDestacados.setAdapter(new SeccionesAdapter(context, item.second, item.first));

            // With clipping turned off, the pager's children may draw outside their own bounds.
            holderSeccion.vpDestacados.setClipChildren(false);
        }
        else
        {
            RowViewHolder holderRow = (RowViewHolder) holder;

            try
            {
                // The row's event is the only element of its one-element array. A missing field
                // below throws to the catch at the end of this method, which skips the remaining
                // fields and listeners.
                final JSONObject aUsar = superLista.get(position).second.getJSONObject(0);

                holderRow.txtTitulo.setText(aUsar.getString("title"));

                final double precio = aUsar.getDouble("price");

                // A zero or negative price shows "Gratis" and hides txtDesde.
                if (precio <= 0)
                {
                    holderRow.txtPrecio.setText("Gratis");

                    holderRow.txtDesde.setVisibility(View.GONE);
                }
                else
                {
                    // Formats with two decimals in the device's default locale, so 45.5 becomes
                    // "45.50", or "45,50" where a comma is the decimal mark.
                    String precioS = String.format("%.2f", precio);

                    String moneda = aUsar.getString("currency").toUpperCase();

                    // Only "PEN" gets the "s./" prefix and any other currency shows "$"; for
                    // example, 45.5 PEN gives "s./45.50".
                    holderRow.txtPrecio.setText((moneda.equals("PEN") ? "s./" : "$") + precioS);

                    holderRow.txtDesde.setVisibility(View.VISIBLE);
                }

                // For calendar events, the price text is replaced with "AGENDA". INVISIBLE keeps
                // txtDesde's space in the layout, whereas GONE above removes it.
                if (aUsar.getInt("calendar") == 1)
                {
                    holderRow.txtDesde.setVisibility(View.INVISIBLE);

                    holderRow.txtPrecio.setText("AGENDA");
                }

                // The heart is filled only when likeState is present and equals "1"; an absent or
                // null value counts as not liked.
                if (!aUsar.isNull("likeState") && aUsar.getString("likeState").equals("1"))
                {
                    holderRow.btnFav.setImageResource(R.drawable.corazonselected);
                }
                else
                {
                    holderRow.btnFav.setImageResource(R.drawable.corazonunselected);
                }

                holderRow.txtFechaInicio.setText(Converters.StringDateToString(aUsar.getString("dateStart")));

                // A flagEventRepeat of "0" hides the more-dates label, and any other value shows
                // it.
                holderRow.txtMasFechas.setVisibility(aUsar.getString("flagEventRepeat").equals("0") ? View.GONE : View.VISIBLE);

                holderRow.txtLugar.setText(aUsar.getString("address"));

                holderRow.txtCategoria.setText(Converters.CategoryToString(aUsar.getString("category")));

                holderRow.layoutCategoria.setBackgroundColor(Converters.CategoryToColor(aUsar.getString("category")));

                // The listener captures aUsar, so it reads this event object as it was at bind
                // time.
                holderRow.imgFotoPrincipal.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // The analytics event is named "AGENDA" for calendar events; otherwise
                            // it uses the category's display name.
                            if (aUsar.getInt("calendar") == 1)
                            {
                                Answers.getInstance().logContentView(new ContentViewEvent()
                                        .putContentName("AGENDA"));
                            }
                            else
                            {
                                Answers.getInstance().logContentView(new ContentViewEvent()
                                        .putContentName(Converters.CategoryToString(aUsar.getString("category"))));
                            }

                            // reading these fields aborts the click when the event lacks them
                            aUsar.getInt("teatro");

                            aUsar.getInt("extraFieldsActive");

                            // Opens the event's page by its numeric id through ACTION_VIEW. A
                            // JSONException anywhere above skips this step.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.eventos.example/activity/" + aUsar.getInt("id")));

                            context.startActivity(browserIntent);
                        } catch (JSONException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });

                // Picasso shows the placeholder until the image at imageUrl has loaded into the
                // view.
                RequestCreator rc = Picasso.with(context).load(aUsar.getString("imageUrl"));

                rc.placeholder(R.drawable.imgeventoloading);

                rc.into(holderRow.imgFotoPrincipal);

                holderRow.layoutFav.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            Map<String, String> params = new HashMap<>();

                            params.put("activityId", aUsar.getString("id"));

                            // Type "1" asks to like an event that is not yet liked, and "2" undoes
                            // an existing like. It uses the same likeState test as the heart icon.
                            params.put("type", (aUsar.isNull("likeState") || !aUsar.getString("likeState").equals("1")) ? "1" : "2");

                            SharedPreferences pref = context.getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);

                            // The logged-in user is stored as a JSON string in preferences. If
                            // none is stored, the "vacio" default fails to parse, the
                            // JSONException is printed and no request is sent.
                            JSONObject jUsuario = new JSONObject(pref.getString("cadenaJsonUsuario", "vacio"));

                            params.put("userId", String.valueOf(jUsuario.getInt("id")));

                            // position is the index at bind time; it is passed on so the response
                            // can update that entry.
                            JoinnusLikeDislike(params, position);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return superLista.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Rows carry the "vacio" key and get type 1; any other key is a section title and gets
        // type 0.
        return (superLista.get(position).first.equals("vacio")) ? 1 : 0;
    }

    /**
     * A common base class, so one adapter type parameter covers both kinds of holder.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder
    {
        public BaseViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    public class RowViewHolder extends BaseViewHolder
    {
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

        /**
         * Looks up each view once per holder so that later binds reuse the references.
         */
        public RowViewHolder(View itemView)
        {
            super(itemView);

            // These casts require eventos_item_single to contain these ids with these view types.
            txtTitulo = (MediumTextView) itemView.findViewById(R.id.evento_grid_txt_nombre);
            txtPrecio = (MediumTextView) itemView.findViewById(R.id.evento_grid_txt_precio);
            txtFechaInicio = (MediumTextView) itemView.findViewById(R.id.evento_grid_txt_fecha_hora);
            txtCategoria = (BookTextView) itemView.findViewById(R.id.evento_grid_txt_categoria);
            imgFotoPrincipal = (ImageView) itemView.findViewById(R.id.evento_grid_imagen);
            layoutCategoria = (LinearLayout) itemView.findViewById(R.id.evento_grid_layout_categoria);
            txtDesde = (BookTextView) itemView.findViewById(R.id.evento_grid_txt_desde);
            txtMasFechas = (MediumTextView) itemView.findViewById(R.id.evento_grid_txt_mas_fechas);
            txtLugar = (MediumTextView) itemView.findViewById(R.id.evento_grid_txt_lugar);
            btnFav = (ImageView) itemView.findViewById(R.id.evento_grid_btn_fav);
            layoutFav = (LinearLayout) itemView.findViewById(R.id.layoutFav);
        }
    }

    public class SeccionViewHolder extends BaseViewHolder
    {
        protected TextView txtTitulo;
        protected ViewPager vpDestacados;

        public SeccionViewHolder(View itemView)
        {
            super(itemView);

            // These ids come from destacado_item_single, which onCreateViewHolder inflates for
            // type 0.
            txtTitulo = (TextView) itemView.findViewById(R.id.lblDestacadoItem);
            vpDestacados = (ViewPager) itemView.findViewById(R.id.vpDestacadoItem);
        }
    }

    /**
     * Posts the like or dislike to the server. On a successful reply it toggles likeState locally,
     * so the heart matches without reloading the list.
     */
    private void JoinnusLikeDislike(final Map<String, String> params, final int posicionCambiar)
    {
        JoinnusRequest joinnusReq = new JoinnusRequest("https://www.eventos.example/api/app-like-event", params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    if (response != null)
                    {
                        // Success needs ok to be true and failed to be false; any other reply
                        // leaves the list unchanged.
                        if (response.getBoolean("ok") && !response.getBoolean("failed"))
                        {
                            // posicionCambiar must still point to the row pair it pointed to when
                            // the item was bound.
                            JSONArray rows = superLista.get(posicionCambiar).second;

                            JSONObject evento = rows.getJSONObject(0);

                            String like = (!evento.isNull("likeState")) ? evento.getString("likeState") : null;

                            evento.remove("likeState");

                            // The toggle turns "1" into null, which org.json treats as removing
                            // the key, and turns anything else into "1". Both the heart and the
                            // type sent on the next click follow this value.
                            evento.put("likeState", (like != null && like.equals("1")) ? null : "1");

                            // Writes the same object back into index 0 of the row's array.
                            rows.put(0, evento);

                            // A new list, with the updated pair at posicionCambiar and every other
                            // pair reused as is, replaces superLista.
                            List<Pair<String, JSONArray>> superListaAux = new ArrayList<>();

                            for (int i = 0; i < superLista.size(); i++)
                            {
                                if (i == posicionCambiar)
                                {
                                    superListaAux.add(new Pair<String, JSONArray>("vacio", rows));
                                }
                                else
                                {
                                    superListaAux.add(superLista.get(i));
                                }
                            }

                            superLista = superListaAux;

                            // Rebinds only this item, which redraws the heart from the new
                            // likeState.
                            notifyItemChanged(posicionCambiar);

                            // Requires context to be an AppCompatActivity whose application is
                            // ApplicationManager; otherwise the cast throws ClassCastException
                            // before updateEventoDeRows gets the updated event.
                            ApplicationManager app = (ApplicationManager) ((AppCompatActivity) context).getApplication();

                            app.updateEventoDeRows(evento);
                        }
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });

        // Queues the request through the shared JoinnusRequester; the listeners run when it
        // completes.
        JoinnusRequester.getInstance(context).addToRequestQueue(joinnusReq);
    }
}
