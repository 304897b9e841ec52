/*
 * A Callable whose call method throws a NullPointerException instead of returning any value.
 */
package com.misaren.fbrowser.data.db.dao;

import java.util.concurrent.Callable;

public class NullCallable implements Callable {
    // Always fails when invoked.
    @Override
    public Object call() throws Exception {
        throw  new NullPointerException();
    }
}
