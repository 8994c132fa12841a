// Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector
// (firebase-ml-vision): finds a QR code in the frame with zxing core; the task's list holds it, or is
// empty when the frame shows none.
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FirebaseVisionBarcodeDetector implements Closeable {
    private final FirebaseVisionBarcodeDetectorOptions options;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    /**
     * Decodes on the calling thread and returns an already completed task, unlike the library,
     * which detects in the background; only QR codes are looked for, so other formats set in the
     * options are never found.
     */
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        if (options == null || (options.getFormats() & FirebaseVisionBarcode.FORMAT_QR_CODE) != 0) {
            int w = image.getWidth();
            int h = image.getHeight();
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(), w, h, 0, 0, w, h, false);
            Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                barcodes.add(new FirebaseVisionBarcode(result.getText(), FirebaseVisionBarcode.FORMAT_QR_CODE));
            } catch (NotFoundException e) {
                // no QR code in this frame
            } catch (ReaderException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() throws IOException {
    }
}
