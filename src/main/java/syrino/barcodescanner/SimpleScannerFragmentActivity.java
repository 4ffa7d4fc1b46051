package syrino.barcodescanner;

/**
 * The same scanner as FullScannerActivity.
 */
public class SimpleScannerFragmentActivity extends FullScannerActivity {
}
