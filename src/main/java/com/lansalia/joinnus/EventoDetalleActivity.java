/*
 * Shows one event's detail screen from the event JSON passed in the "formaJson" extra, then lets
 * the user choose a date, a schedule, a ticket type and a quantity, apply a discount code, and
 * either continue to ComprarActivity for paid tickets or reserve free tickets directly through the
 * server. onCreate parses the extras and binds views; onStart fills the views and either fetches
 * dates and ticket types from the activity-detail endpoint or, after recreation, rebuilds the
 * selectors from the JSON kept in the instance state. The three selection indices, with -1 meaning
 * nothing chosen, drive the selectors, the buy button's enabled state and the checkout bundle. A
 * single ProgressDialog is shared by the detail, discount-code and reservation requests, and each
 * of those requests is queued only while that dialog is not already showing.
 */
package com.lansalia.joinnus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansalia.joinnus.adapters.FechasRecyclerAdapter;
import com.lansalia.joinnus.adapters.HorariosRecyclerAdapter;
import com.lansalia.joinnus.adapters.TipoEntradasRecyclerAdapter;
import com.lansalia.joinnus.beans.FechaHorariosBE;
import com.lansalia.joinnus.beans.SelHoraBE;
import com.lansalia.joinnus.beans.SelTipoEntradaBE;
import com.lansalia.joinnus.customview.BookEditText;
import com.lansalia.joinnus.customview.BookTextView;
import com.lansalia.joinnus.customview.MediumButton;
import com.lansalia.joinnus.customview.MediumTextView;
import com.lansalia.joinnus.interfaces.ClickListener;
import com.lansalia.joinnus.interfaces.Listener_Dni_Phone;
import com.lansalia.joinnus.listeners.RecyclerTouchListener;
import com.lansalia.joinnus.request.JoinnusRequest;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.lansalia.joinnus.seatsmap.SeatsMapActivity;
import com.lansalia.joinnus.utils.Converters;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.android.gms.plus.PlusShare;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Listener_Dni_Phone, so the DNI and phone form opened from the buy button
 * hands its typed values to datos_Adicionales, which writes them to the session preferences where
 * later buy clicks look for them.
 */
public class EventoDetalleActivity extends AppCompatActivity implements Listener_Dni_Phone {

    /**
     * Horizontal layout managers for the date, schedule and ticket-type lists; they are created in
     * onStart, and the Preparar methods call scrollToPosition on them so a restored selection is
     * brought into view.
     */
    private LinearLayoutManager llmFechas;
    private LinearLayoutManager llmHorarios;
    private LinearLayoutManager llmEntradas;
    /**
     * Event JSON parsed from the "formaJson" extra; nearly every method reads its id, title,
     * currency, price and calendar keys, and the like response rewrites its likeState key in place
     * so later taps send the opposite type.
     */
    private JSONObject objEvento;
    private MediumTextView txtTitulo;
    private MediumTextView txtTituloFull;
    private BookTextView txtDescripcion;
    private MediumTextView txtMasFechas;
    private MediumTextView txtPrecio;
    private BookTextView txtDesde;
    private ImageView imgImagen;
    private ImageView imgFav;
    private BookTextView txtEventoDireccion;
    private BookTextView txtEventoReferencia;
    private MediumTextView txtProxFechaDato;
    private LinearLayout layoutBack;
    private MediumButton btnCompartir;
    private MediumButton btnComprar;
    private MediumButton btnIngresarCodDscto;
    private MediumButton btnMeInterest;
    private MediumButton btnMeInteresaborder;
    private LinearLayout aumentarEntradas;
    private LinearLayout disminuirEntradas;
    private LinearLayout layoutFav;
    private RelativeLayout layoutIrAMapa;

    /**
     * Dates and their schedules as returned under "dates"; ConstruirFechaHorarios reads each
     * element as a two-item array of a date string and an array of schedule strings. It is null
     * until the detail response arrives or the instance state supplies it, and onStart uses that
     * null to decide whether to fetch.
     */
    private JSONArray jsonFechas;
    /**
     * Ticket types from the "tickets" array, indexed by tipoEntradaSeleccionada; each object is
     * read for name, price, idTicket, sold, pending, max, minQuantityPerOrden,
     * maxQuantityPerOrden, maxQuantityPerUser and totalTicketsUser.
     */
    private JSONArray jsonTiposTicket;
    private LinearLayout layoutSelHorario;
    private LinearLayout layoutSelTipoEntrada;
    private RelativeLayout layoutMontoPagar;
    private RecyclerView recyclerHorarios;
    private RecyclerView recyclerFechas;
    private RecyclerView recyclerEntradas;
    private LinearLayout layoutDescuento;
    private NumberPicker pickerNroEntradas;

    /**
     * Adapters are recreated on each Preparar call and then given the selected position; taps
     * update that position and call notifyDataSetChanged so the highlight is redrawn.
     */
    private FechasRecyclerAdapter fechasAdapter;
    private HorariosRecyclerAdapter horariosAdapter;
    private TipoEntradasRecyclerAdapter tiposEntradaAdapter;
    /**
     * Each list's current item touch listener is kept so the next call of its Preparar method can
     * remove it before adding a fresh one, which stops repeated rebuilds from stacking handlers on
     * the same RecyclerView.
     */
    private RecyclerTouchListener toqueFechas;
    private RecyclerTouchListener toqueHorarios;
    private RecyclerTouchListener toqueEntradas;

    /**
     * One entry per date, built from jsonFechas; a full selection is read as
     * lstFechaHorarios.get(fechaSeleccionada).getHorarios().get(horaSeleccionada).
     */
    private List<FechaHorariosBE> lstFechaHorarios;

    /**
     * Selection indices into lstFechaHorarios, that date's schedules and jsonTiposTicket; -1 means
     * nothing chosen, and HabilitarContinuar keeps the buy button disabled while any of them is
     * -1.
     */
    private int fechaSeleccionada;
    private int horaSeleccionada;
    private int tipoEntradaSeleccionada;
    /**
     * Ticket count for the order; PrepararContadorEntrada resets it to the type's minimum per
     * order, or 1, and the picker's change listener overwrites it on every change.
     */
    private int nroEntradas;

    /**
     * Discount as a fraction of the price, from the code's percentage divided by 100, so 25
     * becomes 0.25; every displayed total is nroEntradas * precioBase * (1 - porcDscto), and it
     * stays 0 while no code has been accepted.
     */
    private double porcDscto;
    /**
     * Unit price as a plain number string, either formatted from the event price in onStart or
     * stripped of its currency label from the selected type's price; the buy click parses it with
     * Float.parseFloat for the analytics total.
     */
    private String precioUni;

    /**
     * Set from the "teatro" extra, defaulting to false; when true onCreate swaps the normal button
     * row for the seat-selection layout.
     */
    private Boolean isTeatro;

    private TextView textViewHashtag;
    private TextView textViewHashtag2;

    //TeatroAP
    private LinearLayout mLayoutButtons;
    private LinearLayout mLayoutSelectSeats;
    private MediumButton mBtnSelectSeatTheater;

    /**
     * Gate for MostrarToastSoloUno: false while one of its toasts is on screen, so further
     * messages in that window are dropped rather than queued.
     */
    private boolean permitirToast;
    /**
     * Whether the discount-code input has been revealed; it is saved across recreation so
     * PrepararContadorEntrada can show the input straight away instead of the reveal label.
     */
    private boolean visibleTxtDcto;
    private BookTextView lblPrecioSinDscto;
    private BookTextView lblActivarCodDscto;
    private BookTextView lblCantConSignoPor;
    private BookTextView textocontadorentradas;
    private BookTextView lblPrecioBase;
    private BookTextView lblADescontar;
    private MediumTextView lblMontoFinalAPagar;
    /**
     * Free state of the selected ticket type, computed from its price label; null until a type has
     * been evaluated, and once set it takes precedence over the price check in onStart and
     * PrepararSelectorTipoEntrada. It is not saved in the instance state, so it starts null again
     * after recreation.
     */
    private Boolean alterGratis;

    /**
     * Numeric price of the selected ticket type, read from its "price" field in
     * PrepararContadorEntrada; it is the base of every total shown.
     */
    private double precioBase;

    /**
     * Code the server accepted, sent as final_cod_dscto to checkout and as code in the free
     * reservation; a rejected code resets it to an empty string.
     */
    private String CodDscto;
    /**
     * DNI and phone sent in the checkout bundle; the buy click fills them from the session JSON
     * first and from the UserDni and UserPhone preferences when those are empty or "vacio".
     */
    private String dniUser;
    private String phoneUser;
    /**
     * Text that was in the code input when the instance state was saved; PrepararContadorEntrada
     * puts it back when the input is already revealed.
     */
    private String tempCodDcto;

    private BookEditText txtCodDscto;
    private BookTextView lblIndicadorDeDcto;
    private LinearLayout mBoxResulSoldOut;
    private LinearLayout mBoxResultFree;
    private LinearLayout layoutIngresarCodDscto;
    private LinearLayout mBoxResultPay;
    /**
     * Set only when PrepararSelectorTipoEntrada picks a default type: true when every type is sold
     * out, false as soon as an available one is found.
     */
    private Boolean mAllSoldOut;
    /**
     * ISO currency code, "PEN" or else "USD", chosen in onStart and passed to Currency.getInstance
     * when logging the checkout start.
     */
    private String codigoMoneda;
    private LinearLayout layoutDescripcion;

