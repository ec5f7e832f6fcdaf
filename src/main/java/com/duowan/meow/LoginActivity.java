package com.duowan.meow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.duowan.meow.application.MeowApp;
import com.duowan.meow.bean.AccountInfo;
import com.duowan.meow.bean.Member;
import com.duowan.meow.bean.Value;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.net.request.SubmitRequest;
import com.duowan.meow.net.request.ValueRequest;
import com.duowan.meow.service.LocationService;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Logger;
import com.duowan.meow.utils.StrUtil;
import com.duowan.meow.utils.Utils;
import com.duowan.meow.utils.ViewHelper;
import com.duowan.meow.view.AdvProgressDlg;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.umeng.analytics.MobclickAgent;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.ExchangeOtpcodeAck;
import com.yy.android.udbopensdk.entity.LoginAck;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Signs a user in with account name and password, then registers the session with the app server.
 * login runs the SDK's staticLogin on a worker thread. On success it stores the account in the
 * local FinalDb and, on a second thread, exchanges the access token for a jump token, which
 * reportLogin sends to the app server. If the server's reply is below 1, a context menu asks for
 * sex and a reset request follows. Every successful path ends in loginOk. A progress dialog with a
 * 60-second timeout covers the sequence.
 */
public class LoginActivity extends BasicActivity implements OnResultListener {
    /**
     * Stored accounts loaded for prefilling the form; only the first entry is used.
     */
    private List<AccountInfo> accountInfoList;

    @ViewInject(id = R.id.EdtPassword)
    private EditText mPassword;
    @ViewInject(id = R.id.EdtAccount)
    private EditText mUserName;

    /**
     * Uid set by reportLogin and read by loginOk, so reportLogin must run before loginOk,
     * including on the sex-reset path.
     */
    private int yyuid;

