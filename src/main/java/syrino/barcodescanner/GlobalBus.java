/*
 * Gives every caller the same Otto event bus, created once when the class loads.
 */
package syrino.barcodescanner;

import com.squareup.otto.Bus;

public class GlobalBus {

    private static final Bus sBus = new Bus();

    public static Bus getBus() {
        return sBus;
    }
}
