package com.google.mlkit.vision.demo;

import android.app.Activity;

import com.google.mlkit.vision.demo.barcodescanner.BarcodeScannerProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the device camera of ML Kit's sample. Its frames come from a grey-scale picture
 * file (binary PGM, "P5") that the system property partyquiz.camera.frame names: while started,
 * it reads that file about five times a second and hands each frame to its frame processor.
 * Facing and flash mode are kept as set; a picture has neither.
 */
public class CameraSource {

    public static final String FRAME_FILE = "partyquiz.camera.frame";

    private int facing;
    private boolean flashMode;
    private BarcodeScannerProcessor frameProcessor;
    private Thread frameThread;

    public CameraSource(Activity activity, GraphicOverlay overlay) {
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setFlashMode(boolean flashMode) {
        this.flashMode = flashMode;
    }

    public synchronized void setMachineLearningFrameProcessor(BarcodeScannerProcessor processor) {
        frameProcessor = processor;
    }

    public synchronized void start() throws IOException {
        String path = System.getProperty(FRAME_FILE);
        if (path == null || !new File(path).isFile()) {
            throw new IOException("no camera picture: set " + FRAME_FILE + " to a PGM file");
        }
        stop();
        final File picture = new File(path);
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        sendFrame(picture);
                        Thread.sleep(200);
                    } catch (IOException e) {
                        return;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        frameThread.start();
    }

    public synchronized void stop() {
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }
    }

    public void release() {
        stop();
        setMachineLearningFrameProcessor(null);
    }

    /**
     * Reads a binary PGM: "P5", width, height and the largest value, separated by white space,
     * then one byte a pixel.
     */
    private void sendFrame(File picture) throws IOException {
        byte[] data = Files.readAllBytes(picture.toPath());
        int[] header = new int[3];
        int pos = 2;
        for (int i = 0; i < 3; i++) {
            while (Character.isWhitespace(data[pos])) {
                pos++;
            }
            while (!Character.isWhitespace(data[pos])) {
                header[i] = header[i] * 10 + data[pos++] - '0';
            }
        }
        int width = header[0];
        int height = header[1];
        byte[] pixels = new byte[width * height];
        System.arraycopy(data, pos + 1, pixels, 0, pixels.length);
        BarcodeScannerProcessor processor;
        synchronized (this) {
            processor = frameProcessor;
        }
        if (processor != null) {
            processor.process(pixels, width, height);
        }
    }
}
