package com.lansalia.joinnus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part for the app. Launches SplashActivity with the launcher intent,
 * lets the main looper and the clock run as a device would, builds each activity the app starts,
 * prints each screen reached with its texts and saves a PNG of it under target/screens.
 * Not part of the test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File carpeta = new File("target/screens");
        // The result is ignored; an existing folder is fine.
        carpeta.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // setup() runs create, start, resume and visible, as the host would on launch.
        Activity actual = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The run ends at the first screen that starts nothing within its wait.
        for (int pantalla = 1; actual != null; pantalla++) {
            Activity siguiente = null;
            // Up to 10 s of device time (and of real time for the network) for the screen to settle
            // or to start the next one.
            for (int paso = 0; paso < 200 && siguiente == null; paso++) {
                // The looper clock and real time each move 50 ms, so timers fire and network
                // threads get time to answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                // Each call takes the intent off the queue, so every started activity is seen
                // once.
                Intent iniciado = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // Intents without a component are skipped, and the screen keeps waiting.
                if (iniciado != null && iniciado.getComponent() != null) {
                    Class<? extends Activity> clase = Class.forName(iniciado.getComponent().getClassName()).asSubclass(Activity.class);
                    siguiente = Robolectric.buildActivity(clase, iniciado).setup().get();
                }
            }
            // Shown after the wait, so the capture is the settled screen, not the one at launch.
            mostrar(pantalla, actual, carpeta);
            actual = siguiente;
        }
    }

    private static void mostrar(int pantalla, Activity activity, File carpeta) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder textos = new StringBuilder();
        juntarTextos(decor, textos);
        System.out.println("Pantalla " + pantalla + ": " + activity.getClass().getSimpleName() + textos);

        // Fixed 1080x1920 layout, so every capture has the same size whatever the configuration.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File archivo = new File(carpeta, pantalla + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  captura: " + archivo.getPath());
    }

    private static void juntarTextos(View view, StringBuilder textos) {
        // Invisible and gone views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An ended fade keeps its last frame; the picture is drawn outside the frame loop, so the
        // view is shown as that frame left it.
        if (view.getAnimation() != null && view.getAnimation().hasEnded()) {
            view.clearAnimation();
        }
        if (view instanceof TextView) {
            TextView texto = (TextView) view;
            // An empty field shows its hint instead.
            CharSequence valor = texto.getText().length() > 0 ? texto.getText() : texto.getHint();
            if (valor != null && valor.length() > 0) {
                textos.append("\n  | ").append(valor);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                juntarTextos(grupo.getChildAt(i), textos);
            }
        }
    }
}
