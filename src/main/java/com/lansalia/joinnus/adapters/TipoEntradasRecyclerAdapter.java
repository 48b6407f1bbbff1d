/*
 * Lists ticket types with name and price, marking at most one selected row with a check image.
 * Types that are sold out show their name and price in red, and the others in black. The selection
 * is a plain index kept in the adapter, and a new index shows only when rows are rebound.
 */
package com.lansalia.joinnus.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lansalia.joinnus.R;
import com.lansalia.joinnus.beans.SelTipoEntradaBE;
import com.lansalia.joinnus.customview.BookTextView;
import com.lansalia.joinnus.customview.MediumTextView;

import java.util.List;

public class TipoEntradasRecyclerAdapter extends RecyclerView.Adapter<TipoEntradasRecyclerAdapter.TipoEntradaViewHolder> {

    public class TipoEntradaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected ImageView imgSeleccionado;
        protected BookTextView lblNombre;
        protected MediumTextView lblPrecio;

        public TipoEntradaViewHolder(View v) {
            super(v);
            imgSeleccionado = (ImageView) v.findViewById(R.id.imgSelEntradaSeleccionado);
            lblNombre = (BookTextView) v.findViewById(R.id.lblSelEntradaNombre);
            lblPrecio = (MediumTextView) v.findViewById(R.id.lblSelEntradaPrecio);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private Context context;
    private List<SelTipoEntradaBE> lstTiposEntrada;
    /**
     * -1 means nothing is selected, since no row has that position.
     */
    private int posSeleccionada;

    public TipoEntradasRecyclerAdapter(Context context, List<SelTipoEntradaBE> listaTipoEntradas) {
        this.context = context;
        lstTiposEntrada = listaTipoEntradas;
        posSeleccionada = -1;
    }

    /**
     * Does not notify the adapter; the caller has to refresh the rows for the check mark to move.
     */
    public void setPosSeleccionada(int posSeleccionada) {
        this.posSeleccionada = posSeleccionada;
    }

    @Override
    public TipoEntradaViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.selector_tipo_entrada_item, viewGroup, false);

        TipoEntradaViewHolder viewHolder = new TipoEntradaViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TipoEntradaViewHolder tipoEntradaViewHolder, int position) {
        SelTipoEntradaBE tipoEntradaBE = lstTiposEntrada.get(position);

        // Only the row whose position equals posSeleccionada shows the check; every other row
        // hides it with GONE.
        tipoEntradaViewHolder.imgSeleccionado.setVisibility( (position == posSeleccionada) ? View.VISIBLE : View.GONE );
        tipoEntradaViewHolder.lblNombre.setText(tipoEntradaBE.getNombre());
        tipoEntradaViewHolder.lblPrecio.setText(tipoEntradaBE.getPrecio());
        // Name and price follow the same rule, red when sold out and black otherwise.
        tipoEntradaViewHolder.lblNombre.setTextColor(ContextCompat.getColor(context,
                (tipoEntradaBE.isSoldOut()) ? R.color.color_joinnus_rojo : R.color.negro_puro));
        tipoEntradaViewHolder.lblPrecio.setTextColor(ContextCompat.getColor(context,
                (!tipoEntradaBE.isSoldOut()) ? R.color.negro_puro : R.color.color_joinnus_rojo));
    }

    @Override
    public int getItemCount() {
        return lstTiposEntrada.size();
    }
}
