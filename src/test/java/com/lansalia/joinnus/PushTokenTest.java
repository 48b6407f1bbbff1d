/*
 * Starts JFirebaseInstanceIDService with the token-refresh action and checks two effects. The
 * current FirebaseInstanceId token is saved as Reg_Token in prefTokenDevice. With a signed-in
 * user, a PUT to the token-notification endpoint is also made and Token_User1 is set to "true".
 * Uploads are counted from the server's log file by matching this device's token, so each test
 * compares the count before and after rather than a total.
 */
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
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A token refresh stores the device token and sends it once for a signed-in user. What
 * reached the server is read from its request log.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * Read once per test instance. subidas matches log lines against this value.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    /** Firebase starts the service with this action when the token changes. */
    private static void refrescar() {
        // create() followed by startCommand delivers the intent the way the system starts the
        // service.
        Robolectric.buildService(JFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    private static SharedPreferences prefToken() {
        return app().getSharedPreferences("prefTokenDevice", Context.MODE_PRIVATE);
    }

    /** The server's log lines of uploads of this device's token. */
    private List<String> subidas() throws Exception {
        // The path is relative to the working directory. The space after the endpoint path keeps
        // longer paths from matching.
        return Files.readAllLines(Paths.get("target/stub-server/server.log"), StandardCharsets.UTF_8).stream()
                .filter(l -> l.contains("/api/v1/user/token-notification ") && l.contains("'token': '" + token + "'"))
                .collect(Collectors.toList());
    }

    @Test
    public void aSignedInUsersRefreshSendsTheTokenOnceAndMarksIt() throws Exception {
        Dispositivo.sesionAna();
        int antes = subidas().size();
        refrescar();
        assertEquals(token, prefToken().getString("Reg_Token", null));
        // Both parts must hold: the flag is written and a new upload line has appeared. The new
        // line is then at index antes, because earlier lines come first in the log.
        esperar(() -> "true".equals(prefToken().getString("Token_User1", null)) && subidas().size() > antes);
        String subida = subidas().get(antes);
        assertTrue(subida, subida.contains(" PUT ") && subida.contains("'user': '1'") && subida.contains("{\"ok\": true"));
        // The device line names this SDK's release (35 here).
        assertTrue(ShadowLog.getLogsForTag("device").get(0).msg.endsWith(" VANILLA_ICE_CREAM"));

        // A second refresh with the same token and the flag already set must not upload again, so
        // the count stays at antes + 1.
        refrescar();
        Dispositivo.unRato(1000);
        assertEquals(antes + 1, subidas().size());
    }

    @Test
    public void aNewTokenIsSentThoughAnOlderOneWas() throws Exception {
        Dispositivo.sesionAna();
        // The stored token differs from the current one and the flag is already true. The current
        // token must still be sent.
        prefToken().edit().putString("Reg_Token", "token-anterior").putString("Token_User1", "true").commit();
        int antes = subidas().size();
        refrescar();
        esperar(() -> subidas().size() > antes);
    }

    @Test
    public void withoutSessionNothingIsSentNorMarked() throws Exception {
        // No session is set up here. The service stores the token but sends nothing and sets no
        // flag.
        int antes = subidas().size();
        refrescar();
        assertEquals(token, prefToken().getString("Reg_Token", null));
        Dispositivo.unRato(1000);
        assertFalse(prefToken().contains("Token_User1"));
        assertEquals(antes, subidas().size());
    }
}
