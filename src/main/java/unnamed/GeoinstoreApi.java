/*
 * Posts signed form requests to the API and hands the results to a callback. init stores the base
 * URL and key pair in statics that toRequestParams and send read, so it must run before any
 * request. send runs the call on OkHttp's threads and posts every outcome back to the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signed calls to the Geoinstore API. The JSON goes in "request", its HMAC-SHA256 with the private
 * key in "signature" and the public key in "public_token"; it is posted to the method's URL and the
 * answer reaches the callback on the main thread.
 */
public class GeoinstoreApi
{
    private static String apiUrl;
    private static String privateKey;
    private static String publicKey;

    /**
     * One client is shared by all calls, so connections and threads are reused.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static void init(String url, String privateKey, String publicKey)
    {
        GeoinstoreApi.apiUrl = url;
        GeoinstoreApi.privateKey = privateKey;
        GeoinstoreApi.publicKey = publicKey;
    }

    public static String getMethodUrl(String method)
    {
        // Plain concatenation, so the base URL must carry any separator the method names lack.
        return apiUrl + method;
    }

    public static RequestBody toRequestParams(JSONObject payload)
    {
        // The signature is taken over this exact string, the same text sent as "request", so the
        // server can check it against those bytes.
        String request = payload.toString();
        return new FormBody.Builder()
                .add("request", request)
                .add("signature", AppUtils.hmacSha256(privateKey, request))
                .add("public_token", publicKey)
                .build();
    }

    /**
     * onSuccess gets the answer and the method name; a failed call or an answer that is not JSON
     * goes to onFailure.
     */
    public static void send(final String method, RequestBody params, final GeoinstoreCallback callback)
    {
        // OkHttp calls back on its own threads; this handler moves each callback onto the main
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(getMethodUrl(method)).post(params).build();
        Log.d("GeoinstoreApi", "Sending " + method);
        httpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, final IOException e)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A network failure has no body, so the text argument is null.
                        callback.onFailure(e, null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // Read on the worker thread, before posting; string() consumes the whole body.
                final String text = response.body().string();
                JSONObject json = null;
                Throwable error = null;
                try
                {
                    // A non-2xx status becomes an IOException like "HTTP 500", and the body text
                    // still reaches onFailure.
                    if (response.isSuccessful())
                        json = new JSONObject(text);
                    else
                        error = new IOException("HTTP " + response.code());
                }
                catch (JSONException e)
                {
                    error = e;
                }
                final JSONObject result = json;
                final Throwable failure = error;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (failure != null)
                        {
                            callback.onFailure(failure, text);
                            return;
                        }
                        try
                        {
                            // A JSONException thrown by onSuccess is only printed; it does not
                            // reach onFailure.
                            callback.onSuccess(result, method);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
