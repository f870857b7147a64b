/*
 * Keeps the application instance in a static field so code without a Context can get one through
 * getContext.
 */
package com.zenvevel.viva;

import android.app.Application;
import android.content.Context;

public class TheApp extends Application {
    private static TheApp instance;

    public TheApp() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
