/*
 * Keeps the running Application in a static field set in onCreate, so getIstance returns null
 * before that.
 */
package galtazo.com.egged;

import android.app.Application;

public class AppController extends Application {

    private static AppController sIstance;

    @Override
    public void onCreate() {
        super.onCreate();

        sIstance = this;
    }


    public static AppController getIstance() {
        return sIstance;
    }
}
