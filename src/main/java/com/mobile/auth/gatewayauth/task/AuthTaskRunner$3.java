/*
 * Runnable with a native body; its constructor stores a runner, a UStruct and profile and vendor
 * strings for that code.
 */
package com.mobile.auth.gatewayauth.task;

import com.mobile.auth.gatewayauth.model.UStruct;

class AuthTaskRunner$3 implements Runnable {

    final AuthTaskRunner this$0;

    final UStruct s;

    final String paramProfile;

    final String paramVendor;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-nolog-release_alijtca_plus");
    }

    /**
     * Arguments are stored without null checks, so a null reaches the native code unchanged.
     */
    AuthTaskRunner$3(AuthTaskRunner runner, UStruct struct, String profile, String vendor) {
        this$0 = runner;
        s = struct;
        paramProfile = profile;
        paramVendor = vendor;
    }

    // Implemented in the native library loaded above.
    @Override
    public native void run();
}
