/*
 * Native-backed Runnable holding only its AuthTaskRunner and a String, both set once in the
 * constructor.
 */
package com.mobile.auth.gatewayauth.task;

class AuthTaskRunner$2 implements Runnable {

    final AuthTaskRunner this$0;

    final String value;

    static {
        // Loading the same library again is ignored by the JVM.
        System.loadLibrary("alicomphonenumberauthsdk-nolog-release_alijtca_plus");
    }

    AuthTaskRunner$2(AuthTaskRunner runner, String value) {
        this$0 = runner;
        this.value = value;
    }

    // Implemented in the native library loaded above.
    @Override
    public native void run();
}
