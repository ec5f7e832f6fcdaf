/*
 * Callbacks UserManager uses to announce a newly set member and a finished logout.
 */
package com.duowan.meow.user;

import com.duowan.meow.bean.Member;

public interface UserStateChangeListener {
    public void onUserStateChange(Member member);


    public void onUserLogout();
}