    /**
     * Created anew on each login call and dismissed by the failure callbacks, by the timeout and
     * by reportLogin's onFinish.
     */
    private AdvProgressDlg mProgressDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initAccountList(null);
    }

    /**
     * A new intent carrying a "phone" extra refills the form with that number; without the extra,
     * the stored account is used again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String phone = intent.getStringExtra("phone");
        initAccountList(phone);
    }

    /**
     * Given a phone number, replaces every stored account with one whose uid and username are that
     * number, then clears the password field. Otherwise it prefills from the first stored account
     * and leaves the form untouched when none exist.
     */
    private void initAccountList(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            mUserName.setText(phone);
            FinalDb finalDb = DbManager.getInStance().getDb();
            finalDb.deleteAll(AccountInfo.class);
            AccountInfo account = new AccountInfo();
            account.setUid(phone);
            account.setUsername(phone);
            finalDb.save(account);
            mPassword.setText("");
            mPassword.requestFocus();
        } else {
            accountInfoList = DbManager.getInStance().getDb().findAll(AccountInfo.class);
            if (accountInfoList.size() > 0) {
                AccountInfo info = accountInfoList.get(0);
                if (info != null) {

                    mUserName.setText(info.getUsername());
                    // The login path below stores the password as null, so after a login this
                    // prefills only the username.
                    mPassword.setText(info.getPassword());
                    mPassword.requestFocus();
                }
            }
        }
    }

    public void loginClk(View v) {
        String username = mUserName.getText().toString();
        String password = mPassword.getText().toString();

        // If either field is empty, the tap does nothing and shows no message.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            login(username, password);
        }
    }

    private void login(final String uname, final String password) {
        // Without a network the attempt stops before any dialog is shown.
        if (!Utils.isNetworkOk(getApplicationContext())) {
            ViewHelper.toast(getApplicationContext(), "当前无可用网络");
            return;
        }

        mProgressDlg = new AdvProgressDlg(this);
        mProgressDlg.setMessage("正在登录...");
        // The cancel listener is empty, so cancelling only closes the dialog while the login
        // threads keep running.
        mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        // 60 * 1000 = 60,000 ms; if nothing dismisses the dialog within a minute, it closes and a
        // timeout toast appears.
        mProgressDlg.setTimeOut(60 * 1000, new AdvProgressDlg.OnTimeOutListener() {

            @Override
            public void onTimeOut(AdvProgressDlg dialog) {
                dialog.dismiss();
                ViewHelper.toast(getApplicationContext(), "登录超时!");
            }
        });
        mProgressDlg.show();

        // The SDK login call runs on a new worker thread rather than on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                OpenUdbSdk.INSTANCE.staticLogin(uname, password, new OnResultListener() {
                    @Override
                    public void onFail(String s) {
                        Logger.e("登录失败：" + s);
                        mProgressDlg.dismiss();
                    }

                    @Override
                    public void onResult(IUdbResult iUdbResult) {
                        // Only a LoginAck is handled; a null or other result leaves the dialog to
                        // the timeout.
                        if (iUdbResult != null && iUdbResult instanceof LoginAck) {
                            final LoginAck loginAck = (LoginAck) iUdbResult;
                            final long yyuid = loginAck.loginData.yyUid;
                            final String accessToken = loginAck.loginData.accessToken;
                            // resCode 0 is handled as success, 3 gets the
                            // wrong-account-or-password toast, and any other code gets a generic
                            // failure toast.
                            if (loginAck.resCode == 0) {
                                // The token exchange runs on its own thread while this callback
                                // goes on to save the account.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        final String[] jumpAppids = {
                                            "YOUR_APP_ID"
                                        };
                                        OpenUdbSdk.INSTANCE.ExchangeOtpcodeByAccessToken(yyuid,
                                                accessToken, jumpAppids, jumpAppids,
                                                new OnResultListener() {

                                                    @Override
                                                    public void onFail(String s) {
                                                        Logger.e("登录失败：" + s);
                                                        ViewHelper.toast(getApplicationContext(), "登录失败");
                                                        mProgressDlg.dismiss();
                                                    }

                                                    @Override
                                                    public void onResult(
                                                            IUdbResult iUdbResult) {
                                                        if (iUdbResult != null
                                                                && iUdbResult instanceof ExchangeOtpcodeAck) {
                                                            ExchangeOtpcodeAck eoa = (ExchangeOtpcodeAck) iUdbResult;
                                                            // Only the first jump token is used; if none comes
                                                            // back, reportLogin is not called and the dialog
                                                            // stays until the timeout.
                                                            if (eoa.jump_tokens != null
                                                                    && eoa.jump_tokens.size() > 0) {
                                                                String token = eoa.jump_tokens
                                                                        .get(0).token;
                                                                reportLogin((int) yyuid, token);
                                                            }
                                                        }
                                                    }

                                                });
                                    }
                                }).start();

                                // The stored account is keyed by the numeric uid written as a
                                // string.
                                String uid = "" + yyuid;
                                FinalDb finalDb = DbManager.getInStance().getDb();
                                AccountInfo account = finalDb.findById(uid, AccountInfo.class);

                                // A new uid wipes every stored account before saving, so the table
                                // then holds just this one; a known uid is updated in place. In
                                // both cases the password is kept as null.
                                if (account == null) {
                                    AccountInfo account1 = new AccountInfo();
                                    account1.setUid(uid);
                                    account1.setUsername(uname);
                                    account1.setPassword(null);
                                    finalDb.deleteAll(AccountInfo.class);
                                    finalDb.save(account1);
                                } else {
                                    account.setUsername(uname);
                                    account.setPassword(null);
                                    finalDb.update(account);
                                }
                            } else if (loginAck.resCode == 3) {
                                ViewHelper.toast(getApplicationContext(), "账号或密码错误");
                                mProgressDlg.dismiss();
                            } else {
                                ViewHelper.toast(getApplicationContext(), "登录失败");
                                mProgressDlg.dismiss();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the jump token to the server's auth endpoint with ver=3 and reads back an integer
     * Value. A value below 1 opens the sex menu on the username field, whose choice leads to
     * loginOk after a reset request; 1 or more calls loginOk directly.
     */
    private void reportLogin(int uid, String token) {
        yyuid = uid;
        String urlStr = "http://app-server.example/udb/auth.do";
        urlStr = StrUtil.setUrlParam(urlStr, "token", token);
        urlStr = StrUtil.setUrlParam(urlStr, "ver", "3");
        new ValueRequest(urlStr, new Listener<Value>() {

            @Override
            public void onSuccess(Value value) {
                if (value.getValue() < 1) {
                    registerForContextMenu(mUserName);
                    mUserName.showContextMenu();
                } else {
                    loginOk();
                }
            }

            @Override
            public void onError(NetroidError error) {
                super.onError(error);
                ViewHelper.toast(getApplicationContext(), error.getMessage());
            }

            // onFinish dismisses the dialog after either outcome.
            @Override
            public void onFinish() {
                super.onFinish();
                mProgressDlg.dismiss();
            }
        }).execute();
    }

    /**
     * Maps menu ids from onCreateContextMenu to the sex code sent to the server: id 2 (女) sends 1
     * and id 3 (男) sends 2. Any other id goes to the superclass without a request. A successful
     * request completes the login; an error only shows a toast.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int sex = 0;
        switch (item.getItemId()) {
        case 2:
            sex = 1;
            break;

        case 3:
            sex = 2;
            break;

        default:
            return super.onContextItemSelected(item);
        }
        String url = "http://app-server.example/user/reset.do";
        url = StrUtil.setUrlParam(url, "sex", "" + sex);
        new SubmitRequest(url, new Listener<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                loginOk();
            }

            @Override
            public void onError(NetroidError error) {
                super.onError(error);
                ViewHelper.toast(MeowApp.getInstance(), error.getMessage());
            }

        }).execute();

        // The request is asynchronous, so this returns before the server answers.
        return super.onContextItemSelected(item);
    }

    /**
     * Ids 2 and 3 must stay in step with the switch in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("请选择您的性别");
        menu.add(Menu.NONE, 2, 1, "女");
        menu.add(Menu.NONE, 3, 2, "男");
    }

    /**
     * Opens the forgot-password page in WebActivity; regClk opens the registration page the same
     * way.
     */
    public void lostClk(View v) {
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra("url", "https://security.example/p/pwd/fgt/m/index.do?appid=YOUR_APP_ID");
        it.putExtra("title", "忘记密码");
        startActivity(it);
    }

    public void regClk(View v) {
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra("url", "https://signup.example/reg/wap/reg4Wap.do?appid=YOUR_APP_ID&action=3&mode=wap");
        it.putExtra("title", "注册");
        startActivity(it);
    }

    public void backClk(View v) {
        finish();
    }

    /**
     * The activity's own OnResultListener methods are empty; the SDK calls above pass anonymous
     * listeners instead.
     */
    @Override
    public void onFail(String s) {

    }

    @Override
    public void onResult(IUdbResult iUdbResult) {

    }

    /**
     * Last step of every successful path: records the member id from yyuid, starts the call login,
     * logs the "loginok" analytics event, refreshes location and replaces this screen with
     * MainActivity.
     */
    private void loginOk() {
        Member member = new Member();
        member.setMemberId(yyuid);

        UserManager.get().setMember(member);
        Logger.d("获取sessionId成功");
        MeowApp.getInstance().loginCall();

        MobclickAgent.onEvent(getApplicationContext(), "loginok");

        LocationService.getInstance(getApplicationContext()).refresh();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
