/*
 * Volley request that posts a fixed parameter map as a form body and turns the raw reply into a
 * JSONObject. The parsing runs in parseNetworkResponse before delivery, and only a successful
 * parse reaches the success listener. Any decoding or JSON failure goes to the error listener
 * given to the constructor instead.
 */
package com.lansalia.joinnus.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * POST request that sends its parameters as a form and reads the answer as a JSON object.
 */
public class JoinnusRequest extends Request<JSONObject> {
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public JoinnusRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley reads this map to build the form body, so a null map sends an empty body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header and falls back to UTF-8 when
            // none is given; the cache entry is built from the reply headers.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures become a ParseError, so callers see a malformed reply through the same
            // error listener as a network failure.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Only parsed objects get here, so the listener never sees a JSONException from this
        // request.
        listener.onResponse(response);
    }
}
