package com.selbevia.bazarkg.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The app's REST client. Paths are relative to the api_base_url setting. Every request carries the
 * chosen language; the token goes along as a bearer header on every call except the raw ones and
 * the login forms (postEncoded), which are made before there is a user.
 */
public class ApiRestClient {

    // Each request gets a context of its own over the client's shared one: the request keeps its
    // connection in its context, and in a shared one two requests at once could run on each
    // other's connection after it was released ("Connection has been shut down").
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };

    private static String getAbsoluteUrl(String relativeUrl) {
        return SharedData.getContext().getString(R.string.api_base_url) + relativeUrl;
    }

    private static Header[] headers(boolean withToken) {
        List<Header> headers = new ArrayList<>();
        if (SharedData.language != null) {
            headers.add(new BasicHeader("Accept-Language", SharedData.language));
        }
        if (withToken && SharedData.token != null) {
            headers.add(new BasicHeader("Authorization", "Bearer " + SharedData.token));
        }
        return headers.toArray(new Header[0]);
    }

    private static StringEntity jsonEntity(JSONObject body) {
        return new StringEntity(body.toString(), "UTF-8");
    }

    private static HttpEntity paramsEntity(RequestParams params, ResponseHandlerInterface responseHandler) {
        try {
            return params == null ? null : params.getEntity(responseHandler);
        } catch (IOException e) {
            responseHandler.sendFailureMessage(0, null, null, e);
            return null;
        }
    }

    public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.get(SharedData.getContext(), getAbsoluteUrl(url), headers(true), params, responseHandler);
    }

    /**
     * For the slow payment gateways: a client of its own, so the timeout doesn't change the others.
     */
    public static void get(String url, RequestParams params, int timeout, JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient slowClient = new AsyncHttpClient();
        slowClient.setTimeout(timeout);
        slowClient.get(SharedData.getContext(), getAbsoluteUrl(url), headers(true), params, responseHandler);
    }

    public static void getAuth(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.get(SharedData.getContext(), getAbsoluteUrl(url), headers(true), params, responseHandler);
    }

    public static void getRaw(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.get(SharedData.getContext(), getAbsoluteUrl(url), headers(false), params, responseHandler);
    }

    public static void post(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.post(SharedData.getContext(), getAbsoluteUrl(url), headers(true), params, null, responseHandler);
    }

    public static void postEncoded(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.post(SharedData.getContext(), getAbsoluteUrl(url), headers(false), params, null, responseHandler);
    }

    public static void postEncodedWithToken(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.post(SharedData.getContext(), getAbsoluteUrl(url), headers(true), params, null, responseHandler);
    }

    public static void postJsonBody(String url, JSONObject body, JsonHttpResponseHandler responseHandler) {
        client.post(SharedData.getContext(), getAbsoluteUrl(url), headers(true), jsonEntity(body), "application/json", responseHandler);
    }

    public static void postJsonBodyRaw(Context context, String url, JSONObject body, JsonHttpResponseHandler responseHandler) {
        client.post(context, getAbsoluteUrl(url), headers(false), jsonEntity(body), "application/json", responseHandler);
    }

    public static void patch(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.patch(SharedData.getContext(), getAbsoluteUrl(url), headers(true), paramsEntity(params, responseHandler), null, responseHandler);
    }

    public static void patchJsonBody(Context context, String url, JSONObject body, JsonHttpResponseHandler responseHandler) {
        client.patch(context, getAbsoluteUrl(url), headers(true), jsonEntity(body), "application/json", responseHandler);
    }

    /**
     * Params holding InputStreams go out as multipart/form-data.
     */
    public static void postPhotos(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.post(SharedData.getContext(), getAbsoluteUrl(url), headers(true), params, null, responseHandler);
    }

    public static void delete(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.delete(SharedData.getContext(), getAbsoluteUrl(url), headers(true), params, responseHandler);
    }

    public static void deleteSSO(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.delete(SharedData.getContext(), getAbsoluteUrl(url), headers(true), params, responseHandler);
    }

    /**
     * Marks a notification read. The answer carries the new unread count, which is stored and
     * handed to the badge listener, as SharedData.getBadge does.
     */
    public static void doReadByOwner(String url, SharedData app) {
        post(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        int badge = response.getJSONObject("data").getInt("badge");
                        if (Utilities.isValidBadge(String.valueOf(badge))) {
                            app.saveIntToPref("badgeCount", badge);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (app.onSelfBadgeListener != null) {
                                    app.onSelfBadgeListener.onSelfBadgeLoaded(badge);
                                }
                            });
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        });
    }

    /**
     * Tells the server that a seller's phone was shown or called from an ad.
     */
    public static void logCall(int adId) {
        post("/ads/" + adId + "/call", null, new JsonHttpResponseHandler());
    }

    /**
     * Tells the server that a company's contact (phone, site, social link) was used.
     */
    public static void logCompanyContact(int dealerId) {
        post("/dealer/" + dealerId + "/contact", null, new JsonHttpResponseHandler());
    }
}
