/*
 * Lists tickets (EntradaBE) with the event title, the date and time of its start, and a count
 * badge, on alternating white and light-grey rows. The list reference from the constructor is read
 * directly by getCount and getView, so it must not be null, and changes to it appear on the next
 * redraw. Converters formats the date and the time from the same start value.
 */
package com.lansalia.joinnus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansalia.joinnus.R;
import com.lansalia.joinnus.beans.EntradaBE;
import com.lansalia.joinnus.customview.BookTextView;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.utils.Converters;

import java.util.List;

public class EntradasSimpleAdapter extends BaseAdapter {

    private List<EntradaBE> lstEntradas;
    private Context mContext;

    public EntradasSimpleAdapter(Context context, List<EntradaBE> lista) {

        mContext = context;
        lstEntradas = lista;
    }

    @Override
    public int getCount() {
        return lstEntradas.size();
    }

    @Override
    public Object getItem(int position) {
        return lstEntradas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // The layout is inflated and its views are looked up only for a new row; a recycled row
        // gets its ViewHolder back from the tag.
        if (convertView == null) {

            convertView = View.inflate(mContext, R.layout.entradas_list_item, null);

            holder = new ViewHolder();
            holder.contenedor = (LinearLayout) convertView.findViewById(R.id.layoutEntradaSimpleContenedor);
            holder.bola = (RelativeLayout) convertView.findViewById(R.id.layoutEntradaSimpleBola);
            holder.evento = (BookTextView) convertView.findViewById(R.id.lblEntradaSimpleTitulo);
            holder.fecha = (MediumTextView) convertView.findViewById(R.id.lblEntradaSimpleFecha);
            holder.hora = (MediumTextView) convertView.findViewById(R.id.lblEntradaSimpleHora);
            holder.cantidad = (MediumTextView) convertView.findViewById(R.id.lblEntradaSimpleCantidad);

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Even positions get white and odd ones #F4F4F4. For example, position 3 gives 3 % 2 = 1
        // and so grey. Both branches set a color because a recycled row still carries the color of
        // its previous position.
        if (position % 2 == 0 || position == 0) holder.contenedor.setBackgroundColor(Color.parseColor("#FFFFFF"));
        else holder.contenedor.setBackgroundColor(Color.parseColor("#F4F4F4"));

        EntradaBE entrada = lstEntradas.get(position);

        // The badge shows the summed quantity only when it is above 1. For a single ticket it is
        // made INVISIBLE, which keeps its space so the row layout does not shift, and its old text
        // stays hidden.
        if(entrada.getSumQuantity() > 1) {

            holder.cantidad.setText(String.valueOf(entrada.getSumQuantity()));
            holder.bola.setVisibility(View.VISIBLE);
        } else holder.bola.setVisibility(View.INVISIBLE);

        // A period is appended to the formatted date text.
        holder.fecha.setText(Converters.FormatoFechaEventoDetalle(entrada.getDateStart()) + ".");
        holder.hora.setText(Converters.FormatoFechaEntradaHora(entrada.getDateStart()));
        holder.evento.setText(entrada.getEventTitle());

        return convertView;
    }

    /**
     * Holds the six child views of one row so getView finds them without searching again.
     */
    private static class ViewHolder {
        LinearLayout contenedor;
        RelativeLayout bola;
        BookTextView evento;
        MediumTextView fecha;
        MediumTextView hora;
        MediumTextView cantidad;
    }
}
