/*
 * Shows a list of categories from a JSON array, with an icon loaded by Picasso from each entry's
 * "url" and its "nombre" in upper case. The adapter keeps a reference to the array passed to the
 * constructor and reads entries from it each time a row is bound, so a redraw shows the array's
 * current contents.
 */
package com.lansalia.joinnus.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lansalia.joinnus.R;
import com.lansalia.joinnus.customview.MediumTextView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriasAdapter extends BaseAdapter {

    private JSONArray jsonCategorias;
    private Context mContext;

    public CategoriasAdapter(Context context, JSONArray json)
    {
        mContext = context;
        jsonCategorias = json;
    }

    @Override
    public int getCount() {
        // A null array counts as an empty list, so the list shows no rows instead of failing.
        return jsonCategorias != null ? jsonCategorias.length() : 0;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated and its child views are looked up only once; the ViewHolder kept
        // in the view's tag saves those lookups when the list hands back a recycled row.
        if (convertView == null) {

            convertView = View.inflate(mContext, R.layout.categorias_item_single, null);

            holder = new ViewHolder();

            holder.imgIcono = (ImageView) convertView.findViewById(R.id.imgCategoriaSingleIcono);
            holder.txtNombre = (MediumTextView) convertView.findViewById(R.id.txtCategoriaSingleNombre);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // If the entry is not an object or lacks "url" or "nombre", the exception is logged and
        // the row is returned with any field not yet set left as it was.
        try {
            JSONObject jsonObject = jsonCategorias.getJSONObject(position);
            Picasso.with(mContext).load(jsonObject.getString("url")).into(holder.imgIcono);
            holder.txtNombre.setText(jsonObject.getString("nombre").toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView imgIcono;
        MediumTextView txtNombre;
    }
}
