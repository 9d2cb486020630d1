/*
 * Gives Logger and Toaster the application context once, when the app process starts.
 */
package ru.caldelia.sphinxnfcterminal;

import android.app.Application;

import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.Toaster;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.init(this);
        Toaster.init(this);
    }
}
