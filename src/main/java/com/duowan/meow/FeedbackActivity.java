package com.duowan.meow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.meow.net.request.SubmitRequest;
import com.duowan.meow.utils.StrUtil;
import com.duowan.meow.utils.ViewHelper;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Collects free-text feedback and submits it to the app server. sendClk puts the text into the
 * feedContent URL parameter of a SubmitRequest. On success it shows a thank-you toast and closes
 * the screen; on error it shows a failure toast and leaves the text in place so it can be sent
 * again.
 */
public class FeedbackActivity extends BasicActivity {
    @ViewInject(id = R.id.edit)
    private EditText editText;

    @ViewInject(id = R.id.title_text)
    private TextView mTitleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_main);
        mTitleText.setText("意见反馈");
        // ALWAYS_VISIBLE opens the soft keyboard as soon as the window gains focus, so typing can
        // start right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void sendClk(View v) {
        String text = editText.getText().toString();
        // Empty input sends nothing and shows no message.
        if (!TextUtils.isEmpty(text)) {
            String url = "http://app-server.example/feedback/add.do";
            url = StrUtil.setUrlParam(url, "feedContent", text);

            new SubmitRequest(url, new Listener<Boolean>() {

                @Override
                public void onSuccess(Boolean result) {
                    ViewHelper.toast(getApplicationContext(), "感谢您的反馈。");
                    finish();
                }

                @Override
                public void onError(NetroidError error) {
                    super.onError(error);
                    ViewHelper.toast(getApplicationContext(), "反馈失败");
                }
            }).execute();
        }
    }

    public void backClk(View v) {
        finish();
    }
}
