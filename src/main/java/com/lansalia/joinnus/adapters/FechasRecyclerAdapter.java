/*
 * Shows date strings as selectable items. Converters derives both the weekday and the date text
 * from the same string. A marker image is visible only at the selected position, which the caller
 * sets through setPosSeleccionada. The adapter does not notify itself of that change, so the
 * caller must trigger a rebind before the new selection appears.
 */
package com.lansalia.joinnus.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lansalia.joinnus.R;
import com.lansalia.joinnus.customview.BookTextView;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.utils.Converters;

import java.util.List;

public class FechasRecyclerAdapter extends RecyclerView.Adapter<FechasRecyclerAdapter.FechasViewHolder> {

    private List<String> lstFechas;
    /**
     * Starts at -1, which matches no position, so no marker shows until an index is set.
     */
    private int posSeleccionada;

    /**
     * Only stores the index and has no range check; an index outside the list simply marks no
     * item.
     */
    public void setPosSeleccionada(int posSeleccionada) {
        this.posSeleccionada = posSeleccionada;
    }

    public class FechasViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected ImageView imgSeleccionado;
        protected BookTextView lblDiaSem;
        protected MediumTextView lblFecha;

        /**
         * Registers the holder as the item view's click listener once, when the view is created.
         */
        public FechasViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            imgSeleccionado = (ImageView) itemView.findViewById(R.id.imgSelFechaSeleccionado);
            lblDiaSem = (BookTextView) itemView.findViewById(R.id.lblSelFechaDia);
            lblFecha = (MediumTextView) itemView.findViewById(R.id.lblSelFechaFecha);
        }

        @Override
        public void onClick(View v) {
            // A tap on a date does nothing here; the screen's RecyclerTouchListener selects it.
        }
    }

    public FechasRecyclerAdapter(List<String> lista) {
        lstFechas = lista;
        posSeleccionada = -1;
    }

    @Override
    public FechasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selector_fecha_item, parent, false);
        return new FechasViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FechasViewHolder holder, int position) {

        String fecha = lstFechas.get(position);

        // The marker image is set on every bind, and the visibility check below decides whether it
        // shows.
        holder.imgSeleccionado.setImageResource(R.drawable.selectordate);
        holder.lblDiaSem.setText(Converters.SelectorFechaDiaSemana(fecha));
        holder.lblFecha.setText(Converters.SelectorFechaFecha(fecha));

        // Both branches are needed because holders are reused. GONE also removes the marker's
        // space, unlike INVISIBLE.
        if (position == posSeleccionada) holder.imgSeleccionado.setVisibility(View.VISIBLE);
        else holder.imgSeleccionado.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return lstFechas.size();
    }
}
