// Stand-in for Google Play services' PlusShare (not served for the JVM): builds the Google+ share intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Sharing through the Google+ app.
 */
public final class PlusShare {

    public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

    private PlusShare() {
    }

    /** Builds an ACTION_SEND intent for the Google+ app's package. */
    public static class Builder {

        private final Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage("com.google.android.apps.plus");

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(EXTRA_CONTENT_URL, uri.toString());
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
