package com.lansalia.joinnus;

import static com.lansalia.joinnus.Dispositivo.app;
import static com.lansalia.joinnus.Dispositivo.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lansalia.joinnus.firebasenotification.JFirebaseInstanceIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Issue 10: a token refresh stores the device token and sends it once for a signed-in user. What
 * reached the server is read from its request log.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private final String token = FirebaseInstanceId.getInstance().getToken();

    /** Firebase starts the service with this action when the token changes. */
    private static void refrescar() {
        Robolectric.buildService(JFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    private static SharedPreferences prefToken() {
        return app().getSharedPreferences("prefTokenDevice", Context.MODE_PRIVATE);
    }

    /** The server's log lines of uploads of this device's token. */
    private List<String> subidas() throws Exception {
        return Files.readAllLines(Paths.get("target/stub-server/server.log"), StandardCharsets.UTF_8).stream()
                .filter(l -> l.contains("/api/v1/user/token-notification ") && l.contains("'token': '" + token + "'"))
                .collect(Collectors.toList());
    }

    /** Lets the device run for a second, time enough for a request that should not be made. */
    private static void unRato() {
        long fin = System.currentTimeMillis() + 1000;
        esperar(() -> System.currentTimeMillis() > fin);
    }

    @Test
    public void aSignedInUsersRefreshSendsTheTokenOnceAndMarksIt() throws Exception {
        Dispositivo.sesionAna();
        int antes = subidas().size();
        refrescar();
        assertEquals(token, prefToken().getString("Reg_Token", null));
        esperar(() -> "true".equals(prefToken().getString("Token_User1", null)) && subidas().size() > antes);
        String subida = subidas().get(antes);
        assertTrue(subida, subida.contains(" PUT ") && subida.contains("'user': '1'") && subida.contains("{\"ok\": true"));

        refrescar();
        unRato();
        assertEquals(antes + 1, subidas().size());
    }

    @Test
    public void withoutSessionNothingIsSentNorMarked() throws Exception {
        int antes = subidas().size();
        refrescar();
        assertEquals(token, prefToken().getString("Reg_Token", null));
        unRato();
        assertFalse(prefToken().contains("Token_User1"));
        assertEquals(antes, subidas().size());
    }
}
