/*
 * Base for the app's Netroid requests; each subclass supplies only convert, which turns a decoded
 * Respond into its result type. A request is built, optionally configured, then queued with
 * execute. UserManager may adjust it in prepare and sees the raw HTTP response in handleResponse.
 * parseNetworkResponse then checks the status, decodes the body into Respond and calls convert.
 * The static helpers recover a server message from a failed request's body so it can be shown.
 */
package com.duowan.meow.net.request;

import com.duowan.meow.application.MeowApp;
import com.duowan.meow.bean.Respond;
import com.duowan.meow.net.GObjectMapper;
import com.duowan.meow.net.Netroid;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Logger;
import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.Response;
import com.duowan.mobile.netroid.ServerError;

import java.io.IOException;

import org.apache.http.HttpResponse;

public abstract class BasicRequest<T> extends Request<T> {

    public BasicRequest(String url, Listener<T> listener) {
        super(url, listener);
        Logger.i(url);
    }

    public BasicRequest(String url, Listener<T> listener, int method) {
        super(method, url, listener);
        Logger.i(url);
    }

    @Override
    public void prepare() {
        // Lets UserManager adjust this request through updateReqest.
        UserManager.get().updateReqest(this);
    }

    @Override
    public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException, ServerError {
        // UserManager reads the raw response before super consumes its body.
        UserManager.get().parseResponse(response);
        return super.handleResponse(response, delivery);
    }

    /**
     * Same as setForceUpdate but returns this, so it can be chained before execute.
     */
    public BasicRequest<T> setForceUpdate2(boolean forceUpdate) {
        super.setForceUpdate(forceUpdate);
        return this;
    }

    /**
     * Called only for a 200 response whose Respond passes Respond.isCorrect; returning null turns
     * the result into an error.
     */
    protected abstract T convert(Respond respond);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> ret = null;
        // Status 209 means the session is not valid: a logged-in user is logged out, and the
        // listener gets a login error instead of data.
        if (response.statusCode == 209) {
            if (UserManager.get().isLogin())
                MeowApp.getInstance().logout();
            ret = Response.<T> error(new NetroidError("未登录或登录信息过期!"));
        } else if (response.statusCode != 200) {
            ret = Response.<T> error(new NetroidError("数据错误，请稍后再试!"));
        } else {
            try {
                // The body is decoded with the charset Netroid took from the response; a bad
                // charset or malformed JSON falls to the catch below.
                String body = new String(response.data, response.charset);
                Logger.d(body);
                Respond respond = GObjectMapper.get().readValue(body, Respond.class);
                if (Respond.isCorrect(respond)) {
                    T data = convert(respond);
                    if (data == null)
                        ret = Response.<T> error(new NetroidError("cannot convert respond data."));
                    else
                        ret = Response.<T> success(data, response);
                } else {
                    // When Respond reports a failure, the server's own message is passed on.
                    ret = Response.error(new NetroidError(respond.getMessage()));
                }
            } catch (Exception e) {
                Logger.e(e);
                ret = Response.<T> error(new NetroidError(e));
            }
        }
        return ret;
    }

    /**
     * Parses the body of a failed request into a Respond. Returns null when there was no response
     * or when the body does not parse.
     */
    public static Respond toRespond(NetroidError error) {
        if (error.networkResponse == null)
            return null;
        Respond respond = null;
        try {
            String body = new String(error.networkResponse.data, error.networkResponse.charset);
            respond = GObjectMapper.get().readValue(body, Respond.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respond;
    }

    /**
     * Gives the server's message when the error body parses, otherwise the error's own message.
     */
    public static String toMessage(NetroidError error) {
        String message = null;
        if (error.networkResponse != null) {
            Respond res = toRespond(error);
            message = res != null ? res.getMessage() : error.getMessage();
        } else {
            message = error.getMessage();
        }
        return message;
    }

    public void execute() {
        // Queues the request on the shared Netroid instance.
        Netroid.get().add(this);
    }

}