    /**
     * True when the event price is zero or less or the chosen type's label reads as zero; together
     * with codDsctoGratis it sends the buy click down the free-reservation branch instead of
     * checkout.
     */
    private boolean esGratuito;
    /**
     * Set when an accepted code gives 100 percent or more, which makes the buy click treat the
     * order as free; a rejected code clears it.
     */
    private Boolean codDsctoGratis =false;
    /**
     * Session user read from the "cadenaJsonUsuario" preference; it stays null when that
     * preference holds the "vacio" default or cannot be parsed.
     */
    private JSONObject jsonUser;
    /**
     * Progress dialog shared by JoinnusGetEventoDetalle, JoinnusValidarCodDcto and
     * JoinnusReservarTicket. Each enqueues its request only when the dialog is not showing, so a
     * call made while another request is running sends nothing, and every response or error
     * listener dismisses it.
     */
    private ProgressDialog dialog;
    /**
     * Socket timeout in milliseconds for the reservation request, used with zero retries so a slow
     * reservation is sent only once.
     */
    private int timeOut =20000;


    /**
     * Restores or initialises the selection state, loads the session user, binds views and
     * listeners, and reads the event from the extras; filling views and loading data is left to
     * onStart, which runs next and again whenever the activity returns from another screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Opens the gate so the first message of MostrarToastSoloUno can show.
        permitirToast = true;


        // Restored values include the selections, count, accepted code, discount fraction and the
        // 100 percent flag, stored under "cosdeValidate"; precioBase, esGratuito and alterGratis
        // are not in the bundle and start from their defaults.
        if (savedInstanceState != null) {
            fechaSeleccionada = savedInstanceState.getInt("fechaSeleccionada");
            horaSeleccionada = savedInstanceState.getInt("horaSeleccionada");
            tipoEntradaSeleccionada = savedInstanceState.getInt("tipoEntradaSeleccionada");
            visibleTxtDcto = savedInstanceState.getBoolean("visibleTxtDcto");
            nroEntradas = savedInstanceState.getInt("nroEntradas");
            CodDscto = savedInstanceState.getString("codDscto");
            porcDscto = savedInstanceState.getDouble("porcDscto");
            codDsctoGratis = savedInstanceState.getBoolean("cosdeValidate");
            tempCodDcto = savedInstanceState.getString("tempCodDcto");
            // The arrays are kept as JSON strings; if parsing fails they stay null and onStart
            // treats the screen as new and fetches the detail again.
            try {
                if (savedInstanceState.getString("jsonFechas") != null) {
                    jsonFechas = new JSONArray(savedInstanceState.getString("jsonFechas"));
                }
                if (savedInstanceState.getString("jsonTiposTicket") != null) {
                    jsonTiposTicket = new JSONArray(savedInstanceState.getString("jsonTiposTicket"));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            // Fresh start: no date, schedule or type chosen, one ticket and no code.
            fechaSeleccionada = -1;
            horaSeleccionada = -1;
            tipoEntradaSeleccionada = -1;
            visibleTxtDcto = false;
            nroEntradas = 1;
            CodDscto = "";
            tempCodDcto = "";
        }

        // The content view must be set before initComponentView looks views up by id.
        setContentView(R.layout.activity_evento_detalle);
        try {
            // "vacio" is the default returned when no session string is stored, and in that case
            // jsonUser is left null.
            SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
            String sJsonUsuario = prefs.getString("cadenaJsonUsuario", "vacio");
            if (!sJsonUsuario.equals("vacio")) {
                jsonUser = new JSONObject(sJsonUsuario);
            }
        } catch (JSONException Ex) {
            Ex.printStackTrace();
        }
        // Created once here, before any request can run; it cannot be cancelled by the user, so it
        // stays up until a response or error listener dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.cargando_info_evento));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // FOCUS_BEFORE_DESCENDANTS on a focusable scroll view lets the scroll view take focus
        // ahead of its children, so an input such as the discount code field does not grab focus
        // when the screen opens.
        final ScrollView scrollPrincipal = (ScrollView) findViewById(R.id.scrollDetalleEvento);
        scrollPrincipal.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollPrincipal.setFocusable(true);
        scrollPrincipal.setFocusableInTouchMode(true);

        // Views must be bound before initEventsView attaches listeners to them.
        initComponentView();
        initEventsView();

        // Without extras objEvento stays null; if the JSON does not parse, the exception also
        // skips reading "teatro", since the parse comes first.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                objEvento = new JSONObject(bundle.getString("formaJson"));
                isTeatro = bundle.getBoolean("teatro", false);
                if (isTeatro) {
                    mLayoutButtons.setVisibility(View.GONE);
                    mLayoutSelectSeats.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Slides this screen in from the right; onBackPressed and the back layout play the reverse
        // pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Binds every view field by id; onStart and the Preparar methods assume all of these are
     * present in the layout.
     */
    private void initComponentView() {
        mLayoutButtons = findViewById(R.id.layoutButtons);
        mLayoutSelectSeats = findViewById(R.id.layoutSelectSeats);
        mBtnSelectSeatTheater = findViewById(R.id.btnSelectSeatTheater);
        pickerNroEntradas = (NumberPicker) findViewById(R.id.pickerNroEntradas);
        btnIngresarCodDscto = (MediumButton) findViewById(R.id.btnIngresarCodDscto);
        lblPrecioSinDscto = (BookTextView) findViewById(R.id.lblPrecioSinDscto);
        lblMontoFinalAPagar = (MediumTextView) findViewById(R.id.lblMontoFinalAPagar);
        lblPrecioBase = (BookTextView) findViewById(R.id.lblPrecioBaseEntrada);
        aumentarEntradas = (LinearLayout) findViewById(R.id.layoutAumentarEntradas);
        disminuirEntradas = (LinearLayout) findViewById(R.id.layoutDisminuirEntradas);
        lblADescontar = (BookTextView) findViewById(R.id.lblADescontar);
        lblIndicadorDeDcto = (BookTextView) findViewById(R.id.lblIndicadorDeDcto);
        textocontadorentradas = (BookTextView) findViewById(R.id.textocontadorentradas);
        mBoxResulSoldOut = (LinearLayout) findViewById(R.id.mBoxResulSoldOut);
        txtTitulo = (MediumTextView) findViewById(R.id.txtDetalleEventoTitulo);
        txtDescripcion = (BookTextView) findViewById(R.id.txtDetalleEventoDescripcion);
        txtEventoDireccion = (BookTextView) findViewById(R.id.txtDetalleEventoDireccion);
        txtEventoReferencia = (BookTextView) findViewById(R.id.txtDetalleEventoReferencia);
        txtPrecio = (MediumTextView) findViewById(R.id.txtDetalleEventoPrecio);
        imgImagen = (ImageView) findViewById(R.id.imgDetalleEventoImagen);
        layoutIrAMapa = (RelativeLayout) findViewById(R.id.layoutDetalleIrAMapa);
        txtProxFechaDato = (MediumTextView) findViewById(R.id.txtProxFechaDato);
        txtTituloFull = (MediumTextView) findViewById(R.id.txtDetalleEventoTituloFull);
        txtDesde = (BookTextView) findViewById(R.id.txtDetalleEventoDesde);
        mBoxResultFree = (LinearLayout) findViewById(R.id.mBoxResultFree);
        mBoxResultPay = (LinearLayout) findViewById(R.id.mBoxResultPay);
        layoutBack = (LinearLayout) findViewById(R.id.layoutDetalleBack);
        btnCompartir = (MediumButton) findViewById(R.id.btnDetalleEventoCompartir);
        btnComprar = (MediumButton) findViewById(R.id.btnDetalleEventoComprar);
        btnMeInteresaborder = (MediumButton) findViewById(R.id.btnMeInteresaborder);
        btnMeInterest = (MediumButton) findViewById(R.id.btnMeInteresa);
        txtMasFechas = (MediumTextView) findViewById(R.id.txtDetalleEventoMasFechas);
        layoutFav = (LinearLayout) findViewById(R.id.layoutFav);
        imgFav = (ImageView) findViewById(R.id.imgFav);
        layoutSelHorario = (LinearLayout) findViewById(R.id.layoutSelectorHorario);
        layoutSelTipoEntrada = (LinearLayout) findViewById(R.id.layoutSelectorTipoEntrada);
        layoutMontoPagar = (RelativeLayout) findViewById(R.id.layoutMontoPagar);
        lblCantConSignoPor = (BookTextView) findViewById(R.id.lblCantConSignoPor);
        lblActivarCodDscto = (BookTextView) findViewById(R.id.lblActivarTxtDscto);
        layoutIngresarCodDscto = (LinearLayout) findViewById(R.id.layoutIngresarCodDscto);
        txtCodDscto = (BookEditText) findViewById(R.id.txtCodDscto);
        layoutDescuento = (LinearLayout) findViewById(R.id.layoutDescuento);
        recyclerFechas = (RecyclerView) findViewById(R.id.recyclerFechas);
        recyclerHorarios = (RecyclerView) findViewById(R.id.recyclerHorarios);
        recyclerEntradas = (RecyclerView) findViewById(R.id.recyclerEntradas);

        textViewHashtag = (TextView) findViewById(R.id.textViewHashtag);
        textViewHashtag2 = (TextView) findViewById(R.id.textViewHashtag2);

        layoutDescripcion = findViewById(R.id.layoutDetalleDescripcion);
    }

