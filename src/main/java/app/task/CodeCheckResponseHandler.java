/*
 * Fills a code activity from a server response. It stores the expected answer, shows the question,
 * and either shows a new-code hint or hides the hint view. A missing field or a failed request
 * leads to a server-error alert whose callback finishes the activity.
 */
package app.task;

import android.content.Context;
import android.view.View;

import com.ixtevo.plus.App;
import com.ixtevo.plus.CodeActivity;
import com.ixtevo.plus.R;

import org.json.JSONObject;

public final class CodeCheckResponseHandler extends BaseResponseHandler {
    public CodeCheckResponseHandler(CodeActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onError() {
        App.showResourceAlert(context, R.string.app_alert_title_servererror,
                R.string.app_alert_msg_invalidresponse, new CodeFinisher(this));
    }

    @Override
    public void onComplete() {
        activity.loadingIndicator.hide();
    }

    @Override
    public void onResult(JSONObject response) {
        try {
            String question = response.getString("question");
            String answer = response.getString("answer");
            // A missing "newcode" defaults to "0", which counts as no new code, so the hint view
            // is hidden.
            String newcode = response.optString("newcode", "0");
            boolean hasNewCode = !newcode.equals("0");
            activity.expectedCode = answer;
            if (hasNewCode) {
                activity.hintView.setText(R.string.code_newcode);
            } else {
                activity.hintView.setVisibility(View.GONE);
            }
            activity.questionView.setText(question);
            // The content is revealed only after both required fields have been read; if the
            // question or answer is missing, getString throws first and the catch raises the alert
            // instead.
            activity.loadingIndicator.setVisibility(View.GONE);
            activity.contentView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            onError();
        }
    }

    public final CodeActivity activity;
}
