/*
 * Runnable whose body is native; the constructor just stores the runner, string and listener for
 * it to read.
 */
package com.mobile.auth.gatewayauth.task;

import com.mobile.auth.gatewayauth.AuthListener;

class AuthTaskRunner$1 implements Runnable {

    final AuthTaskRunner this$0;

    final String value;

    final AuthListener l;

    static {
        // Runs at class initialization, so the native run is bound before any instance executes.
        System.loadLibrary("alicomphonenumberauthsdk-nolog-release_alijtca_plus");
    }

    AuthTaskRunner$1(AuthTaskRunner runner, String value, AuthListener listener) {
        this$0 = runner;
        this.value = value;
        l = listener;
    }

    // Implemented in the native library loaded above.
    @Override
    public native void run();
}
