/*
 * Stand-in for the channel's game SDK (a sign-in and billing service, not rebuilt here).
 * Sign-in answers success with an account whose uid and session it makes up; payment answers
 * unpaid (a failure code) unless a test's own call sets another answer; the exit prompt answers
 * that the player confirmed (10001).
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Random;
import java.util.UUID;

public class MiCommplatform {
    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_CANCEL = -12;
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAILURE = -18003;
    public static final int EXIT_CONFIRMED = 10001;

    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private int loginAnswer = LOGIN_SUCCESS;
    private int payAnswer = PAY_FAILURE;

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    /** For tests: the code the next sign-ins answer with. */
    public void setLoginAnswer(int code) {
        loginAnswer = code;
    }

    /** For tests: the code the next payments answer with. */
    public void setPayAnswer(int code) {
        payAnswer = code;
    }

    public void onUserAgreed(Activity activity) {
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        MiAccountInfo account = null;
        if (loginAnswer == LOGIN_SUCCESS) {
            account = new MiAccountInfo(String.valueOf(1000000 + new Random().nextInt(9000000)),
                    UUID.randomUUID().toString());
        }
        listener.finishLoginProcess(loginAnswer, account);
    }

    public void miUniPay(Activity activity, MiBuyInfo info, OnPayProcessListener listener) {
        listener.finishPayProcess(payAnswer);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(EXIT_CONFIRMED);
    }
}
