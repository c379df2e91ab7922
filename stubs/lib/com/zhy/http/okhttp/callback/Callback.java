// Stand-in for okhttputils (com.zhy.http.okhttp), which is not served by the package registry.
// A request's result handler: the body is parsed on the network thread, the result or the error is
// delivered on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * This stub lacks onBefore, onAfter and inProgress of okhttputils.
 */
public abstract class Callback<T> {

    /** Turns a successful reply into the result; runs on the network thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
