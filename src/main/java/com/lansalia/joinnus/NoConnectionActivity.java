package com.lansalia.joinnus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.lansalia.joinnus.customview.MediumButton;
import com.lansalia.joinnus.utils.NetworkStatus;

/**
 * Shown when there is no network; retry goes back to the main screen once a network is up.
 */
public class NoConnectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        MediumButton btnReintentar = (MediumButton) findViewById(R.id.btnNoConnectionReintentar);
        btnReintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked again on each tap; nothing retries on its own.
                if (NetworkStatus.CheckNetworkStatus(NoConnectionActivity.this)) {
                    Intent intent = new Intent(NoConnectionActivity.this, MainActivity.class);
                    intent.putExtra("fragmentInicial", 1);
                    intent.putExtra("tipoAdelante", true);
                    // Reuses a MainActivity already in the task instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // Finished so that back from the main screen does not return here.
                    finish();
                } else {
                    Toast.makeText(NoConnectionActivity.this, R.string.falla_comunic, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
