/*
 * Callback pair reporting whether a login attempt succeeded or failed.
 */
package com.duowan.meow.user;

public interface YYLoginListener {


    public void onLoginSuccess();

    public void onLoginFaild();
}
