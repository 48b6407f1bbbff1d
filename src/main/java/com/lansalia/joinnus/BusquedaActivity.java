/*
 * Shows a searchable list of categories and hands the chosen search over to ResultBusqActivity. On
 * each resume it checks connectivity, fetches the category array from the server through the
 * shared request queue behind a blocking progress dialog if none is held yet, and renders it in
 * the list. jsonCategorias is the shared state: it is saved as text across recreation, filled by
 * the response, and read both by the adapter and by the item click handler. A category tap and a
 * keyboard search both write a mode flag and a value into the "prefFiltroBusqueda" preferences
 * before opening the result screen: true with a category id, or false with the typed term. The
 * search field starts hidden behind a layout that, when tapped, swaps itself for the field and
 * opens the keyboard.
 */
package com.lansalia.joinnus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansalia.joinnus.adapters.CategoriasAdapter;
import com.lansalia.joinnus.customview.BookEditText;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.lansalia.joinnus.utils.NetworkStatus;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusquedaActivity extends AppCompatActivity {

    /**
     * The fetched categories. This stays null until a response with ok true arrives or a saved
     * copy is restored, and null makes onResume request them again.
     */
    private JSONArray jsonCategorias;
    private ListView lstCategorias;
    private BookEditText txtABuscar;
    private Button btnLimpiarTexto;
    private Animation animAparecer;
    private LinearLayout layoutCatOcultar;
    private RelativeLayout layoutCatMostrar;
    /**
     * Created once in onCreate and shared by the request, its two callbacks and onDestroy.
     */
    private ProgressDialog dialog;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the array as text lets a recreated screen skip the network call; when nothing was
        // loaded, "vacio" is saved instead.
        outState.putString("jsonCategorias", jsonCategorias != null ? jsonCategorias.toString() : "vacio");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busqueda);

        //Ocultamos la barra de titulo
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        //si el state es !=null
        if (savedInstanceState != null) {

            try {
                // "vacio", or the default when the key is missing, is not a JSON array, so parsing
                // throws and the catch leaves jsonCategorias null, which sends onResume to the
                // server.
                jsonCategorias = new JSONArray(savedInstanceState.getString("jsonCategorias", "vacio"));
            } catch (JSONException e) {
                e.printStackTrace();
                jsonCategorias = null;
            }
        } else {
            jsonCategorias = null;
        }

        //inicializamos el progress dialog
        dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setIndeterminate(true);
        // Not cancelable, so the dialog stays up until onResponse, onErrorResponse or onDestroy
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setMessage("Cargando categorias");

        lstCategorias = (ListView) findViewById(R.id.lstCategoriasListado);
        animAparecer = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_aparecer);
        txtABuscar = (BookEditText) findViewById(R.id.txtCategoriasBuscador);
        btnLimpiarTexto = (Button) findViewById(R.id.btnCategoriasLimpiarBusqueda);
        LinearLayout btnCategoriasFavoritos = (LinearLayout) findViewById(R.id.layoutCategoriasMisFavoritos);
        btnCategoriasFavoritos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //mostrar el fragment de favoritos.
                Intent i = new Intent(BusquedaActivity.this, FavoritosActivity.class);
                startActivity(i);
            }
        });
        LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBack);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SalirDeBusqueda();
            }
        });
        //inicio de layout tipo buscador
        layoutCatOcultar = (LinearLayout) findViewById(R.id.layoutCategoriasParaOcultar);
        layoutCatMostrar = (RelativeLayout) findViewById(R.id.layoutCategoriasMostrar);
        // Tapping the collapsed bar swaps it for the real search field using animAparecer, then
        // focuses the field and forces the soft keyboard open so typing can start at once.
        layoutCatOcultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCatMostrar.setVisibility(View.VISIBLE);
                layoutCatMostrar.startAnimation(animAparecer);
                layoutCatOcultar.setVisibility(View.GONE);

                txtABuscar.requestFocus();
                // Setting the input type here replaces whatever type the layout declared with plain
                // text and the no-suggestions flag.
                txtABuscar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtABuscar, InputMethodManager.SHOW_FORCED);
            }
        });
        txtABuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field holds text; clearing through
                // LimpiarTexto fires this again and hides it.
                if (txtABuscar.getText().toString().length() > 0)
                    btnLimpiarTexto.setVisibility(View.VISIBLE);
                else
                    btnLimpiarTexto.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtABuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; every other action goes
                // straight to the false return.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtABuscar.getWindowToken(), 0);

                    //indicamos un modelo tipo busqueda por termino en la libreria shared preferences => TERMINO
                    SharedPreferences pref = getSharedPreferences("prefFiltroBusqueda", MODE_PRIVATE);
                    // false marks a search by typed term. The category list writes true instead,
                    // and both store their value under the same "busquedaCategoria" key.
                    pref.edit().putBoolean("busquedaModo", false).apply();

                    //guardamos nuestro termino a buscar
                    pref.edit().putString("busquedaCategoria", txtABuscar.getText().toString()).apply();
                    //ejecutar el evento de busqueda con paso de parametros via shared preferences
                    Intent intent = new Intent(BusquedaActivity.this, ResultBusqActivity.class);
                    startActivity(intent);
                }
                // Returning false leaves the editor action unconsumed in every case, the search
                // action included.
                return false;
            }
        });
        //fin de layout tipo buscador
        // Animacion para abrir la actividad: pasar de la derecha a la izquierda
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    //comunicar con la aplicacion para traer las categorias
    private void JoinnusListCategories(String url, Map<String, String> params) {
        //enviar el request via voley
        final JoinnusRequest request = new JoinnusRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is closed before the response is inspected, so it goes away on
                // success, on an ok false answer and on a parse error alike.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (response != null) {
                    try {
                        // Only an ok true answer replaces jsonCategorias and redraws. A missing
                        // "ok" or "categories" key throws and is only logged, leaving the list as
                        // it was.
                        if (response.getBoolean("ok")) {
                            jsonCategorias = response.getJSONArray("categories");
                            DibujarCategorias();
                        } else{
                            Toast.makeText(BusquedaActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(BusquedaActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                Toast.makeText(BusquedaActivity.this, R.string.falla_comunic_serv, Toast.LENGTH_SHORT).show();

            }
        });

        // The dialog is shown just before queueing; the isShowing check keeps a call made while it
        // is already up from showing it again.
        if (dialog != null && !dialog.isShowing())
            dialog.show();
        // Caching is turned off, so each load asks the server for a fresh list.
        request.setShouldCache(false);
        JoinnusRequester.getInstance(this).addToRequestQueue(request);
    }

    /***
     * pintar las categorias
     ***/
    private void DibujarCategorias() {
        // A new adapter is built on every call, so onResume redraws the list from jsonCategorias
        // each time the screen comes back.
        CategoriasAdapter adapter = new CategoriasAdapter(BusquedaActivity.this, jsonCategorias);
        lstCategorias.setAdapter(adapter);
        lstCategorias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //indicamos un modelo tipo busqueda por categoria en la libreria shared preferences => CATEGORIA
                SharedPreferences pref = getSharedPreferences("prefFiltroBusqueda", MODE_PRIVATE);
                pref.edit().putBoolean("busquedaModo", true).apply();

                //guardamos nuestra categoria a buscar
                try {
                    // The list position indexes jsonCategorias directly at click time, so row
                    // order in the adapter has to match array order. If the item lacks "id", the
                    // exception is logged and the result screen still opens.
                    pref.edit().putString("busquedaCategoria", jsonCategorias.getJSONObject(position).getString("id")).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //lanzar el listado de actividades filtrado.
                Intent i = new Intent(BusquedaActivity.this, ResultBusqActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a network the screen hands over to NoConnectionActivity, clearing the activities
        // above it, and closes itself.
        if (!NetworkStatus.CheckNetworkStatus(this)) {
            //si no hay conexion llamar a la actividad para mostrar vista sin conexión
            Intent intent = new Intent(getApplicationContext(), NoConnectionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            //HAY CONEXION CARGAR LAS CATEGORIAS
            if (jsonCategorias == null) {
                // The category request is sent with an empty parameter map.
                String url = "https://www.tickets.example/api/app-categories-all";
                Map<String, String> params = new HashMap<>();
                JoinnusListCategories(url, params);
            } else
                DibujarCategorias();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A category load still pending must not leave its dialog behind this screen.
        dialog.dismiss();
    }

    public void SalirDeBusqueda(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token before finishing. The transition
        // set after finish slides the screen out to the right, reversing the slide set in
        // onCreate.
        imm.hideSoftInputFromWindow(txtABuscar.getWindowToken(), 0);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void LimpiarTexto(View view){
        // Emptying the field fires the TextWatcher, which hides the clear button. The keyboard is
        // then hidden from whichever view has focus, if any has.
        txtABuscar.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
