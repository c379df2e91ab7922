// Stand-in for okhttputils (com.zhy.http.okhttp), which is not served by the package registry.
// The request builders the app calls (GET with query parameters, form or multipart POST, POST of a
// string body) over the served okhttp3: requests run asynchronously on the client given to
// initClient, and each callback runs on the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static OkHttpClient client;

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    /** What every builder has: the url and the request headers. */
    public abstract static class RequestBuilder<T extends RequestBuilder<T>> {
        protected String url;
        protected Map<String, String> headers;
        protected Map<String, String> params = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        public T url(String url) {
            this.url = url;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T headers(Map<String, String> headers) {
            this.headers = headers;
            return (T) this;
        }

        public RequestCall build() {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) builder.headers(Headers.of(headers));
            return new RequestCall(finish(builder));
        }

        protected abstract Request finish(Request.Builder builder);
    }

    public static class GetBuilder extends RequestBuilder<GetBuilder> {
        public GetBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        @Override
        protected Request finish(Request.Builder builder) {
            HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) query.addQueryParameter(e.getKey(), e.getValue());
            return builder.url(query.build()).get().build();
        }
    }

    /** A url-encoded form, or a multipart body when files are added (each part named by its key). */
    public static class PostFormBuilder extends RequestBuilder<PostFormBuilder> {
        private final Map<String, Map<String, File>> files = new LinkedHashMap<>();

        public PostFormBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /** Adds the files of the map as parts named key, each with its map key as the file name. */
        public PostFormBuilder files(String key, Map<String, File> files) {
            this.files.put(key, files);
            return this;
        }

        @Override
        protected Request finish(Request.Builder builder) {
            if (files.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : params.entrySet()) form.add(e.getKey(), e.getValue());
                return builder.post(form.build()).build();
            }
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : params.entrySet()) multipart.addFormDataPart(e.getKey(), e.getValue());
            for (Map.Entry<String, Map<String, File>> part : files.entrySet()) {
                for (Map.Entry<String, File> f : part.getValue().entrySet()) {
                    String type = URLConnection.guessContentTypeFromName(f.getKey());
                    MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                    multipart.addFormDataPart(part.getKey(), f.getKey(), RequestBody.create(mediaType, f.getValue()));
                }
            }
            return builder.post(multipart.build()).build();
        }
    }

    public static class PostStringBuilder extends RequestBuilder<PostStringBuilder> {
        private String content;
        private MediaType mediaType;

        public PostStringBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PostStringBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        @Override
        protected Request finish(Request.Builder builder) {
            // A null media type posts the body with no content type in this stub, while
            // okhttputils sends text/plain;charset=utf-8.
            return builder.post(RequestBody.create(mediaType, content)).build();
        }
    }

    /** A built request; execute sends it. */
    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        /** Sends the request; a failed call or a reply that is not 2xx goes to onError. */
        public <T> void execute(final Callback<T> callback) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // Every callback gets id 0, where okhttputils passes the id set on the builder; and
            // without initClient this throws, where okhttputils falls back to a default client.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + response.message());
                        T result = callback.parseNetworkResponse(response, 0);
                        mainHandler.post(() -> callback.onResponse(result, 0));
                    } catch (Exception e) {
                        mainHandler.post(() -> callback.onError(call, e, 0));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
