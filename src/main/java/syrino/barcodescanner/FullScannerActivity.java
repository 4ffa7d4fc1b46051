/*
 * Camera screen that reads one barcode and then ends itself with the result. onCreate inflates the
 * capture layout and arms a single decode with this activity as the callback. onResume and onPause
 * start and stop the camera view. barcodeResult puts the decoded text into the reply intent and
 * finishes.
 */
package syrino.barcodescanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Scans one barcode with the camera and hands its text back to MainActivity as "returnedData".
 * Back leaves RESULT_CANCELED.
 */
public class FullScannerActivity extends AppCompatActivity implements BarcodeCallback {

    private DecoratedBarcodeView mScannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxing_capture);
        mScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // decodeSingle reports only the first code read to barcodeResult; later frames are not
        // delivered unless decoding is armed again.
        mScannerView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resume is paired with pause in onPause, so the camera is held only while the activity is
        // in the foreground.
        mScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        Intent data = new Intent();
        data.putExtra("returnedData", result.getText());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Candidate points are not drawn or used here.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
