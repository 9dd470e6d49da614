package com.google.mlkit.vision.demo.barcodescanner;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's sample barcode processor, whose native scanner cannot run here. It decodes
 * the QR codes of each grey-scale frame with ZXing and hands each to its listeners on the main
 * thread as an ML Kit Barcode whose raw value is the decoded text.
 */
public class BarcodeScannerProcessor {

    private final List<BarcodeListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BarcodeScannerProcessor(Context context) {
    }

    public void addListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void process(byte[] pixels, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false);
        Result[] results;
        try {
            results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return;
        }
        for (Result result : results) {
            final Barcode barcode = new Barcode(new QrSource(result.getText()));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BarcodeListener listener : listeners) {
                        listener.callback(barcode);
                    }
                }
            });
        }
    }

    /**
     * What ML Kit knows of a decoded QR code: its format, its text and its bytes.
     */
    private static class QrSource implements BarcodeSource {
        private final String text;

        QrSource(String text) {
            this.text = text;
        }

        public int getFormat() { return Barcode.FORMAT_QR_CODE; }
        public int getValueType() { return Barcode.TYPE_TEXT; }
        public Rect getBoundingBox() { return null; }
        public Barcode.CalendarEvent getCalendarEvent() { return null; }
        public Barcode.ContactInfo getContactInfo() { return null; }
        public Barcode.DriverLicense getDriverLicense() { return null; }
        public Barcode.Email getEmail() { return null; }
        public Barcode.GeoPoint getGeoPoint() { return null; }
        public Barcode.Phone getPhone() { return null; }
        public Barcode.Sms getSms() { return null; }
        public Barcode.UrlBookmark getUrl() { return null; }
        public Barcode.WiFi getWifi() { return null; }
        public String getDisplayValue() { return text; }
        public String getRawValue() { return text; }
        public byte[] getRawBytes() { return text.getBytes(StandardCharsets.UTF_8); }
        public Point[] getCornerPoints() { return null; }
    }
}
