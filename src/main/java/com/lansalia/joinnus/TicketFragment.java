/*
 * Shows one ticket of a purchase: event title, date, time, address, ticket type and position, its
 * number out of the total, the sub-ticket id, the event image, and a QR code of that id. onCreate
 * reads the arguments and onCreateView binds the views into a ViewHolder. onResume then fills them
 * in, so the view must exist before drawing. A used ticket plays a one-time slide followed by a
 * fade-in of the delivered overlay. yaAnimo records that this has happened and is saved with the
 * fragment state, so a rebuilt view shows the overlay without replaying the animation.
 */
package com.lansalia.joinnus;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansalia.joinnus.beans.EventoBE;
import com.lansalia.joinnus.customview.BookTextView;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.utils.Converters;
import com.lansalia.joinnus.utils.VerticalTextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketFragment extends Fragment {

    /**
     * Sub-ticket data from the "ticketHijo" argument; its "subticketId", "ticketName", "position"
     * and "used" values are read later.
     */
    private JSONObject jsonHijo;
    private int nroTicket;
    private int totalTickets;
    private EventoBE evento;
    /**
     * From the "animacion" argument; when true, the entry animation runs on every resume.
     */
    private boolean vaAnimar;
    /**
     * Set once the used-ticket animation has started, and saved across recreation.
     */
    private boolean yaAnimo;
    private LinearLayout layoutTicket;


    private ViewHolder holder;

    /**
     * Arguments go through setArguments, so the platform keeps them when it recreates the
     * fragment.
     */
    public static TicketFragment NewInstance(Bundle arg) {
        TicketFragment fragment = new TicketFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {

                // A parse failure here jumps to the catch below, which shows the message in a
                // toast; the fields not yet read keep their defaults.
                jsonHijo = new JSONObject(bundle.getString("ticketHijo"));
                nroTicket = bundle.getInt("nroTicket");
                totalTickets = bundle.getInt("totalTickets");
                evento = Converters.JsonEventoToEventoBE(bundle.getString("evento"));
                vaAnimar = bundle.getBoolean("animacion");
            } else
                Toast.makeText(getActivity().getApplicationContext(), "No hay argumentos", Toast.LENGTH_LONG).show();

            // False on first creation; it is only true when restored from a saved state.
            yaAnimo = savedInstanceState != null && savedInstanceState.getBoolean("yaAnimo");
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detalle_ticket_item, container, false);
        layoutTicket = (LinearLayout) view.findViewById(R.id.layoutDetalleTicketItemPrecioTotal);
        holder = new ViewHolder();
        holder.txtTitulo = (TextView) view.findViewById(R.id.lblDetalleTicketItemNombre);
        holder.txtId = (VerticalTextView) view.findViewById(R.id.txtDetalleTicketItemId);


        holder.txtNumero = (TextView) view.findViewById(R.id.txtDetalleTicketItemNroEntrada);

        holder.imgQr = (ImageView) view.findViewById(R.id.imgTicketFullQr);
        holder.imgEvento = (ImageView) view.findViewById(R.id.imgDetalleTicketItem);

        holder.txtFecha = (MediumTextView) view.findViewById(R.id.txtDetalleTicketItemFullFecha);
        holder.txtHora = (MediumTextView) view.findViewById(R.id.txtDetalleTicketItemFullHora);
        holder.txtDireccion = (BookTextView) view.findViewById(R.id.txtDetalleTicketItemFullDireccion);
        holder.txtRefer = (BookTextView) view.findViewById(R.id.txtDetalleTicketItemFullRefer);

        holder.entregado = (LinearLayout) view.findViewById(R.id.layoutTicketEntregado);
        holder.layoutTicketInferior = (RelativeLayout) view.findViewById(R.id.layoutTicketInferior);
        // A used ticket that already played its animation shows the delivered overlay at once
        // when its view is built again.
        if (yaAnimo) {
            holder.entregado.setAlpha(1);
        }

        holder.typeTickets = (TextView) view.findViewById(R.id.typeTickets);
        holder.Position = (TextView) view.findViewById(R.id.position);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("yaAnimo", yaAnimo);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws every field, the image and the QR code on each resume, not only the first time.
        DibujarTicket();
        if (vaAnimar) {
            Animation animacionLayout = AnimationUtils.loadAnimation(this.getActivity(), R.anim.mover_ticket);
            layoutTicket.startAnimation(animacionLayout);

        }
        try {
            // getBoolean throws if "used" is missing or not a boolean; the catch then skips the
            // overlay.
            if (jsonHijo.getBoolean("used") && !yaAnimo) {
                // Set before starting, so a later resume does not run the animation again.
                yaAnimo = true;
                IniciarAnimacionComprado();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void IniciarAnimacionComprado() {
        // Moves 15 px down from the view's current position; with setFillAfter it stays shifted.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 15);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        animation.setRepeatCount(0);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The alpha animation below sets the drawn opacity while it runs; once it
                // finishes, setFillAfter together with alpha 1 keeps the overlay fully visible.
                holder.entregado.setAlpha(1);
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(1000);
                anim.setFillAfter(true);
                anim.setStartOffset(0);
                holder.entregado.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        holder.layoutTicketInferior.startAnimation(animation);
    }

    private void DibujarTicket() {
        try {

            holder.txtTitulo.setText(evento.getTitle());

            holder.txtFecha.setText(Converters.FormatoFechaEventoDetalle(evento.getDateStart()) + ".");
            holder.txtHora.setText(Converters.FormatoFechaEntradaHora(evento.getDateStart()));
            // For example, ticket 2 of 5 shows "2/5".
            holder.txtNumero.setText(nroTicket + "/" + totalTickets);
            holder.txtId.setText(jsonHijo.getString("subticketId"));
            holder.txtDireccion.setText(evento.getAddress());

            holder.typeTickets.setText(jsonHijo.getString("ticketName"));
            holder.typeTickets.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.otf"));
            // getString returns the text "null" for a JSON null, so a null or empty position both
            // show blank text; otherwise it is prefixed with a dash, so "B12" becomes "-B12".
            if(!jsonHijo.getString("position").equals("null")) {
                if (!jsonHijo.getString("position").isEmpty()) {
                    String resultado = "-" + jsonHijo.getString("position");
                    holder.Position.setText(resultado);
                    holder.Position.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.otf"));
                } else {
                    holder.Position.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.otf"));
                    holder.Position.setText("");
                }
            }else{
                holder.Position.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.otf"));
                holder.Position.setText("");
            }

            holder.txtRefer.setText(evento.getAddressRef());
            // Picasso loads the image in the background and sets it on the view when it arrives.
            Picasso.with(getActivity())
                    .load(evento.getImageUrl())
                    .into(holder.imgEvento);

            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the QR
            // view then stays empty while the rest of the ticket is still shown.
            try {
                Bitmap bm = encodeAsBitmap(jsonHijo.getString("subticketId"));
                holder.imgQr.setImageBitmap(bm);
            }
            catch (OutOfMemoryError er) {
                er.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Asks ZXing for a 250 by 250 QR matrix and turns it into an opaque bitmap. Input the encoder
     * rejects with IllegalArgumentException returns null, which leaves the QR view with no image.
     */
    Bitmap encodeAsBitmap(String str) throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, 250, 250, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Row-major buffer: pixel (x, y) sits at y * w + x, black for a set module and white
        // otherwise.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A stride of w matches the row layout of the buffer filled above.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }


    /**
     * Caches the view lookups made in onCreateView so the drawing and animation code can reuse
     * them; a new holder is made each time the view is built.
     */
    private static class ViewHolder {
        TextView txtTitulo, txtNumero, typeTickets, Position;
        VerticalTextView txtId;
        ImageView imgQr, imgEvento;
        MediumTextView txtFecha, txtHora;
        BookTextView txtDireccion, txtRefer;
        LinearLayout entregado;
        RelativeLayout layoutTicketInferior;
    }
}
