package com.duowan.meow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.guide.GuideUtils;
import com.duowan.meow.user.UserManager;

/**
 * Entry screen for users who are not logged in. It starts the first-run guide from the "guide"
 * asset folder and offers registration in a WebActivity and sign-in through LoginActivity.
 */
public class AccountActivity extends BasicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_main);
        new GuideUtils().startGuide(this, "guide");
    }

    public void registerClk(View v) {
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra("url", "https://signup.example/reg/wap/reg4Wap.do?appid=YOUR_APP_ID&action=3&mode=wap");
        it.putExtra("title", "注册");
        startActivity(it);
    }

    public void loginClk(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Runs each time this screen comes back to the front, so a user who is already logged in is
     * sent to MainActivity and this screen is closed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (UserManager.get().isLogin()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
