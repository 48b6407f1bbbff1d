/*
 * Shows one section's events as cards in a ViewPager. Each page takes 0.475 of the pager width, so
 * about two cards show at once. instantiateItem inflates a card, binds its title and image, and
 * adds it to the container. The view itself is the page key, which is why isViewFromObject
 * compares by identity and destroyItem removes it. A tap logs a content view under the section
 * name and opens EventoDetalleActivity with the event's JSON.
 */
package com.lansalia.joinnus.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lansalia.joinnus.EventoDetalleActivity;
import com.lansalia.joinnus.R;
import com.lansalia.joinnus.customview.MediumTextView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeccionesAdapter extends PagerAdapter {

    /**
     * Used only inside one instantiateItem call to hold the card's views; it is never stored or
     * reused.
     */
    private static class ViewHolder {
        MediumTextView txtTitulo;
        ImageView imgFotoPrincipal;
    }

    private Context context;
    private JSONArray jsonEventos;
    private String seccion;

    public SeccionesAdapter(Context context, JSONArray jsonEventos, String seccion) {
        this.context = context;
        this.jsonEventos = jsonEventos;
        this.seccion = seccion;
    }

    @Override
    public int getCount() {
        return (jsonEventos != null) ? jsonEventos.length() : 0;
    }

    @Override
    public float getPageWidth(int position) {
        // Two pages fill 0.95 of the width, leaving part of the next card visible.
        return (0.475f);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ViewHolder holder = new ViewHolder();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the container as parent but not attached, because the pager attaches it at
        // the end of this method.
        View itemView = layoutInflater.inflate(R.layout.eventos_item_single_simple, container, false);
        holder.txtTitulo = (MediumTextView) itemView.findViewById(R.id.evento_grid_simple_titulo);
        holder.imgFotoPrincipal = (ImageView) itemView.findViewById(R.id.evento_grid_simple_imagen);

        try {
            final JSONObject jsonUsar = jsonEventos.getJSONObject(position);

            holder.txtTitulo.setText(jsonUsar.getString("title"));
            RequestCreator picassoCreador = Picasso.with(context).load(jsonUsar.getString("imageUrl"));
            // Scales and crops every image to the same 640 by 400 box so cards line up.
            picassoCreador.resize(640, 400);
            picassoCreador.centerCrop();
            picassoCreador.into(holder.imgFotoPrincipal);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Answers.getInstance().logContentView(new ContentViewEvent().putContentName(seccion));
                    Bundle bundle = new Bundle();
                    bundle.putString("formaJson", jsonUsar.toString());
                    // The detail screen gets a flag that is true only when the section name is
                    // exactly "teatro".
                    bundle.putBoolean("teatro", seccion.equals("teatro"));
                    Intent intent = new Intent(context, EventoDetalleActivity.class);
                    // Needed when the context is not an activity, since starting an activity from
                    // such a context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The pager expects the page to be in the container before the key object is returned.
        container.addView(itemView);
        return itemView;
    }


}
