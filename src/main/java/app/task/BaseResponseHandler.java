/*
 * Turns JSON HTTP responses into three hooks for subclasses. On success or an ordinary failure,
 * onComplete runs first. After that, onResult receives the "result" object when "success" is 1,
 * and onError runs otherwise. A status of 0 instead cancels all pending requests of the shared
 * client and shows a no-connection alert carrying an ActivityFinisher, without calling onComplete
 * or onError. The final overrides fix this order so that subclasses only fill in the hooks.
 */
package app.task;

import android.content.Context;

import com.ixtevo.plus.App;
import com.ixtevo.plus.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class BaseResponseHandler extends JsonHttpResponseHandler {
    public BaseResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * Subclasses that receive successful responses override this; the base version throws
     * NullPointerException.
     */
    public void onResult(JSONObject response) {
        throw null;
    }

    public void onComplete() {
    }

    public void onError() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        onComplete();
        try {
            // getInt throws when "success" is missing or not numeric, and the catch then routes to
            // onError; it also catches anything thrown by onResult.
            int success = response.getInt("success");
            JSONObject result = response.optJSONObject("result");
            // A missing or non-object "result" becomes an empty object, so onResult never gets
            // null.
            if (result == null) {
                result = new JSONObject();
            }
            if (success == 1) {
                onResult(result);
            } else {
                onError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getLocalizedMessage();
            onError();
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onComplete();
        getRequestURI().getPath();
        for (Header header : headers) {
            header.toString();
        }
        throwable.toString();
        throwable.toString();
        onError();
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Status 0 means the server could not be reached at all
        if (statusCode == 0) {
            App.httpClient.cancelAllRequests(true);
            Context context = this.context;
            App.showTextAlert(context, context.getString(R.string.app_alert_title_noconnection),
                    this.context.getString(R.string.app_alert_msg_checkconnection),
                    new ActivityFinisher(context));
            return;
        }
        onComplete();
        getRequestURI().getPath();
        if (headers != null) {
            for (Header header : headers) {
                header.toString();
            }
        }
        throwable.toString();
        throwable.toString();
        onError();
    }

    public Context context;
}