    /**
     * Wires the listeners that depend only on views: seat selection, back and the buy button.
     * Listeners that read the event JSON are set in onStart instead.
     */
    private void initEventsView() {

        // The seat map receives the same extras as checkout, so it needs a complete date, schedule
        // and type selection for mMakeBundleExtra to fill every key.
        mBtnSelectSeatTheater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventoDetalleActivity.this, SeatsMapActivity.class);
                Bundle bundle = new Bundle();
                mMakeBundleExtra(bundle);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Finishes with the reverse slide, the same exit as onBackPressed.
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventoDetalleActivity.this.finish();
                EventoDetalleActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // Routes the purchase: a paid order goes through the limit checks and the DNI and phone
        // checks to ComprarActivity, while a free event, free ticket type or 100 percent code goes
        // to the per-user check and the join confirmation.
        btnComprar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (!esGratuito && !codDsctoGratis) {
                    try {
                        Intent miIntent = new Intent(EventoDetalleActivity.this, ComprarActivity.class);
                        final Bundle bdVarEntrantes = new Bundle();

                        // Validar maximo por usuario
                        JSONObject tipoEntradaSel = jsonTiposTicket.getJSONObject(tipoEntradaSeleccionada);
                        // A limit of zero or less disables its check, since each comparison below
                        // also requires the limit to be greater than zero. max and sold cover the
                        // whole type, while maxQuantityPerUser and totalTicketsUser cover this
                        // user.
                        int max = tipoEntradaSel.getInt("max");
                        int totalTicketsUser = tipoEntradaSel.getInt("totalTicketsUser");
                        int maxQuantityPerUser = tipoEntradaSel.getInt("maxQuantityPerUser");
                        int sold = tipoEntradaSel.getInt("sold");

                        // Exact hit on the per-user limit: with maxQuantityPerUser 4 and
                        // totalTicketsUser 4 the user is told they already bought the allowed
                        // total and nothing else happens.
                        if (maxQuantityPerUser == totalTicketsUser && maxQuantityPerUser > 0) {
                            MostrarToastSoloUno("Lo sentimos ya compraste el total permitido");
                        } else {

                            // Blocks the order if it would pass either limit. Example:
                            // maxQuantityPerUser 4, totalTicketsUser 2 and nroEntradas 3 give 4 <
                            // 5, so it is blocked; max 100, sold 98 and nroEntradas 2 give 100 <
                            // 100, false, so that limit lets it through.
                            if ((maxQuantityPerUser < (nroEntradas + totalTicketsUser) && maxQuantityPerUser > 0)
                                    ||
                                    (max < (nroEntradas + sold) && max > 0)) {

                                String mensajeMaximo = getResources().getString(R.string.detalle_evento_hacia_compra);
                                String mensajeMaximo1 = getResources().getString(R.string.detalle_evento_hacia_compra_mas);

                                Toast.makeText(EventoDetalleActivity.this, mensajeMaximo + " " + (maxQuantityPerUser - (nroEntradas + totalTicketsUser)) + " " + mensajeMaximo1, Toast.LENGTH_LONG).show();
                            } else {
                                // getString throws if either key is absent, and the outer catch
                                // then ends the click without a message.
                                dniUser = jsonUser.getString("dniUser");
                                phoneUser = jsonUser.getString("phoneUser");

                                // Sin datos en la sesion: se toman los guardados en preferencias
                                if (dniUser.isEmpty() || phoneUser.isEmpty() || dniUser.equals("vacio") || phoneUser.equals("vacio")) {
                                    // Fallback to the values datos_Adicionales stored from an
                                    // earlier form; "vacio" comes back again when none were saved.
                                    SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
                                    dniUser = prefs.getString("UserDni", "vacio");
                                    phoneUser = prefs.getString("UserPhone", "vacio");
                                }

                                // An empty DNI or phone at this point ends the click without any
                                // action; "vacio" in either one means neither source had data, so
                                // the user is asked for both.
                                if (!dniUser.isEmpty() && !phoneUser.isEmpty()) {
                                    if (dniUser.equals("vacio") || phoneUser.equals("vacio")) {
                                        // This local Dialog shadows the ProgressDialog field of
                                        // the same name for the rest of this block, so dismiss
                                        // below closes the DNI and phone form.
                                        final Dialog dialog = new Dialog(EventoDetalleActivity.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.dialog_dnicell);
                                        final BookEditText txtDni = (BookEditText) dialog.findViewById(R.id.txtDni);
                                        final BookEditText txtPhone = (BookEditText) dialog.findViewById(R.id.txtPhone);
                                        MediumButton btnContinuar = (MediumButton) dialog.findViewById(R.id.btnCotinuar);

                                        btnContinuar.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                hideKeyBoard();
                                                Intent miIntent = new Intent(EventoDetalleActivity.this, ComprarActivity.class);
                                                Bundle bdVarEntrantes = new Bundle();
                                                Listener_Dni_Phone listener =EventoDetalleActivity.this;
                                                String capDni =txtDni.getText().toString().trim();
                                                String capPhone = txtPhone.getText().toString().trim();
                                                // Both trimmed fields must be non-empty; otherwise
                                                // the form stays open and a throttled toast asks for
                                                // the data.
                                                if(!(capDni.isEmpty())&& !(capPhone.isEmpty())){

                                                    // Persists the typed DNI and phone in the session
                                                    // preferences, so a later buy click takes them from
                                                    // the fallback branch above instead of opening this
                                                    // form.
                                                    listener.datos_Adicionales(capDni,capPhone);
                                                    dialog.dismiss();
                                                    // Logs the checkout start with total
                                                    // parseFloat(precioUni) * nroEntradas, for example
                                                    // "15.50" and 2 tickets give 31.0, in the currency
                                                    // chosen in onStart.
                                                    Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                                                            .putTotalPrice(BigDecimal.valueOf(Float.parseFloat(precioUni) * nroEntradas))
                                                            .putCurrency(Currency.getInstance(codigoMoneda))
                                                            .putItemCount(nroEntradas)
                                                    );

                                                    mMakeBundleExtra(bdVarEntrantes);
                                                    miIntent.putExtras(bdVarEntrantes);
                                                    startActivity(miIntent);
                                                }else{
                                                    MostrarToastSoloUno("Ingrese sus datos Correctos");
                                                }

                                            }

                                        });
                                        dialog.show();
                                    } else {
                                        // Here the analytics call is wrapped so that a bad price
                                        // string or currency code only skips the log and checkout
                                        // still starts.
                                        try {
                                            Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                                                    .putTotalPrice(BigDecimal.valueOf(Float.parseFloat(precioUni) * nroEntradas))
                                                    .putCurrency(Currency.getInstance(codigoMoneda))
                                                    .putItemCount(nroEntradas)
                                            );
                                        } catch (Exception ex) {
                                            ex.getMessage();
                                        }
                                        mMakeBundleExtra(bdVarEntrantes);

                                        miIntent.putExtras(bdVarEntrantes);
                                        startActivity(miIntent);
                                    }
                                }
                            }


                        }

                    } catch (JSONException Ex) {
                        Ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                } else {
                    // evento gratuito
                    // Validar maximo por usuario
                    try {
                        // Free path: only the per-user limit is checked, and here reaching or
                        // passing it (<=) shows the snackbar instead of asking to join.
                        JSONObject tipoEntradaSel = jsonTiposTicket.getJSONObject(tipoEntradaSeleccionada);
                        int totalTicketsUser = tipoEntradaSel.getInt("totalTicketsUser");
                        int maxQuantityPerUser = tipoEntradaSel.getInt("maxQuantityPerUser");
                        if (maxQuantityPerUser <= totalTicketsUser && maxQuantityPerUser > 0) {
                            Snackbar.make(v, "Ya te uniste a este super evento, genial!... quieres ir con alguien? Invitalo a unirse", Snackbar.LENGTH_LONG).show();
                        } else {
                            // Asks for confirmation; the reservation request is sent only from the
                            // dialog's positive button.
                            PopupPreguntarGratuito();
                        }
                    } catch (JSONException Ex) {
                        Ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fills the extras shared by checkout and the seat map and returns the same bundle it was
     * given. It needs objEvento, jsonUser and valid indices for all three selections; a
     * JSONException stops the filling at the key that failed, leaving later keys unset, and the
     * partly filled bundle is still returned.
     */
    private Bundle mMakeBundleExtra(Bundle bundle) {
        try {
            // idHorario is always sent empty; the chosen schedule travels in final_horario
            // instead.
            bundle.putString("idHorario", "");
            bundle.putString("idActivity", objEvento.getString("id"));
            bundle.putString("idTicketType", jsonTiposTicket.getJSONObject(tipoEntradaSeleccionada).getString("idTicket"));

            bundle.putString("final_evento", objEvento.getString("id"));
            bundle.putString("final_usuario", jsonUser.getString("id"));
            bundle.putString("final_fecha", lstFechaHorarios.get(fechaSeleccionada).getFecha());
            // final_horario is the raw schedule string, unlike the free reservation, which splits
            // it at its first "-".
            bundle.putString("final_horario", lstFechaHorarios.get(fechaSeleccionada).getHorarios().get(horaSeleccionada));
            bundle.putString("final_ticket", jsonTiposTicket.getJSONObject(tipoEntradaSeleccionada).getString("idTicket"));
            bundle.putString("final_cantidad", String.valueOf(nroEntradas));
            bundle.putString("final_cod_dscto", CodDscto);
            bundle.putString("final_dniUser", dniUser);
            bundle.putString("final_phoneUser", phoneUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bundle;
    }

    /**
     * Runs on every start, including returns from checkout or the seat map, so its listeners and
     * selectors are rebuilt each time. The event's fixed content is filled first, then the
     * selection area either starts a detail fetch, when no arrays are held, or is rebuilt from the
     * arrays already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // With fresh -1 indices this disables the buy button for non-calendar events until a full
        // selection exists.
        HabilitarContinuar();

        try {


            txtTitulo.setText(objEvento.getString("title"));
            txtTituloFull.setText(objEvento.getString("title"));
            txtDescripcion.setText(objEvento.getString("description"));

            // Any currency other than PEN is shown with "$" and logged as USD.
            String simbolo = objEvento.getString("currency").toUpperCase();
            if (simbolo.equals("PEN")) {
                simbolo = "s/.";
                codigoMoneda = "PEN";
            } else {
                simbolo = "$";
                codigoMoneda = "USD";
            }

            //VALIDACION GRATUIDAD
            if (objEvento.getDouble("price") <= 0) {
                // A price of zero or less marks the whole event as free and relabels the buy
                // button for joining; a ticket type chosen later can still change esGratuito.
                txtDesde.setVisibility(View.GONE);
                txtPrecio.setText("GRATIS");
                esGratuito = true;
                btnComprar.setText(R.string.detalle_evento_unete_ahora);
            } else {
                esGratuito = false;
                // The %.2f format follows the device locale, which may use a comma, so commas are
                // replaced to keep precioUni parseable: 12.5 becomes "12.50" rather than "12,50".
                precioUni = String.format("%.2f", objEvento.getDouble("price")).replaceAll(",", ".");
                txtDesde.setVisibility(View.VISIBLE);
                txtPrecio.setText(simbolo + (precioUni));
            }

            //VALIDACION VENTA - ACTIVIDAD DE CALENDARIO
            if (objEvento.getInt("calendar") == 1) {
                // Events with calendar equal to 1 are not sold here: the buy, amount and discount
                // areas are hidden and only the interest toggle and hashtag views remain.
                btnComprar.setVisibility(View.GONE);
                btnMeInterest.setVisibility(View.GONE);
                btnMeInterest.setEnabled(false);
                btnMeInteresaborder.setVisibility(View.VISIBLE);
                layoutDescuento.setVisibility(View.GONE);
                layoutMontoPagar.setVisibility(View.GONE);
                textViewHashtag.setVisibility(View.VISIBLE);
                textViewHashtag2.setVisibility(View.VISIBLE);

                textocontadorentradas.setText(R.string.detalle_evento_no_se_vende_en_joinnus);
                textocontadorentradas.setTextColor(ContextCompat.getColor(EventoDetalleActivity.this, R.color.color_joinnus_verde));
            } else {
                /*CAMBIOS PARA EVENTOS SIN SELECCION*/
                btnComprar.setEnabled(true);
                // The button is enabled here, but HabilitarContinuar runs again at the end of
                // onStart and disables it while any selection is still -1.
                btnComprar.setAlpha(1.0f);
                layoutMontoPagar.setVisibility(View.VISIBLE);
                textViewHashtag2.setVisibility(View.GONE);
                textViewHashtag.setVisibility(View.GONE);
                textocontadorentradas.setText(R.string.detalle_evento_nro_entradas);
                textocontadorentradas.setTextColor(Color.parseColor("#000000"));
            }

            // "0" in flagEventRepeat hides the more-dates label; any other value shows it.
            txtMasFechas.setVisibility((objEvento.getString("flagEventRepeat").equals("0") ? View.GONE : View.VISIBLE));
            // Picasso
            txtProxFechaDato.setText(Converters.FormatoFechaEventoDetalle(objEvento.getString("dateStart")));
            // The placeholder shows while loading, and fit() resizes the image to the ImageView's
            // bounds.
            RequestCreator requestCreator = Picasso.with(getApplicationContext()).load(objEvento.getString("imageUrl"));

            requestCreator.placeholder(R.drawable.imgeventoloading);
            requestCreator.fit();
            requestCreator.into(imgImagen);


            txtEventoDireccion.setText(objEvento.getString("address"));
            txtEventoReferencia.setText(objEvento.getString("city"));

            // Passes the coordinates as strings along with address and city; if any key is missing
            // the JSONException skips startActivity and the map does not open.
            layoutIrAMapa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bdVarEntrantes = new Bundle();
                        bdVarEntrantes.putString("addressLat", objEvento.getString("addressLat"));
                        bdVarEntrantes.putString("addressLng", objEvento.getString("addressLng"));
                        bdVarEntrantes.putString("address", objEvento.getString("address"));
                        bdVarEntrantes.putString("city", objEvento.getString("city"));

                        Intent miIntent = new Intent(EventoDetalleActivity.this, MapaActivity.class);
                        miIntent.putExtras(bdVarEntrantes);
                        startActivity(miIntent);
                    } catch (JSONException Ex) {
                        Ex.printStackTrace();
                    }
                }
            });
            // Logica para Mostrar like
            imgFav.setImageResource((objEvento.isNull("likeState") || !objEvento.getString("likeState").equals("1") ? R.drawable.corazonunselected : R.drawable.corazonselected));

            // When the event is already liked, a calendar event starts with the filled interest
            // button shown and enabled; that enabled flag is what the heart tap later reads to
            // know which button is showing.
            if (!objEvento.isNull("likeState") && objEvento.getString("likeState").equals("1")) {
                //alterna los botones MEINTERESA
                if (objEvento.getInt("calendar") == 1) {
                    btnMeInteresaborder.setVisibility(View.GONE);
                    btnMeInterest.setVisibility(View.VISIBLE);
                    btnMeInterest.setEnabled(true);
                }
            }

            // Sends a like toggle; the heart icon only changes when the server confirms, in
            // JoinnusLikeDislike.
            layoutFav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("activityId", objEvento.getString("id"));
                        // type is "1" when likeState is absent or not "1", otherwise "2", so a tap
                        // always asks for the opposite of the current state.
                        params.put("type", (objEvento.isNull("likeState") || !objEvento.getString("likeState").equals("1") ? "1" : "2"));
                        SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
                        String sJsonUsuario = prefs.getString("cadenaJsonUsuario", "vacio");
                        JSONObject jsonUser = new JSONObject(sJsonUsuario);
                        // The user id is read fresh from preferences; with the "vacio" default the
                        // JSONObject constructor throws, the catch logs it, and no request is
                        // made.
                        params.put("userId", String.valueOf(jsonUser.getInt("id")));

                        //alterna los botones MEINTERESA
                        if (objEvento.getInt("calendar") == 1) {
                            // For calendar events the interest buttons are swapped right away,
                            // before the server answers, using btnMeInterest's enabled flag as the
                            // current state.
                            if (btnMeInterest.isEnabled()) {

                                btnMeInterest.setVisibility(View.GONE);
                                btnMeInteresaborder.setVisibility(View.VISIBLE);
                                btnMeInterest.setEnabled(false);

                            } else {

                                btnMeInteresaborder.setVisibility(View.GONE);
                                btnMeInterest.setVisibility(View.VISIBLE);
                                btnMeInterest.setEnabled(true);
                            }
                        }

                        JoinnusLikeDislike(params);

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });


            // Same toggle request as the heart; this button then hides itself and shows the
            // outlined one without waiting for the response.
            btnMeInterest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("activityId", objEvento.getString("id"));
                        params.put("type", (objEvento.isNull("likeState") || !objEvento.getString("likeState").equals("1") ? "1" : "2"));
                        SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
                        String sJsonUsuario = prefs.getString("cadenaJsonUsuario", "vacio");
                        JSONObject jsonUser = new JSONObject(sJsonUsuario);
                        params.put("userId", String.valueOf(jsonUser.getInt("id")));

                        JoinnusLikeDislike(params);
                        btnMeInterest.setEnabled(false);
                        btnMeInterest.setVisibility(View.GONE);
                        btnMeInteresaborder.setVisibility(View.VISIBLE);


                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            //VALIDACIÓN ME INTERESA
            btnMeInteresaborder.setOnClickListener(new View.OnClickListener() {
                // Same request as the heart; it shows the filled button and enables it so that
                // button's own tap can reverse the state.
                @Override
                public void onClick(View v) {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("activityId", objEvento.getString("id"));
                        params.put("type", (objEvento.isNull("likeState") || !objEvento.getString("likeState").equals("1") ? "1" : "2"));
                        SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
                        String sJsonUsuario = prefs.getString("cadenaJsonUsuario", "vacio");
                        JSONObject jsonUser = new JSONObject(sJsonUsuario);
                        params.put("userId", String.valueOf(jsonUser.getInt("id")));

                        JoinnusLikeDislike(params);
                        // alterna botones
                        btnMeInterest.setEnabled(true);
                        btnMeInteresaborder.setVisibility(View.GONE);
                        btnMeInterest.setVisibility(View.VISIBLE);

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // Opens a popup with the title, the image, and the description followed by a blank
            // line and the "information" field.
            layoutDescripcion.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (objEvento != null) {
                        try {
                            final Dialog dialog = new Dialog(EventoDetalleActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.popup_descripcion);


                            MediumTextView lbltitle = (MediumTextView) dialog.findViewById(R.id.lblPopupDescTitulo);
                            lbltitle.setText(objEvento.getString("title"));

                            final ImageView imgEvento = (ImageView) dialog.findViewById(R.id.imgPopupDescEvento);
                            Picasso.with(EventoDetalleActivity.this)
                                    .load(objEvento.getString("imageUrl"))
                                    .into(imgEvento);

                            final BookTextView txtDescripcion = (BookTextView) dialog.findViewById(R.id.lblPopupDescripcion);
                            final ImageView imgCerrar = (ImageView) dialog.findViewById(R.id.imgPopupDescripcionCerrar);

                            txtDescripcion.setText(objEvento.getString("description") +
                                    "\n\n" +
                                    objEvento.getString("information"));

                            imgCerrar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } catch (JSONException Ex) {
                            Ex.printStackTrace();
                        }
                    }

                }
            }));


            // Layout Manager y Selector de Fechas
            llmFechas = new LinearLayoutManager(this);
            llmHorarios = new LinearLayoutManager(this);
            llmEntradas = new LinearLayoutManager(this);
            llmFechas.setOrientation(LinearLayoutManager.HORIZONTAL);
            llmHorarios.setOrientation(LinearLayoutManager.HORIZONTAL);
            llmEntradas.setOrientation(LinearLayoutManager.HORIZONTAL);
            // setHasFixedSize tells each RecyclerView that adapter changes do not alter its own
            // size, so it can skip re-measuring itself on updates.
            recyclerFechas.setHasFixedSize(true);
            recyclerFechas.setLayoutManager(llmFechas);
            recyclerHorarios.setHasFixedSize(true);
            recyclerHorarios.setLayoutManager(llmHorarios);
            recyclerEntradas.setHasFixedSize(true);
            recyclerEntradas.setLayoutManager(llmEntradas);


        } catch (JSONException Ex) {
            Ex.printStackTrace();
        }

        btnCompartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConstruirPopupCompartir();
            }
        });

        // No arrays held means the detail has not been loaded: both selectors are hidden, the
        // schedule and type indices reset, and the detail request is sent with the user and event
        // ids.
        if ((jsonFechas == null) && (jsonTiposTicket == null)) {
            layoutSelHorario.setVisibility(View.GONE);
            layoutSelTipoEntrada.setVisibility(View.GONE);
            horaSeleccionada = -1;
            tipoEntradaSeleccionada = -1;
            HabilitarContinuar();
            try {
                String idUser = jsonUser.getString("id");
                String idActivity = objEvento.getString("id");
                Map<String, String> params = new HashMap<String, String>();
                params.put("idUser", idUser);
                params.put("idActivity", idActivity);
                JoinnusGetEventoDetalle(params);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        } else {

            // Rebuild in dependency order: the date list from jsonFechas, the date selector, which
            // also builds the schedule row, the schedule row again for the restored date, the
            // ticket types, and finally the counter when a type was chosen. Each step runs only
            // when the previous selection is set.
            if (fechaSeleccionada > -1) {
                ConstruirFechaHorarios();
                PrepararSelectorFechas();
                if (horaSeleccionada > -1) {
                    PrepararSelectorHorarios(fechaSeleccionada);
                    PrepararSelectorTipoEntrada();
                    if (tipoEntradaSeleccionada > -1) {
                        // alterGratis starts null after recreation, so in that case esGratuito
                        // keeps the value set from the event price above.
                        if (alterGratis != null) {
                            esGratuito = alterGratis;
                        }
                        PrepararContadorEntrada();
                    }
                }
            }
            // Final state of the buy button for the restored selection.
            HabilitarContinuar();
        }
    }

    /**
     * Stores the DNI and phone under UserDni and UserPhone; commit writes synchronously, so the
     * values are in place before checkout starts.
     */
    @Override
    public void datos_Adicionales(String dni, String telefono) {
        SharedPreferences prefs = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
        SharedPreferences.Editor editorProm = prefs.edit();
        editorProm.putString("UserDni", dni);
        editorProm.putString("UserPhone", telefono);
        editorProm.commit();
    }


    private void hideKeyBoard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when nothing holds focus, and the resulting
            // NullPointerException is caught and logged.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {
            Log.e(getLocalClassName(), Log.getStackTraceString(e));
        }

    }

    /**
     * Shows at most one of its messages at a time: the first call closes the gate, the toast is
     * cancelled after 2000 ms and the gate reopens, and any call in between is dropped.
     */
    private void MostrarToastSoloUno(String mensaje) {
        if (permitirToast) {
            permitirToast = false;
            final Toast msgAMostrar = Toast.makeText(this, mensaje, Toast.LENGTH_SHORT);
            msgAMostrar.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    msgAMostrar.cancel();
                    permitirToast = true;
                }
            }, 2000);
        }
    }

    /**
     * Sets the picker range to the type's per-order minimum and maximum; a minimum above 1 also
     * forces both the picker and nroEntradas to that minimum, otherwise the current nroEntradas is
     * kept as the value.
     */
    private void PrepararPicker(int minimo, int maximo) {
        pickerNroEntradas.setMinValue(minimo);
        pickerNroEntradas.setMaxValue(maximo);
        if (minimo > 1) {
            pickerNroEntradas.setValue(minimo);
            nroEntradas = minimo;
        } else {
            pickerNroEntradas.setValue(nroEntradas);
        }
        // Blocks focus on the picker's inner text field, so the count changes only by scrolling
        // the picker or by the plus and minus controls.
        pickerNroEntradas.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Recomputes the three totals on each change. Example: 3 tickets at precioBase 20 with
        // porcDscto 0.1 show 60.00 before discount, 6.00 to discount and 54.00 to pay.
        pickerNroEntradas.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                nroEntradas = newVal;
                String simbolo;
                try {
                    String moneda = objEvento.getString("currency").toUpperCase();
                    if (moneda.equals("PEN")) {
                        simbolo = "S/.";
                    } else {
                        simbolo = "$";
                    }
                    lblCantConSignoPor.setText(nroEntradas + " X");
                    lblPrecioSinDscto.setText(simbolo + "" + String.format("%.2f", (nroEntradas * precioBase)));
                    lblADescontar.setText(simbolo + "" + String.format("%.2f", ((nroEntradas * precioBase) * porcDscto)));
                    lblMontoFinalAPagar.setText(simbolo + "" + String.format("%.2f", ((nroEntradas * precioBase) * (1 - porcDscto))));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the selections, the arrays as JSON strings, the count, the accepted code, the discount
     * fraction and the flags; onCreate reads these keys back when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("fechaSeleccionada", fechaSeleccionada);
        savedInstanceState.putInt("horaSeleccionada", horaSeleccionada);
        savedInstanceState.putInt("tipoEntradaSeleccionada", tipoEntradaSeleccionada);
        if (jsonFechas != null) {
            savedInstanceState.putString("jsonFechas", jsonFechas.toString());
        }
        if (jsonTiposTicket != null) {
            savedInstanceState.putString("jsonTiposTicket", jsonTiposTicket.toString());
        }

        savedInstanceState.putString("codDcto", txtCodDscto.getText().toString());
        savedInstanceState.putBoolean("visibleTxtDcto", visibleTxtDcto);
        savedInstanceState.putInt("nroEntradas", nroEntradas);
        savedInstanceState.putString("codDscto", CodDscto);
        savedInstanceState.putDouble("porcDscto", porcDscto);
        savedInstanceState.putBoolean("cosdeValidate", codDsctoGratis);
        // The current input text is saved as tempCodDcto, so a code typed but not yet validated
        // can be put back in the revealed input after recreation.
        savedInstanceState.putString("tempCodDcto", txtCodDscto.getText().toString());
    }

    /**
     * Builds the share popup with the event image, title and date and one button per channel; each
     * button composes a text with the title and the event id and hands it to the matching app or
     * intent.
     */
    private void ConstruirPopupCompartir() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_compartir);

        final ImageView imgPopup = (ImageView) dialog.findViewById(R.id.imgPopupCompartirImagen);
        final BookTextView lblFecha = (BookTextView) dialog.findViewById(R.id.txtPopupFecha);
        final MediumTextView lblTitulo = (MediumTextView) dialog.findViewById(R.id.txtPopupTitulo);

        try {
            Picasso.with(this)
                    .load(objEvento.getString("imageUrl"))
                    .into(imgPopup);
            lblTitulo.setText(objEvento.getString("title"));
            lblFecha.setText(Converters.FechaPopup(objEvento.getString("dateStart")));
        } catch (JSONException Ex) {
            Ex.printStackTrace();
        }

        ImageView btnCerrarPopup = (ImageView) dialog.findViewById(R.id.imgPopupCerrar);
        btnCerrarPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Email share through a chooser limited by the message/rfc822 type; a device with no
        // handler shows a toast instead.
        ImageView btnCorreo = (ImageView) dialog.findViewById(R.id.imgPopupCorreo);
        btnCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setData(Uri.parse("mailto:"));
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Hey! vamos con Eventia a " + objEvento.getString("title"));
                    intent.putExtra(Intent.EXTRA_TEXT, "Hey! Eventia tiene entradas para " + objEvento.getString("title") +
                            "\nTe gustaría ir? Dale una chequeada y compra tu entrada al toque en Eventia" +
                            "\n" + "https://www.eventia.example/activity/" + objEvento.getString("id") +
                            "\n\n" + "PD: Bajate el app Eventia");

                    startActivity(Intent.createChooser(intent, "Enviar correo..."));
                } catch (JSONException Ex) {
                    Ex.printStackTrace();

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(EventoDetalleActivity.this, "Usted no tiene un cliente de correo instalado", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // setPackage restricts the text share to WhatsApp; if it is not installed, startActivity
        // throws ActivityNotFoundException and the store page for that package opens instead.
        ImageView btnWhatsapp = (ImageView) dialog.findViewById(R.id.imgPopupWhatsapp);
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey! vamos a " + objEvento.getString("title") + " con Eventia..." +
                            "\n¿Te gustaría ir? Dale una chequeada y compra tu entrada al toque en Eventia:" +
                            "\n" + "https://www.eventia.example/activity/" + objEvento.getString("id") +
                            "\n\n" + "PD: Bájate el app Eventia");
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                } catch (JSONException Ex) {
                    Ex.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.whatsapp"));
                    startActivity(intent);
                }
            }
        });

        // Google+ share through PlusShare, started for a result with request code 0; a missing app
        // opens its store page.
        ImageView btnGoogle = (ImageView) dialog.findViewById(R.id.imgPopupGoogle);
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // Launch the Google+ share dialog with attribution to your app.
                    PlusShare.Builder share = new PlusShare.Builder(EventoDetalleActivity.this);

                    share.setType("text/plain");
                    share.setText("Hey!\n" +
                            "@EVENTIA tiene entradas para " + objEvento.getString("title") + " en Eventia... Dale una chequeada y compra tu entrada al toque en Eventia:" +
                            "\nhttps://www.eventia.example/activity/" + objEvento.getInt("id") +
                            "\n" +
                            "PD: Bajate el app Eventia");
                    share.setContentUrl(Uri.parse("https://developers.google.com/+/"));

                    Intent shareIntent = share.getIntent();
                    startActivityForResult(shareIntent, 0);
                } catch (JSONException Ex) {
                    Ex.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.plus"));
                    startActivity(intent);
                }
            }
        });

        // Twitter goes through ShareEvento's generic branch, which matches "twitter" in handler
        // package or activity names.
        ImageView btnTwitter = (ImageView) dialog.findViewById(R.id.imgPopupTwitter);
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShareEvento("twitter", "Hey! @Eventia_ tiene entradas para " + objEvento.getString("title") + "." +
                            "\nVamos: https://www.eventia.example/activity/" + objEvento.getString("id") +
                            "\n" +
                            "\n" +
                            "PD: Bajate el app Eventia"
                    );
                } catch (JSONException Ex) {
                    Ex.printStackTrace();
                }
            }
        });

        // The "facebook.katana" name selects ShareEvento's dedicated Facebook branch.
        ImageView btnFacebook = (ImageView) dialog.findViewById(R.id.imgPopupFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShareEvento("facebook.katana",
                            "Entradas en @EVENTIA\n" +
                                    "Hey! vamos a " + objEvento.getString("title") + " con Eventia... Dale una chequeada\n" +
                                    "BAJATE EL APP EVENTIA\n" +
                                    "https://www.eventia.example/activity/" + objEvento.getString("id"));
                } catch (JSONException Ex) {
                    Ex.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows the schedule row for the date at index pos, with every schedule marked as available,
     * and selects index 0 when nothing is chosen. A restored horaSeleccionada is used as it
     * stands, so it must lie within that date's schedule list. An empty date list leaves the row
     * visible but without an adapter.
     */
    private void PrepararSelectorHorarios(int pos) {
        layoutSelHorario.setVisibility(View.VISIBLE);

        if (lstFechaHorarios.size() > 0) {
            List<String> lstHorarios = lstFechaHorarios.get(pos).getHorarios();
            List<SelHoraBE> lstHorariosBE = new ArrayList<SelHoraBE>();
            for (int h = 0; h < lstHorarios.size(); h++) {
                SelHoraBE itemBE = new SelHoraBE();
                itemBE.setHora(lstHorarios.get(h));
                itemBE.setEstaAgotado(false);
                lstHorariosBE.add(itemBE);
            }
            horariosAdapter = new HorariosRecyclerAdapter(this, lstHorariosBE);
            if (horaSeleccionada == -1) {
                horaSeleccionada = 0;
            }
            if (horaSeleccionada > -1) {
                horariosAdapter.setPosSeleccionada(horaSeleccionada);
            }
            recyclerHorarios.setAdapter(horariosAdapter);
            if (horaSeleccionada > -1) {
                llmHorarios.scrollToPosition(horaSeleccionada);
            }
            // The touch listener of an earlier call is replaced, so a tap runs the handler once.
            recyclerHorarios.removeOnItemTouchListener(toqueHorarios);
            recyclerHorarios.addOnItemTouchListener(toqueHorarios = new RecyclerTouchListener(this, recyclerHorarios, new ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    // A schedule tap only moves the highlight; the buy button needs no update
                    // since the index was already at least 0.
                    horaSeleccionada = position;
                    horariosAdapter.setPosSeleccionada(horaSeleccionada);
                    horariosAdapter.notifyDataSetChanged();
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));

        }
    }

    /**
     * Lists the ticket types with their price labels and sold-out flags, picks a default type, and
     * then evaluates the chosen type: a sold-out default ends with a toast, otherwise the free
     * state, counter and unit price are prepared for it.
     */
    private void PrepararSelectorTipoEntrada() {
        // The discount area stays hidden until PrepararContadorEntrada decides whether the chosen
        // type is paid.
        layoutDescuento.setVisibility(View.GONE);
        layoutSelTipoEntrada.setVisibility(View.VISIBLE);
        try {
            String precio = "";
            final List<SelTipoEntradaBE> lstTiposEntrada = new ArrayList<SelTipoEntradaBE>();
            for (int h = 0; h < jsonTiposTicket.length(); h++) {
                SelTipoEntradaBE itemBE = new SelTipoEntradaBE();
                JSONObject jsonTipoEntrada;
                jsonTipoEntrada = jsonTiposTicket.getJSONObject(h);
                itemBE.setNombre(jsonTipoEntrada.getString("name"));
                String simbolo;
                String moneda = objEvento.getString("currency").toUpperCase();
                if (moneda.equals("PEN")) {
                    // This label prefix must match the "s./0" string the free checks compare
                    // against, and it is also the prefix stripped when precioUni is derived from
                    // the label.
                    simbolo = "s./";
                } else {
                    simbolo = "$";
                }
                // A type is sold out once sold plus pending reaches max: sold 48, pending 2 and
                // max 50 give 50 >= 50. With max 0 a type counts as sold out even with nothing
                // sold.
                if ((jsonTipoEntrada.getInt("sold") + jsonTipoEntrada.getInt("pending")) >= jsonTipoEntrada.getInt("max")) {
                    itemBE.setEstaAgotado(true);
                }
                // The label is the symbol followed by the raw price string, so a price read as "0"
                // gives "s./0" or "$0" and counts as free, while one read as "0.0" gives "s./0.0"
                // and does not.
                itemBE.setPrecio(simbolo + jsonTipoEntrada.getString("price"));

                lstTiposEntrada.add(itemBE);
            }
            tiposEntradaAdapter = new TipoEntradasRecyclerAdapter(this, lstTiposEntrada);
            // Defaults to the first type that is not sold out, so [sold out, available] selects 1;
            // if every type is sold out the index falls back to 0 and mAllSoldOut is set.
            if (tipoEntradaSeleccionada == -1) {
                for (int a = 0; a < lstTiposEntrada.size();a++) {
                    if ((!lstTiposEntrada.get(a).isSoldOut())) {
                        tipoEntradaSeleccionada = a;
                        mAllSoldOut = false;
                        break;
                    }else{
                        tipoEntradaSeleccionada = 0;
                        mAllSoldOut = true;
                    }
                }

            }


            if (tipoEntradaSeleccionada > -1) {
                tiposEntradaAdapter.setPosSeleccionada(tipoEntradaSeleccionada);
            }
            recyclerEntradas.setAdapter(tiposEntradaAdapter);
            if (tipoEntradaSeleccionada > -1) {
                llmEntradas.scrollToPosition(tipoEntradaSeleccionada);
            }


            // Replaces the previous touch listener so one tap runs one handler.
            recyclerEntradas.removeOnItemTouchListener(toqueEntradas);
            recyclerEntradas.addOnItemTouchListener(toqueEntradas = new RecyclerTouchListener(EventoDetalleActivity.this, recyclerEntradas, new ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    try {
                        JSONObject jsonTipoEntrada = jsonTiposTicket.getJSONObject(position);

                        // Taps on sold-out types only show a toast and keep the current selection.
                        if ((jsonTipoEntrada.getInt("sold") + jsonTipoEntrada.getInt("pending")) >= jsonTipoEntrada.getInt("max")) {
                            Toast.makeText(EventoDetalleActivity.this, "Entradas Agotadas", Toast.LENGTH_LONG).show();
                        } else {

                            // Order matters: the free flag is computed from the tapped label
                            // before PrepararContadorEntrada, so the counter shows the free or
                            // paid layout, and precioUni is updated afterwards from the same
                            // label.
                            tipoEntradaSeleccionada = position;
                            HabilitarContinuar();
                            tiposEntradaAdapter.setPosSeleccionada(tipoEntradaSeleccionada);
                            tiposEntradaAdapter.notifyDataSetChanged();

                            Toast.makeText(EventoDetalleActivity.this, lstTiposEntrada.get(position).getNombre(), Toast.LENGTH_SHORT).show();
                            String precio = lstTiposEntrada.get(position).getPrecio();


                            //PRIMERO VALIDAR SI ES GRATON

                            alterGratis = precio.equals("$0") || precio.equals("s./0");

                            // From here on the tapped type's label decides whether the buy click
                            // reserves for free.
                            esGratuito = alterGratis;

                            PrepararContadorEntrada();


                            try {
                                // Strips both label prefixes: "$25.00" and "s./25.00" both become
                                // "25.00".
                                precioUni = precio.replace("$", "");
                            } catch (Exception ex) {
                                ex.getMessage();
                            }
                            try {
                                precioUni = precioUni.replace("s./", "");
                            } catch (Exception ex) {
                                ex.getMessage();
                            }



                        }
                    } catch (JSONException Ex) {
                        Ex.printStackTrace();
                    }catch (Exception ex){
                        ex.getMessage();
                    }


                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
            // Re-checks the default type; when it is sold out the method stops here, so no
            // counter, price or free state is prepared for it.
            JSONObject jsonTipoEntrada = jsonTiposTicket.getJSONObject(tipoEntradaSeleccionada);
            if ((jsonTipoEntrada.getInt("sold") + jsonTipoEntrada.getInt("pending")) >= jsonTipoEntrada.getInt("max")) {
                Toast.makeText(EventoDetalleActivity.this, "Entradas Agotadas", Toast.LENGTH_SHORT).show();
                return;
            }
            HabilitarContinuar();
            final Toast msgAMostrar = Toast.makeText(EventoDetalleActivity.this, lstTiposEntrada.get(tipoEntradaSeleccionada).getNombre(), Toast.LENGTH_SHORT);
            msgAMostrar.show();
            // The type name toast is cancelled after 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    msgAMostrar.cancel();
                }
            }, 1000);


            // The free check here uses the selected type's price label, unless a previous tap
            // already set alterGratis.
            precio = lstTiposEntrada.get(tipoEntradaSeleccionada).getPrecio();
            if (alterGratis != null) {
                esGratuito = alterGratis;
            } else {
                alterGratis = precio.equals("$0") || precio.equals("s./0");
                esGratuito = alterGratis;
            }
            PrepararContadorEntrada();

            try {
                precioUni = precio.replace("$", "");
            } catch (Exception ex) {
                ex.getMessage();
            }
            try {
                precioUni = precioUni.replace("s./", "");
            } catch (Exception ex) {
                ex.getMessage();
            }



        } catch (JSONException Ex) {
            Ex.printStackTrace();
        }
    }

    /**
     * Builds the date row from lstFechaHorarios, which ConstruirFechaHorarios must have filled
     * first, defaults the date to index 0, and then builds the schedule row for that date.
     */
    private void PrepararSelectorFechas() {
        List<String> lstFechas = new ArrayList<String>();
        for (int h = 0; h < lstFechaHorarios.size(); h++) {
            lstFechas.add(lstFechaHorarios.get(h).getFecha());
        }
        recyclerFechas.setHasFixedSize(true);
        fechasAdapter = new FechasRecyclerAdapter(lstFechas);
        if (fechaSeleccionada == -1) {
            fechaSeleccionada = 0;
        }
        if (fechaSeleccionada > -1) {
            fechasAdapter.setPosSeleccionada(fechaSeleccionada);
        }
        recyclerFechas.setAdapter(fechasAdapter);
        if (fechaSeleccionada > -1) {
            llmFechas.scrollToPosition(fechaSeleccionada);
        }
        recyclerFechas.removeOnItemTouchListener(toqueFechas);
        // A date tap resets the schedule to the first one of the new date before rebuilding the
        // schedule row, which keeps horaSeleccionada within the new date's list.
        recyclerFechas.addOnItemTouchListener(toqueFechas = new RecyclerTouchListener(this, recyclerFechas, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                fechaSeleccionada = position;
                fechasAdapter.setPosSeleccionada(fechaSeleccionada);
                fechasAdapter.notifyDataSetChanged();

                horaSeleccionada = 0;
                HabilitarContinuar();
                PrepararSelectorHorarios(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        HabilitarContinuar();
        PrepararSelectorHorarios(fechaSeleccionada);
    }

    /**
     * Switches the purchase area between the paid layout, with discount entry, totals and buy
     * text, and the free layout, then sets up code validation, the quantity picker and the totals
     * for the selected type. It needs tipoEntradaSeleccionada to index jsonTiposTicket.
     */
    private void PrepararContadorEntrada() {
        if (!esGratuito) {
        /*CAMBIOS PARA EVENTOS SIN SELECCION*/
            layoutDescuento.setVisibility(View.VISIBLE);
            btnComprar.setText(R.string.comprar_ahora);
            try {
                // Calendar events never show the discount area, even for paid types.
                if (objEvento.getInt("calendar") == 1) {
                    layoutDescuento.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Until the user taps the reveal label the code input stays hidden; the tap fades it
            // in over 500 ms and sets visibleTxtDcto so it stays open after recreation.
            if (!visibleTxtDcto) {
                lblActivarCodDscto.setVisibility(View.VISIBLE);
                lblActivarCodDscto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        visibleTxtDcto = true;
                        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                        fadeInAnimation.setDuration(500);
                        fadeInAnimation.setFillAfter(true);
                        lblActivarCodDscto.setVisibility(View.GONE);
                        layoutIngresarCodDscto.setVisibility(View.VISIBLE);
                        layoutIngresarCodDscto.startAnimation(fadeInAnimation);
                    }
                });
            } else {
                lblActivarCodDscto.setVisibility(View.GONE);
                layoutIngresarCodDscto.setVisibility(View.VISIBLE);
                txtCodDscto.setText(tempCodDcto);
            }
            /*CAMBIOS PARA EVENTOS SIN SELECCION*/
            lblIndicadorDeDcto.setVisibility(View.VISIBLE);
            lblADescontar.setVisibility(View.VISIBLE);


           mBoxResultFree.setVisibility(View.GONE);


        }else{
               /*CAMBIOS PARA EVENTOS SIN SELECCION*/
            mBoxResultPay.setVisibility(View.GONE);
            // Free path: the paid box and discount area are hidden and the free box shown.
            layoutDescuento.setVisibility(View.GONE);
            mBoxResultFree.setVisibility(View.VISIBLE);
            btnComprar.setText(R.string.detalle_evento_unete_ahora);
        }
        // Runs on both paths after the branch above, so the code input is empty whenever this
        // method ends.
        txtCodDscto.setText("");
        // The button and the keyboard's done action send the same validation request, and both
        // refuse blank input with a toast.
        btnIngresarCodDscto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(txtCodDscto.getWindowToken(), 0);
                //ValidarCoddescuento
                if (txtCodDscto.getText().toString().trim().isEmpty()) {
                    Toast.makeText(EventoDetalleActivity.this, R.string.message_debe_ingresar_coddcto, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id_activity", objEvento.getString("id"));
                        params.put("code", txtCodDscto.getText().toString());
                        JoinnusValidarCodDcto(params);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

            }
        });
        txtCodDscto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().trim().isEmpty()) {
                        Toast.makeText(EventoDetalleActivity.this, R.string.message_debe_ingresar_coddcto, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id_activity", objEvento.getString("id"));
                            params.put("code", txtCodDscto.getText().toString());
                            JoinnusValidarCodDcto(params);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                }
                // Returning false leaves the action unconsumed, so the default handling of the
                // done action still runs after the request is sent.
                return false;
            }
        });
        try {
            // Example: minQuantityPerOrden 2 and maxQuantityPerOrden 6 set nroEntradas to 2 and
            // the picker range to 2..6; a minimum of 0 or 1 sets nroEntradas to 1.
            final JSONObject entradaUsar = jsonTiposTicket.getJSONObject(tipoEntradaSeleccionada);
            // Validar antes de asignar el picker
            if (entradaUsar.getInt("minQuantityPerOrden") > 1) {
                lblCantConSignoPor.setText(entradaUsar.getInt("minQuantityPerOrden") + " X");
                nroEntradas = entradaUsar.getInt("minQuantityPerOrden");
            } else {
                nroEntradas = 1;
                lblCantConSignoPor.setText(nroEntradas + " X");
            }
            PrepararPicker(entradaUsar.getInt("minQuantityPerOrden"), entradaUsar.getInt("maxQuantityPerOrden"));

            //Comparacion de Montos Precios
            precioBase = entradaUsar.getDouble("price");
            String simbolo;
            String moneda = objEvento.getString("currency").toUpperCase();
            if (moneda.equals("PEN")) {
                simbolo = "S/.";
            } else {
                simbolo = "$";
            }
            // With precioBase 50, 2 tickets and porcDscto 0.2 the labels read 50.00, 100.00, 20.00
            // and 80.00.
            lblPrecioBase.setText(simbolo + String.format("%.2f", precioBase));
            lblPrecioSinDscto.setText(simbolo + String.format("%.2f", (precioBase * nroEntradas)));
            lblADescontar.setText(simbolo + String.format("%.2f", (precioBase * nroEntradas * porcDscto)));
            lblMontoFinalAPagar.setText(simbolo + String.format("%.2f", ((nroEntradas * precioBase) * (1 - porcDscto))));
            //Comparacion de Montos Precios

            aumentarEntradas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The plus control stops at the per-order maximum and shows the limit in a
                        // throttled toast; below it the picker is moved up by one.
                        if ((nroEntradas + 1) <= entradaUsar.getInt("maxQuantityPerOrden")) {
                            Converters.changeValueByOne(pickerNroEntradas, true);
                        } else {
                            String mensajeMaximo = getResources().getString(R.string.message_maximo_nro_entradas);
                            MostrarToastSoloUno(mensajeMaximo + " " + entradaUsar.getString("maxQuantityPerOrden"));
                        }
                    } catch (JSONException Ex) {
                        Ex.printStackTrace();
                    }
                }
            });
            disminuirEntradas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The minus control acts only while at least two tickets are set, so it
                        // never asks for fewer than one.
                        if ((nroEntradas - 1) > 0) {
                            Converters.changeValueByOne(pickerNroEntradas, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (JSONException Ex) {
            Ex.printStackTrace();
        }
        // Re-evaluates the buy button with the current selections.
        HabilitarContinuar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still loading must not leave its dialog behind this screen.
        dialog.dismiss();
    }

    /**
     * Leaves with the same reverse slide as the back layout.
     */
    @Override
    public void onBackPressed() {
        // Animo pa atrás
        EventoDetalleActivity.this.finish();
        EventoDetalleActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void ShareEvento(String nombreApp, String texto) {
        if (nombreApp.equals("facebook.katana")) {
            int flag = 0;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, texto);
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo resInfo : resInfoList) {
                // The first handler whose package starts with com.facebook.katana is used, and
                // flag records the match.
                if (resInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                    intent.setPackage(resInfo.activityInfo.packageName);
                    flag = 1;
                    break;
                }
            }
            if (flag == 0) {
                String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(texto);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
            }
            startActivity(intent);
        } else {

            try {
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("image/*");
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo info : resInfo) {
                        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                        targetedShare.setType("image/*");
                        // Each matching handler gets its own intent with the text and its package
                        // set, so "twitter" matches a package such as com.twitter.android.
                        if (info.activityInfo.packageName.toLowerCase().contains(nombreApp) || info.activityInfo.name.toLowerCase().contains(nombreApp)) {
                            targetedShare.putExtra(Intent.EXTRA_TEXT, texto);
                            targetedShare.setPackage(info.activityInfo.packageName);
                            targetedShareIntents.add(targetedShare);
                        }
                    }
                    // The first matching intent becomes the chooser's main target and the rest are
                    // added as initial intents. With no match, remove(0) throws and the catch
                    // below opens the store page for Twitter; with no image handlers at all,
                    // nothing is started.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    startActivity(chooserIntent);
                }
            } catch (Exception e) {
                if (nombreApp.equals("twitter")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.twitter.android"));
                    startActivity(intent);
                }
                if (nombreApp.equals("facebook.katana")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.facebook.katana"));
                    startActivity(intent);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds lstFechaHorarios from jsonFechas, where each element is a two-item array such as
     * ["D", ["S1", "S2"]]: the date string and its schedule strings. A malformed element stops the
     * loop and leaves the entries built so far.
     */
    private void ConstruirFechaHorarios() {
        try {
            lstFechaHorarios = new ArrayList<FechaHorariosBE>();
            for (int a = 0; a < jsonFechas.length(); a++) {
                List<String> lstHorarios = new ArrayList<String>();
                FechaHorariosBE itemBE = new FechaHorariosBE();
                // Preparar horarios
                JSONArray jsonFechaHorarios = jsonFechas.getJSONArray(a);
                String fechaDeHorarios = jsonFechaHorarios.getString(0);
                JSONArray jsonHorarios = jsonFechaHorarios.getJSONArray(1);
                for (int b = 0; b < jsonHorarios.length(); b++) {
                    lstHorarios.add(jsonHorarios.getString(b));
                }
                itemBE.setFecha(fechaDeHorarios);
                itemBE.setHorarios(lstHorarios);
                lstFechaHorarios.add(itemBE);
            }
        } catch (JSONException Ex) {
            Ex.printStackTrace();
        }
    }

    private void HabilitarContinuar() {
        try {
            // Calendar events are left alone, since their buy button is hidden in onStart.
            if (objEvento.getInt("calendar") != 1) {
                boolean mostrarBoton = true;
                if ((fechaSeleccionada <= -1) ||
                        (horaSeleccionada <= -1) ||
                        (tipoEntradaSeleccionada <= -1)) {
                    mostrarBoton = false;
                }
                if (btnComprar != null) {
                    btnComprar.setEnabled(mostrarBoton);
                    // A disabled button is dimmed to 25 percent opacity and restored to full
                    // opacity when enabled.
                    btnComprar.setAlpha(mostrarBoton ? 1f : 0.25f);
                }
            }
        } catch (JSONException Ex) {
            Ex.printStackTrace();
        }
    }

    /**
     * Confirms joining and, on the positive button, sends the reservation with the current
     * selection, count and accepted code.
     */
    private void PopupPreguntarGratuito() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(R.string.detalle_evento_popup_gratis);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Unirse", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("idActivity", objEvento.getString("id"));
                    params.put("idUser", jsonUser.getString("id"));
                    params.put("source", "app-and");
                    params.put("ticketType", jsonTiposTicket.getJSONObject(tipoEntradaSeleccionada).getString("idTicket"));
                    params.put("quantity", String.valueOf(nroEntradas));
                    params.put("code", CodDscto);
                    // Schedule strings are read as a start part and an id separated by the first
                    // "-": for "20:00-57" the schedule sent is the date, a space and "20:00", and
                    // idhorario is "57".
                    String schedule = lstFechaHorarios.get(fechaSeleccionada).getHorarios().get(horaSeleccionada);
                    int posicionGuion = schedule.indexOf("-");
                    params.put("schedule", lstFechaHorarios.get(fechaSeleccionada).getFecha() + " " + schedule.substring(0, posicionGuion));
                    params.put("idhorario", schedule.substring(posicionGuion + 1));
                    // payed is always "0" in this request.
                    params.put("payed", "0");
                    JoinnusReservarTicket(params);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
        builder.show();
    }

    /**
     * Sends the like toggle without the progress dialog; on a response with ok true and failed
     * false the local likeState is flipped and the heart redrawn, and errors only show a toast.
     */
    private void JoinnusLikeDislike(Map<String, String> params) {
        String url = "https://www.eventia.example/api/app-like-event";
        JoinnusRequest jsonObjReq = new JoinnusRequest(url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                boolean ok = response.getBoolean("ok");

                                if (ok) {
                                    boolean failed = response.getBoolean("failed");

                                    if (!failed) {
                                        String likeState = (objEvento.isNull("likeState") ? "vacio" : objEvento.getString("likeState"));

                                        objEvento.remove("likeState");
                                        // JSONObject.put with a null value removes the key, so a
                                        // liked event ends with no likeState and reads as not
                                        // liked on the next tap; any other state becomes "1".
                                        objEvento.put("likeState", (likeState.equals("1") ? null : "1"));
                                        imgFav.setImageResource((objEvento.isNull("likeState") || !objEvento.getString("likeState").equals("1") ? R.drawable.corazonunselected : R.drawable.corazonselected));
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(EventoDetalleActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                    }
                });

        // Caching is turned off so each toggle reaches the server.
        jsonObjReq.setShouldCache(false);
        JoinnusRequester.getInstance(EventoDetalleActivity.this).addToRequestQueue(jsonObjReq);
    }

    /**
     * Loads the dates and ticket types for the event and builds all selectors from them. The
     * request goes out only if the progress dialog is not already showing, and both outcomes
     * dismiss it.
     */
    private void JoinnusGetEventoDetalle(Map<String, String> params) {
        String url = "https://www.eventia.example/api/activity-detail";
        JoinnusRequest jsonObjReq = new JoinnusRequest(url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        try {
                            boolean ok = response.getBoolean("ok");

                            if (ok) {
                                // The received arrays replace any held ones; they are also what
                                // onSaveInstanceState keeps.
                                jsonTiposTicket = response.getJSONArray("tickets");
                                jsonFechas = response.getJSONArray("dates");

                                // The date list is built first because PrepararSelectorFechas
                                // reads it; the ticket types are prepared last, from their own
                                // array.
                                ConstruirFechaHorarios();
                                PrepararSelectorFechas();
                                PrepararSelectorTipoEntrada();
                            } else {
                                Toast.makeText(EventoDetalleActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            Log.e("EventoDetalle", ex.toString(), ex);
                            ex.printStackTrace();
                            Toast.makeText(EventoDetalleActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        Toast.makeText(EventoDetalleActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                    }
                });

        // The message is set again because the code and reservation requests change it on the same
        // shared dialog.
        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.setMessage(getResources().getString(R.string.cargando_info_evento));
                dialog.show();
                jsonObjReq.setShouldCache(false);
                JoinnusRequester.getInstance(EventoDetalleActivity.this).addToRequestQueue(jsonObjReq);
            }
        }
    }

    /**
     * Asks the server whether the typed code applies to this event and updates the discount
     * fraction, the stored code and the totals from the answer. Like the detail request, it is
     * queued only while the progress dialog is hidden.
     */
    private void JoinnusValidarCodDcto(Map<String, String> params) {
        String url = "https://www.eventia.example/api/app-valid-code";
        JoinnusRequest jsonObjReq = new JoinnusRequest(url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        if (response != null) {
                            try {
                                // A code counts as valid only when ok is true and msg is exactly
                                // "Valid Code"; any other reply goes to the rejection branch.
                                boolean ok = response.getBoolean("ok");

                                // Descuento valido
                                if (ok && response.getString("msg").equals("Valid Code")) {
                                    String simbolo = objEvento.getString("currency").toUpperCase();
                                    if (simbolo.equals("PEN")) {
                                        simbolo = "S/.";
                                    } else {
                                        simbolo = "$";
                                    }
                                    JSONObject codeDetail = response.getJSONObject("codeDetail");
                                    // Integer percentage to fraction: 20 becomes 0.20; with 2
                                    // tickets at precioBase 50 the labels then show 20.00 to
                                    // discount and 80.00 to pay.
                                    porcDscto = ((double) codeDetail.getInt("percentage")) / 100;
                                    // The stored code is the input text at the moment the response
                                    // arrives.
                                    CodDscto = txtCodDscto.getText().toString();
                                    lblADescontar.setText(simbolo + "" + String.format("%.2f", ((nroEntradas * precioBase) * porcDscto)));
                                    lblMontoFinalAPagar.setText(simbolo + "" + String.format("%.2f", ((nroEntradas * precioBase) * (1 - porcDscto))));
                                    Toast.makeText(EventoDetalleActivity.this, R.string.message_cod_dcto_correcto, Toast.LENGTH_SHORT).show();

                                    // A fraction of 1.0 or more makes the buy click take the free
                                    // path.
                                    if(porcDscto>=1.0){
                                        codDsctoGratis=true;
                                    }

                                } else {
                                    // A rejected code clears the fraction, the stored code and
                                    // the 100% flag, so the totals shown, the checkout bundle and
                                    // the buy button carry no discount.
                                    porcDscto = 0;
                                    CodDscto = "";
                                    codDsctoGratis = false;
                                    String simbolo = objEvento.getString("currency").toUpperCase().equals("PEN") ? "S/." : "$";
                                    lblADescontar.setText(simbolo + "" + String.format("%.2f", ((nroEntradas * precioBase) * porcDscto)));
                                    lblMontoFinalAPagar.setText(simbolo + "" + String.format("%.2f", ((nroEntradas * precioBase) * (1 - porcDscto))));
                                    Toast.makeText(EventoDetalleActivity.this, R.string.message_cod_incorrecto, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(EventoDetalleActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                        }

                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        Toast.makeText(EventoDetalleActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                    }


                });
        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.setMessage("Cargando");
                dialog.show();
                jsonObjReq.setShouldCache(false);
                JoinnusRequester.getInstance(EventoDetalleActivity.this).addToRequestQueue(jsonObjReq);
            }
        }

    }

    /**
     * Creates a free ticket reservation with a 20-second timeout and no retries; on success it
     * opens EntradaDetalleActivity for the new ticket group and finishes this screen.
     */
    private void JoinnusReservarTicket(Map<String, String> params) {
        String url = "https://www.eventia.example/api/create-ticket";
        // The message is set before the dialog is shown further down.
        dialog.setMessage("Reservando tickets");
        JoinnusRequest jsonObjReq = new JoinnusRequest(url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        if (response != null) {
                            try {
                                boolean ok = response.getBoolean("ok");
                                // Success needs ok true and failed false; the response's id
                                // together with the event id forms the grupoTicket JSON passed on.
                                if (ok && !response.getBoolean("failed")) {
                                    Intent miIntent = new Intent(EventoDetalleActivity.this, EntradaDetalleActivity.class);
                                    JSONObject jsnGrupoTicket = new JSONObject();
                                    jsnGrupoTicket.put("activityId", objEvento.getString("id"));
                                    jsnGrupoTicket.put("id", response.getString("id"));

                                    miIntent.putExtra("grupoTicket", jsnGrupoTicket.toString());
                                    miIntent.putExtra("tituloEvento", "Mis entradas");
                                    miIntent.putExtra("animacion", true);

                                    startActivity(miIntent);
                                    // finish removes this screen, so going back from the ticket
                                    // detail does not return to the join flow.
                                    finish();
                                } else {
                                    Toast.makeText(EventoDetalleActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        Toast.makeText(EventoDetalleActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                    }


                });

        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
                // DefaultRetryPolicy(timeOut, 0, 1f) gives a single attempt of up to 20000 ms.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(timeOut,
                        0,
                        1f));
                jsonObjReq.setShouldCache(false);
                JoinnusRequester.getInstance(EventoDetalleActivity.this).addToRequestQueue(jsonObjReq);
            }
        }

    }
}
