/*
 * Decides where the app goes after launch, using a saved session flag. A logged-in user opened
 * from a notification that carries event extras goes straight to the main screen, with the event
 * packed as a JSON string. Any other logged-in user sees a fade-in while a remote version request
 * runs, and the reply either sends them to the main screen or opens an update dialog. Without a
 * session, the fade-in plays and then login opens. The `intent` field is set in onCreate before
 * the animation or request starts, because the later callbacks start it when they finish.
 */
package com.lansalia.joinnus;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansalia.joinnus.customview.MediumButton;
import com.lansalia.joinnus.request.JoinnusRequester;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private LinearLayout logo;
    private LinearLayout texto;
    /**
     * Event rebuilt from notification extras; it is only set on the notification branch.
     */
    private JSONObject event_Notif;
    /**
     * Destination screen, shared by the animation listener, the request callbacks and the dialog
     * buttons.
     */
    private Intent intent;

    private RelativeLayout layoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Called only for its side effect here; the returned instance is discarded.
        JoinnusRequester.getInstance(getApplicationContext());
        this.logo = (LinearLayout) findViewById(R.id.layoutSplashLogo);
        this.texto = (LinearLayout) findViewById(R.id.layoutSplashTexto);

        layoutView = (RelativeLayout) findViewById(R.id.layoutView);


        // The flag defaults to false, so a fresh install with no saved preferences goes to login.
        SharedPreferences preferencias = getSharedPreferences("prefSesionUsuario", MODE_PRIVATE);
        if (preferencias.getBoolean("sesionIniciada", false)) {

            // A notification launch is recognised only by a non-null "imageUrl" extra; the other
            // extras are read without checks.
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("imageUrl") != null) {
                Map<String, String> map = new HashMap<>();
                map.put("imageUrl", getIntent().getExtras().getString("imageUrl"));
                map.put("title", getIntent().getExtras().getString("title"));
                map.put("price", getIntent().getExtras().getString("price"));
                map.put("currency", getIntent().getExtras().getString("currency"));
                map.put("city", getIntent().getExtras().getString("city"));
                map.put("id", getIntent().getExtras().getString("id"));
                map.put("information", getIntent().getExtras().getString("information"));
                map.put("description", getIntent().getExtras().getString("description"));
                map.put("address", getIntent().getExtras().getString("address"));
                // The extras are read under lowercase keys ("addresslat", "addresslng") but stored
                // under camelCase keys for the main screen.
                map.put("addressLat", getIntent().getExtras().getString("addresslat"));
                map.put("addressLng", getIntent().getExtras().getString("addresslng"));

                map.put("flagEventRepeat", getIntent().getExtras().getString("flagEventRepeat"));
                map.put("likeState", getIntent().getExtras().getString("likeState"));
                map.put("dateEnd", getIntent().getExtras().getString("dateEnd"));
                map.put("dateStart", getIntent().getExtras().getString("dateStart"));
                // Always fixed to "0" for events coming from a notification.
                map.put("calendar", "0");
                event_Notif = new JSONObject(map);

                Bundle data = new Bundle();
                data.putString("formaJson", event_Notif.toString());

                // This local variable hides the field, so the field stays unset on this branch and
                // the screen switches at once, with no animation.
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtra("fragmentInicial", 1);
                intent.putExtra("tipoAdelante", true);
                intent.putExtras(data);
                intent.putExtra("push_notification",true);
                startActivity(intent);
                finish();
            }
            else{
                this.intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtra("fragmentInicial", 1);
                intent.putExtra("tipoAdelante", true);
                // With state false the fade does not navigate when it ends; the version request
                // below decides when to leave.
                AnimationSplash(intent, false);


                PackageManager manager = getApplication().getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(getApplication().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.getMessage();
                }
                // May still be null if the package lookup failed, in which case reading
                // versionName in the response handler throws, and the app goes on to the main
                // screen as it does when the version can't be read.
                final PackageInfo finalInfo = info;

                // A GET with no body; both listeners run later, after onCreate has returned.
                JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://api.ticketsapp.example/v1/version/android", null,
                        new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                String version = response.getString("version");
                                // True when the installed version is at least the remote one, so
                                // the user continues without a prompt.
                                if (stateVersion(version, finalInfo.versionName)) {
                                    startActivity(intent);
                                    finish();
                                } else {
                                    final Dialog dialog = new Dialog(SplashActivity.this);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_update_version);
                                    // The cast assumes the layout declares this button as
                                    // MediumButton; any other type throws ClassCastException,
                                    // and the outer catch goes on to the main screen.
                                    Button btnUpdateNow = (MediumButton) dialog.findViewById(R.id.btnUpdateNow);
                                    Button btnUpdateLater = (Button) dialog.findViewById(R.id.mPopupCerrar);

                                    // Tries the store app's details URI for this package first; if
                                    // no activity can handle it, the same page opens over HTTPS.
                                    // The splash is not finished, so returning from the store
                                    // shows the dialog again.
                                    btnUpdateNow.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            String appPackageName =  getPackageName();
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            } catch (Exception ex) {
                                                ex.getMessage();
                                            }
                                        }
                                    });

                                    // Skipping the update continues to the same destination as an
                                    // up-to-date install.
                                    btnUpdateLater.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(intent);
                                            finish();
                                        }
                                    });

                                    // Not cancelable, so the back key cannot dismiss it; the user
                                    // must press one of the two buttons.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    // Hides the splash content behind the dialog.
                                    layoutView.setVisibility(View.GONE);
                                }

                            } else {
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            startActivity(intent);
                            finish();
                        }catch (Exception ex){
                            ex.getMessage();
                            startActivity(intent);
                            finish();
                        }
                        Log.d("Response", response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", String.valueOf(error.getMessage()));
                        // On a network or server error, the splash stays up for 1.5 s, then moves
                        // to the main screen; finally runs even if the sleep is interrupted.
                        Thread timerThread = new Thread() {
                            public void run() {
                                try {
                                    sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        };
                        timerThread.start();
                    }
                }
                );
                // Queued here; no navigation happens until one of the listeners runs.
                JoinnusRequester.getInstance(this).addToRequestQueue(jsObjectRequest);
            }

        } else {
            // With no session there is no version check: state true makes the end of the text fade
            // open login.
            this.intent = new Intent(SplashActivity.this, LoginActivity.class);
            intent.putExtra("tipoAdelante", true);
            AnimationSplash(intent, true);
        }


    }

    /**
     * Chains two 1 s fades, logo first and then text, so the whole sequence takes about 2 s. Only
     * when state is true does the end of the text fade start i and close the splash.
     */
    public void AnimationSplash(final Intent i, final Boolean state) {

        final AlphaAnimation textoAnimation = new AlphaAnimation(0.0f, 1.0f);
        textoAnimation.setDuration(1000);
        textoAnimation.setStartOffset(0);
        // Keeps the text fully opaque after the fade instead of snapping back to its layout alpha.
        textoAnimation.setFillAfter(true);
        textoAnimation.setRepeatCount(0);
        textoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (state) {
                    startActivity(i);
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation logoAnimation = new AlphaAnimation(0.0f, 1.0f);
        logoAnimation.setDuration(1000);
        logoAnimation.setStartOffset(0);
        logoAnimation.setFillAfter(true);

        logoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Starting the text fade from the logo's end makes the two fades run one after the
                // other rather than together.
                texto.startAnimation(textoAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.logo.startAnimation(logoAnimation);

    }

    // Compares versions by their first three dot-separated parts, as one number in which each
    // part takes three digits
    public Boolean stateVersion(String version, String versionName) {
        // Stays false when either string is empty, which leads to the update dialog.
        Boolean state = false;
        if (!version.isEmpty() && !versionName.isEmpty()) {
            String[] version_number = version.split("[.]");
            String[] versionName_number = versionName.split("[.]");

            // Each part is weighted by its place: "1.2.10" gives 1002010 and "1.3.0" gives 1003000.
            // Non-numeric parts throw NumberFormatException.
            int v1 = Integer.parseInt(version_number[0]) * 1000000 + Integer.parseInt(version_number[1]) * 1000 + Integer.parseInt(version_number[2]);
            int v2 = Integer.parseInt(versionName_number[0]) * 1000000 + Integer.parseInt(versionName_number[1]) * 1000 + Integer.parseInt(versionName_number[2]);
            // Equal versions count as up to date: "2.0.1" against "2.0.1" gives 2000001 >=
            // 2000001, true.
            state = v2 >= v1;
        }
        return state;
    }
}
