/*
 * Builds a navigation drawer of six rows: row 0 is a profile header with name and avatar, and rows
 * 1 to 5 are menu options with an icon and a text resource. Header data comes from the
 * "prefSesionUsuario" preferences. When the flag "sesionNormalOFb" is false, the data is fetched
 * asynchronously with a Facebook Graph "me" request; otherwise it is parsed from a stored JSON
 * string. Each getView call inflates a new view instead of reusing convertView, so an asynchronous
 * callback writes into the view that started it. Backgrounds alternate by the parity of the
 * position, and the header is overridden to red.
 */
package com.lansalia.joinnus.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalia.joinnus.R;
import com.lansalia.joinnus.utils.RoundImage;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class NavDrawerAdapter extends BaseAdapter {

    /**
     * Filled by the Facebook callback and kept between getView calls, so each response overwrites
     * the values left by the previous one.
     */
    private String first_name;
    private String last_name;
    private String picture;
    /**
     * Holds the default profile bitmap decoded when loading the Facebook picture throws.
     */
    private Bitmap bm;

    private Context mContext;

    /**
     * Read again each time the header is built, so a change in session data appears the next time
     * row 0 is created.
     */
    private SharedPreferences prefSesionActiva;

    public NavDrawerAdapter(Context context) {

        mContext = context;
        prefSesionActiva = mContext.getSharedPreferences("prefSesionUsuario", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        // The fixed count limits positions to 0 through 5.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vista;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Row 0 uses its own layout. Both layouts must contain the three ids looked up below,
        // because each lookup result is used without a null check.
        if (position == 0) {
            vista = inflater.inflate(R.layout.navigation_drawer_single, parent, false);
        } else {
            vista = inflater.inflate(R.layout.nav_drawer_item_list, parent, false);
        }

        // The holder is final so the anonymous callbacks below can write to it after getView has
        // returned.
        final ViewHolder holder = new ViewHolder();
        holder.txtOpcion = (TextView) vista.findViewById(R.id.txtNavDrawSingle);
        holder.imgOpcion = (ImageView) vista.findViewById(R.id.imgNavDrawSingle);
        holder.imgRecorte = (ImageView) vista.findViewById(R.id.imgNavDrawParaRecortar);
        vista.setTag(holder);

        Typeface tf;
        // The header uses the Book weight and the options use Light; the font is loaded from
        // assets on every call.
        if (position == 0) {
            tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Gotham-Book.otf");
        } else {
            tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Gotham-Light.otf");
        }
        holder.txtOpcion.setTypeface(tf);

        switch (position) {

            // The flag defaults to true, so the Facebook path runs only when the flag was stored
            // as false.
            case 0:
                //Mostrar información del usuario
                if(!prefSesionActiva.getBoolean("sesionNormalOFb", true)) {
                    //Si inicio como sesion con Facebook
                    GraphRequest r = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // Nothing changes in the header when the request yields no
                                    // response or no JSON body.
                                    if (response != null && response.getJSONObject() != null)
                                    {
                                        // If a field is missing, the exception is logged. Fields
                                        // read before the failure hold new values and the rest
                                        // keep earlier ones, which are null before any successful
                                        // response.
                                        try {
                                            first_name = response.getJSONObject().getString("first_name");
                                            last_name = response.getJSONObject().getString("last_name");

                                            picture = response.getJSONObject().
                                                    getJSONObject("picture")
                                                    .getJSONObject("data")
                                                    .getString("url");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        holder.txtOpcion.setText(first_name + " " + last_name);

                                        try {
                                            // Picasso scales the picture to 225x225 before setting
                                            // it. A load failure reported to onError sets the
                                            // default image. An exception thrown while building or
                                            // starting the request shows the default image wrapped
                                            // in RoundImage instead.
                                            RequestCreator rc = Picasso.with(mContext).load(picture);
                                            rc.resize(225, 225);
                                            rc.into(holder.imgOpcion, new com.squareup.picasso.Callback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError() {
                                                    holder.imgOpcion.setImageResource(R.drawable.defaultprofile);
                                                }
                                            });
                                        } catch (Exception e) {
                                            bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.defaultprofile);
                                            RoundImage mRoundBitmap = new RoundImage(bm);
                                            holder.imgOpcion.setImageDrawable(mRoundBitmap);
                                        }
                                    }
                                }
                            });
                    // Only these three fields are requested. executeAsync returns at once, so the
                    // header shows the layout's own content until the callback runs.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "first_name,last_name,picture");
                    r.setParameters(parameters);
                    r.executeAsync();
                }else {
                    // "vacio" is the fallback used when no user JSON is stored; in that case the
                    // default name and image are shown.
                    String cadenaJsonUsuario = prefSesionActiva.getString("cadenaJsonUsuario", "vacio");
                    if (!cadenaJsonUsuario.equals("vacio")) {
                        try {
                            // The stored JSON must contain firstName and lastName. An avatarUrl
                            // that is absent or JSON null gives the default image.
                            JSONObject jsonUsuario = new JSONObject(cadenaJsonUsuario);
                            String txtUsuario = jsonUsuario.getString("firstName") + " " + jsonUsuario.getString("lastName");
                            holder.txtOpcion.setText(txtUsuario);
                            //Si el usuario tiene una imagen de perfil
                            if (!jsonUsuario.isNull("avatarUrl")) {
                                Picasso.with(mContext).load(jsonUsuario.getString("avatarUrl")).
                                        into(holder.imgOpcion, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onError() {
                                                holder.imgOpcion.setImageResource(R.drawable.defaultprofile);
                                            }
                                        });
                            } else {
                                holder.imgOpcion.setImageResource(R.drawable.defaultprofile);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        holder.txtOpcion.setText(R.string.default_profile_name);
                        holder.imgOpcion.setImageResource(R.drawable.defaultprofile);
                    }
                }

                break;

            case 1:
                holder.imgOpcion.setImageResource(R.drawable.menutodolosevent);
                holder.txtOpcion.setText(R.string.nav_drawer_opcion_1);
                break;

            case 2:
                holder.imgOpcion.setImageResource(R.drawable.menusettings);
                holder.txtOpcion.setText(R.string.nav_drawer_opcion_2);
                break;

            case 3:
                holder.imgOpcion.setImageResource(R.drawable.iconshare);
                holder.txtOpcion.setText(R.string.nav_drawer_opcion_3);
                break;

            case 4:
                holder.imgOpcion.setImageResource(R.drawable.menutickets);
                holder.txtOpcion.setText(R.string.nav_drawer_opcion_4);
                break;

            case 5:
                holder.imgOpcion.setImageResource(R.drawable.menucerrarsesion);
                holder.txtOpcion.setText(R.string.nav_drawer_opcion_5);
                break;

            case 6:
                holder.imgOpcion.setImageResource(R.drawable.menutuproxevent);
                holder.txtOpcion.setText(R.string.nav_drawer_opcion_6);
                break;
        }

        // Even positions use the "par" color and odd ones the "impar" color; for example, position
        // 3 gives the impar color.
        if (position % 2 == 0) {
            vista.setBackgroundResource(R.color.color_nav_drawer_par);
        } else {
            vista.setBackgroundResource(R.color.color_nav_drawer_impar);
        }

        // Row 0 is even and first gets the par color, which is then replaced with red. Only the
        // header shows the imgRecorte view.
        if (position == 0) {
            vista.setBackgroundResource(R.color.color_joinnus_rojo);
            holder.imgRecorte.setVisibility(View.VISIBLE);
        } else {
            holder.imgRecorte.setVisibility(View.GONE);
        }

        if (position == 6) {
            holder.txtOpcion.setTextColor(ContextCompat.getColor(mContext, R.color.color_joinnus_verde));
        }else{
            holder.txtOpcion.setTextColor(Color.parseColor("#FFFFFF"));
        }

        return vista;
    }

    /**
     * Caches the text, icon and cut-out image views of one row.
     */
    private static class ViewHolder {
        TextView txtOpcion;
        ImageView imgOpcion;
        ImageView imgRecorte;
    }
}
