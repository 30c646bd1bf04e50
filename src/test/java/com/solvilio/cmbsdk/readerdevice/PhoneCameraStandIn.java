/*
 * Stands for the phone camera device under Robolectric: Robolectric's camera shadow, which also
 * keeps the camera the SDK opened so that NV21 preview frames holding a barcode ZXing draws can be
 * handed to the SDK's preview callback, and the display's part of giving a TextureView its surface,
 * which Robolectric never does.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(Camera.class)
public class PhoneCameraStandIn extends ShadowCamera {
    private static Camera opened;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    /** A back camera mounted at 90 degrees, as on most phones. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Gives every TextureView under the view that waits for one a surface. */
    public static void showSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            if (textureView.getSurfaceTexture() == null && textureView.getSurfaceTextureListener() != null) {
                SurfaceTexture surface = new SurfaceTexture(0);
                textureView.setSurfaceTexture(surface);
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, textureView.getWidth(), textureView.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Sends one preview frame holding the barcode (none when text is null) while previewing. */
    public static void deliverFrame(BarcodeFormat format, String text) throws WriterException {
        ShadowCamera camera = opened == null ? null : Shadow.extract(opened);
        if (camera == null || camera.isReleased() || !camera.isPreviewing()) {
            return;
        }
        Camera.Size size = opened.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, size.width / 2, size.height / 2);
            int left = (size.width - matrix.getWidth()) / 2;
            int top = (size.height - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        nv21[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        camera.invokePreviewCallback(nv21);
    }

    /** A PNG of a Code 128 holding the text, or a blank one when text is null: an image file to load. */
    public static byte[] png(String text) throws WriterException {
        BitMatrix matrix = text == null ? new BitMatrix(400, 150)
                : new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 400, 150);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
