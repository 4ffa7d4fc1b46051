package syrino.barcodescanner;

/**
 * The same scanner as FullScannerActivity.
 */
public class SimpleScannerActivity extends FullScannerActivity {
}
