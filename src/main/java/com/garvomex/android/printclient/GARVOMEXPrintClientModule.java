/*
 * A React Native bridge module with two promise-based calls, link and unlink, that manage the
 * print client's stored identity. link saves the base URL first, because claimToken reads it back
 * from BaseUrlStore to build the claim address. claimToken then posts the app info with the
 * caller's bearer token and reads a token and org id from the reply. link stores that pair as a
 * UserJWT in GARVOMEXPrintServiceStore. unlink deletes that JWT and clears every stored target.
 */
package com.garvomex.android.printclient;

import android.os.Build;
import android.util.JsonWriter;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.garvomex.android.printerprovider.store.BaseUrlStore;
import com.garvomex.android.printerprovider.store.GARVOMEXPrintServiceStore;
import com.garvomex.android.printerprovider.store.UserJWT;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

public class GARVOMEXPrintClientModule extends ReactContextBaseJavaModule {
    private static final String TAG = "GARVOMEX_RN_PRINTCLIENT";
    private static final String ORG_ID_KEY = "orgId";
    private static final String TOKEN_KEY = "token";

    public GARVOMEXPrintClientModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name, so changing it breaks every JS caller.
        return "GARVOMEXPrintClient";
    }

    @ReactMethod
    public void link(String authToken, String baseUrl, String appInfo, Promise promise) {
        try {
            Log.d(TAG, "setting base url to " + baseUrl);
            // The URL is saved before the claim, so a link that fails later still leaves the new
            // base URL in the store.
            new BaseUrlStore().set(getReactApplicationContext(), baseUrl);

            Identity identityResponse = claimToken(authToken, appInfo);

            Log.d(TAG, "Linking user for org " + identityResponse.getOrgId());
            GARVOMEXPrintServiceStore dbStore = GARVOMEXPrintServiceStore.Companion.getInstance(getReactApplicationContext());
            // The token and org id come straight from the claim reply; claimToken has already
            // failed if either key is missing.
            dbStore.userJWTDao().setUserJWT(new UserJWT(identityResponse.getToken(), identityResponse.getOrgId()));

            Log.i(TAG, "print client successfully linked");
            promise.resolve("successfully linked");
        } catch (HttpException e) {
            // The status code is sent to JS as userInfo, e.g. a 401 reply rejects with code
            // "http_error" and {statusCode: 401}, so callers can tell auth failures from network
            // ones.
            int statusCode = e.getStatusCode();
            Log.e(TAG, "failed to claim identity with authToken, status code: " + statusCode);
            WritableMap statusCodeMap = Arguments.createMap();
            statusCodeMap.putInt("statusCode", statusCode);
            promise.reject("http_error", e.getMessage(), statusCodeMap);
        } catch (IOException e) {
            Log.e(TAG, "exception occurred while trying to link the print client: " + e.getMessage());
            // This covers network failures and also reply-parsing failures, which claimToken turns
            // into IOException.
            promise.reject("io_exception", e.getMessage());
        }
    }

    @ReactMethod
    public void unlink(Promise promise) {
        try {
            GARVOMEXPrintServiceStore dbStore = GARVOMEXPrintServiceStore.Companion.getInstance(getReactApplicationContext());

            // The JWT is deleted before the targets are cleared; if the delete throws, the targets
            // stay and the promise is rejected.
            dbStore.userJWTDao().deleteUserJWT();
            dbStore.targetDao().clearAllTargets();

            Log.i(TAG, "print client successfully unlinked");
            promise.resolve("successfully unlinked");
        } catch (Exception e) {
            Log.e(TAG, "failed tp unlink print client: " + e.getMessage());
            // The rejection carries only a fixed message; the cause is only written to the log.
            promise.reject("failed to unlink print client");
        }
    }

    /**
     * Runs synchronously on the calling thread with a new OkHttpClient per call, and returns only
     * after the reply has been read.
     */
    private Identity claimToken(String authToken, String appInfo) throws IOException {
        OkHttpClient client = new OkHttpClient();

        // The body is streamed when OkHttp sends it, as the JSON object {"appInfo": ...} in UTF-8
        // with two-space indentation.
        RequestBody requestBody = new RequestBody() {
            @Nullable
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/json");
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(bufferedSink.outputStream(), "UTF-8"));
                jsonWriter.setIndent("  ");

                jsonWriter.beginObject();
                jsonWriter.name("appInfo").value(appInfo);
                jsonWriter.endObject();
                // Flushing pushes the writer's buffered characters into the sink; without it the
                // request body could go out empty.
                jsonWriter.flush();
            }
        };

        String baseUrl = new BaseUrlStore().get(getReactApplicationContext());
        Log.d(TAG, "claiming token with base url " + baseUrl);
        // The path is joined by plain concatenation, so a stored base URL that ends in "/" yields
        // "//print-client/...".
        String linkUrl = baseUrl + "/print-client/secure/printclient-gateway/claim-printclient-token/v2";
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("User-Agent", "PrintClient-MobileApp/1.17.2-pocket (android; " + Build.VERSION.RELEASE + ")")
                .url(linkUrl)
                .post(requestBody).build();

        Response response = client.newCall(request).execute();
        // Any non-2xx reply closes the response and throws HttpException with its code, which link
        // reports as "http_error".
        if (!response.isSuccessful()) {
            Log.e(TAG, "linking request failed with code: " + response.code());
            response.close();
            throw new HttpException("Linking request failed", response.code());
        }

        Identity identity = new Identity();
        try {
            // Malformed JSON or a missing "token" or "orgId" key throws here and is rethrown as
            // IOException, so link reports "io_exception".
            String body = response.body().string();
            JSONObject jsonObject = new JSONObject(body);

            String token = jsonObject.getString(TOKEN_KEY);
            String orgId = jsonObject.getString(ORG_ID_KEY);

            identity.setToken(token);
            identity.setOrgId(orgId);
        } catch (Exception e) {
            Log.e(TAG, "failed to claim print identity", e);
            throw new IOException("failed to claim print identity", e);
        }

        return identity;
    }
}
