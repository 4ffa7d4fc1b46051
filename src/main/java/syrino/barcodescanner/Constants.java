/*
 * Holds the log tag that the service's logging calls share.
 */
package syrino.barcodescanner;

public class Constants {
    /**
     * Log TAG
     */
    public static final String TAG = "RssApp";

}
