/*
 * Stand-in for the Facebook SDK's Graph API request: a GET of the path, with the parameters and
 * the access token, at the Graph API server that FacebookSdk names. The reply is handed back on
 * the main thread.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Starts a fresh thread and returns nothing, unlike the Facebook SDK, which runs the request
     * as a task on its executor and returns that task.
     */
    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    private GraphResponse execute() {
        try {
            String path = (graphPath == null) ? "" : graphPath.replaceFirst("^/", "");
            Uri.Builder uri = Uri.parse(FacebookSdk.getGraphUrl() + "/" + path).buildUpon();
            for (String key : parameters.keySet()) {
                // Only String values get through, since Bundle.getString gives null for any other
                // type, while the Facebook SDK turns numbers, booleans and dates into text.
                uri.appendQueryParameter(key, parameters.getString(key));
            }
            if (accessToken != null) {
                uri.appendQueryParameter("access_token", accessToken.getToken());
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            int status = conn.getResponseCode();
            InputStream is = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (is != null && (n = is.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            conn.disconnect();
            Object json = new JSONTokener(body.toString("UTF-8")).nextValue();
            if (json instanceof JSONObject && ((JSONObject) json).has("error")) {
                return new GraphResponse(null, null, new FacebookRequestError(((JSONObject) json).getJSONObject("error")));
            }
            if (status >= 400) {
                return failure("HTTP " + status);
            }
            return new GraphResponse(json instanceof JSONObject ? (JSONObject) json : null,
                    json instanceof JSONArray ? (JSONArray) json : null, null);
        } catch (Exception e) {
            return failure(String.valueOf(e.getMessage()));
        }
    }

    private static GraphResponse failure(String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("message", message);
        } catch (JSONException e) {
            // a string value always fits
        }
        return new GraphResponse(null, null, new FacebookRequestError(error));
    }
}
