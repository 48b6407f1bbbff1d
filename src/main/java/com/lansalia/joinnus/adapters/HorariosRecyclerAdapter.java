/*
 * Shows time slots (SelHoraBE) as selectable items, each with its time formatted by Converters. A
 * marker image appears on the selected position, and a strike-through overlay with a sold-out
 * label appears when the slot reports isEstaAgotado. The caller sets the selection with
 * setPosSeleccionada and must then trigger a rebind for it to appear. The context given to the
 * constructor is used to inflate every item.
 */
package com.lansalia.joinnus.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansalia.joinnus.R;
import com.lansalia.joinnus.beans.SelHoraBE;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.utils.Converters;

import java.util.List;

public class HorariosRecyclerAdapter extends RecyclerView.Adapter<HorariosRecyclerAdapter.HorariosViewHolder> {

    private Context context;
    private List<SelHoraBE> lstHoras;
    /**
     * -1 matches no position, so no slot is marked until an index is set.
     */
    private int posSeleccionada;

    public HorariosRecyclerAdapter(Context context, List<SelHoraBE> horas) {
        this.context = context;
        this.lstHoras = horas;
        posSeleccionada = -1;
    }

    /**
     * Only stores the index without a range check; an out-of-range value marks nothing.
     */
    public void setPosSeleccionada(int posSeleccionada) {
        this.posSeleccionada = posSeleccionada;
    }

    @Override
    public HorariosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.selector_horario_item, parent, false);
        return new HorariosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HorariosViewHolder holder, int position) {

        // Every visibility is set in both branches, because a reused holder keeps the state of the
        // slot it showed before.
        if (position == posSeleccionada) holder.imgSeleccionado.setVisibility(View.VISIBLE);
        else holder.imgSeleccionado.setVisibility(View.GONE);

        // A sold-out slot shows both the strike-through layout and the label; an available slot
        // hides both with GONE, so they take no space.
        if (lstHoras.get(position).isEstaAgotado()) {
            holder.layoutTachado.setVisibility(View.VISIBLE);
            holder.lblAgotado.setVisibility(View.VISIBLE);
        } else {
            holder.layoutTachado.setVisibility(View.GONE);
            holder.lblAgotado.setVisibility(View.GONE);
        }

        holder.lblHorario.setText(Converters.SelectorFechaHorario(lstHoras.get(position).getHora()));
    }

    @Override
    public int getItemCount() {
        return lstHoras.size();
    }

    public class HorariosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected ImageView imgSeleccionado;
        protected MediumTextView lblHorario;
        protected MediumTextView lblAgotado;
        protected LinearLayout layoutTachado;

        /**
         * The holder registers itself as the click listener when the item view is created.
         */
        public HorariosViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            imgSeleccionado = (ImageView) itemView.findViewById(R.id.imgSelHoraSeleccionado);
            lblHorario = (MediumTextView) itemView.findViewById(R.id.lblSelHorarioHora);
            layoutTachado = (LinearLayout) itemView.findViewById(R.id.layoutSehHoraTachado);
            lblAgotado = (MediumTextView) itemView.findViewById(R.id.lblSelHorarioAgotado);

        }

        @Override
        public void onClick(View v) {

        }
    }
}
