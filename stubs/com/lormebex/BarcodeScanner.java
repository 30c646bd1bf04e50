/*
 * Stand-in for the outside barcode-decoder library (com.lormebex.BarcodeScanner), which can't be had.
 * Only the members the SDK and toolkit call are here. ZXing decodes the grey frames; symbologies
 * ZXing lacks are kept as configuration only. The licence registration always refuses.
 *
 * Result buffer of MWBscanGrayscaleImage (this stand-in's own format, big-endian, read by MWResults):
 * int count, then per result: int type, boolean isGS1, int imageWidth, int imageHeight,
 * float moduleSizeX, moduleSizeY, modulesCountX, 8 floats p1..p4 (x, y), UTF typeName,
 * UTF textEncoding, int bytesLength, bytesLength bytes.
 */
package com.lormebex;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BarcodeScanner {

    // ZXing format, type id in the SDK's numbering (CameraConnector.symbologyName, MWUtils),
    // code mask, subcode mask (0 = the code has none), type name
    private static final Object[][] FORMATS = {
            {BarcodeFormat.QR_CODE, 13, 0x1, 0x1, "QR"},
            {BarcodeFormat.DATA_MATRIX, 1, 0x2, 0, "Data Matrix"},
            {BarcodeFormat.RSS_14, 3, 0x4, 0x1, "Databar 14"},
            {BarcodeFormat.RSS_EXPANDED, 5, 0x4, 0x8, "Databar Expanded"},
            {BarcodeFormat.CODE_39, 2, 0x8, 0, "Code 39"},
            {BarcodeFormat.EAN_13, 7, 0x10, 0x1, "EAN 13"},
            {BarcodeFormat.EAN_8, 8, 0x10, 0x2, "EAN 8"},
            {BarcodeFormat.UPC_A, 9, 0x10, 0x4, "UPC-A"},
            {BarcodeFormat.UPC_E, 10, 0x10, 0x8, "UPC-E"},
            {BarcodeFormat.CODE_128, 11, 0x20, 0, "Code 128"},
            {BarcodeFormat.PDF_417, 12, 0x40, 0x1, "PDF417"},
            {BarcodeFormat.AZTEC, 14, 0x80, 0, "Aztec"},
            {BarcodeFormat.ITF, 15, 0x100, 0x5, "Interleaved 2 of 5"},
            {BarcodeFormat.CODE_93, 17, 0x200, 0, "Code 93"},
            {BarcodeFormat.CODABAR, 18, 0x400, 0, "Codabar"},
            {BarcodeFormat.MAXICODE, 29, 0x4000, 0, "MaxiCode"},
    };
    private static final List<String> GS1_IDS = Arrays.asList("]C1", "]e0", "]d2", "]Q3", "]J1");

    private static int resultType = 2;
    private static int activeCodes = 0x1FFFF;
    private static int level = 2;
    private static int direction = 3;
    private static int duplicatesTimeout = 0;
    private static RectF targetRect = new RectF();
    private static final Map<Integer, Integer> subcodes = new HashMap<>();
    private static final Map<Integer, Integer> flags = new HashMap<>();
    private static final Map<Integer, Integer> minLengths = new HashMap<>();
    private static final Map<Long, Integer> params = new HashMap<>();
    private static final Map<Integer, float[]> scanningRects = new HashMap<>();
    private static final Map<String, Long> duplicates = new HashMap<>();

    /**
     * Decodes the grey frame (width x height luminance bytes, e.g. the Y plane of NV21) within the
     * union of the enabled codes' scanning rects. Returns null when nothing new is found.
     */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        if (gray == null || width <= 0 || height <= 0 || gray.length < width * height) {
            return null;
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        List<Object[]> enabled = new ArrayList<>();
        float l = 100, t = 100, r = 0, b = 0;
        boolean multi, tryHarder, rotate;
        synchronized (BarcodeScanner.class) {
            for (Object[] f : FORMATS) {
                int code = (Integer) f[2], sub = (Integer) f[3];
                if ((activeCodes & code) != 0 && (sub == 0 || (MWBgetActiveSubcodes(code) & sub) != 0)) {
                    formats.add((BarcodeFormat) f[0]);
                    enabled.add(f);
                    float[] rect = scanningRects.containsKey(code) ? scanningRects.get(code) : new float[]{0, 0, 100, 100};
                    l = Math.min(l, rect[0]);
                    t = Math.min(t, rect[1]);
                    r = Math.max(r, rect[0] + rect[2]);
                    b = Math.max(b, rect[1] + rect[3]);
                }
            }
            multi = (MWBgetFlags(0) & 256) != 0;
            tryHarder = level >= 3;
            rotate = (direction & 6) != 0;
        }
        if (formats.isEmpty()) {
            return null;
        }
        int left = clamp(Math.round(l * width / 100f), width - 1), top = clamp(Math.round(t * height / 100f), height - 1);
        int cw = clamp(Math.round(r * width / 100f), width) - left, ch = clamp(Math.round(b * height / 100f), height) - top;
        if (cw <= 0 || ch <= 0) {
            return null;
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.ASSUME_GS1, Boolean.TRUE);
        if (tryHarder) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        List<MWResult> found = new ArrayList<>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(gray, width, height, left, top, cw, ch, false)));
        for (Result result : decode(bitmap, hints, multi)) {
            found.add(toResult(result, bitmap, enabled, left, top, 0, width, height));
        }
        if (found.isEmpty() && rotate) {
            // vertical codes: decode the crop turned a quarter counter-clockwise
            byte[] turned = new byte[cw * ch];
            for (int y = 0; y < cw; y++) {
                for (int x = 0; x < ch; x++) {
                    turned[y * ch + x] = gray[(top + x) * width + left + cw - 1 - y];
                }
            }
            bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(turned, ch, cw, 0, 0, ch, cw, false)));
            for (Result result : decode(bitmap, hints, multi)) {
                found.add(toResult(result, bitmap, enabled, left, top, cw, width, height));
            }
        }

        synchronized (BarcodeScanner.class) {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<String, Long>> it = duplicates.entrySet().iterator();
            while (it.hasNext()) {
                if (now - it.next().getValue() >= duplicatesTimeout * 1000L) {
                    it.remove();
                }
            }
            Iterator<MWResult> results = found.iterator();
            while (results.hasNext()) {
                MWResult result = results.next();
                Integer minLength = minLengths.get(codeOf(result.type));
                if (duplicates.containsKey(new String(result.bytes, StandardCharsets.ISO_8859_1))
                        || (minLength != null && result.text.length() < minLength)) {
                    results.remove();
                }
            }
        }
        return found.isEmpty() ? null : write(found);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static int codeOf(int type) {
        for (Object[] f : FORMATS) {
            if ((Integer) f[1] == type) {
                return (Integer) f[2];
            }
        }
        return 0;
    }

    private static Result[] decode(BinaryBitmap bitmap, Map<DecodeHintType, Object> hints, boolean multi) {
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            return multi ? new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)
                    : new Result[]{reader.decodeWithState(bitmap)};
        } catch (ReaderException e) {
            return new Result[0];
        }
    }

    /**
     * Builds a result in frame coordinates; turnedWidth is the crop width when the crop was turned
     * a quarter counter-clockwise, else 0.
     */
    private static MWResult toResult(Result zx, BinaryBitmap bitmap, List<Object[]> enabled, int left, int top, int turnedWidth, int width, int height) {
        MWResult result = new MWResult();
        for (Object[] f : enabled) {
            if (f[0] == zx.getBarcodeFormat()) {
                result.type = (Integer) f[1];
                result.typeName = (String) f[4];
            }
        }
        String text = zx.getText();
        Object id = zx.getResultMetadata() == null ? null : zx.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        result.isGS1 = GS1_IDS.contains(id) || text.startsWith("]C1");
        if (text.startsWith("]C1")) {
            text = text.substring(3);
        }
        result.text = text;
        result.textEncoding = "UTF-8";
        result.bytes = text.getBytes(StandardCharsets.UTF_8);
        result.bytesLength = result.bytes.length;
        result.imageWidth = width;
        result.imageHeight = height;

        BitMatrix bits;
        try {
            bits = bitmap.getBlackMatrix();
        } catch (ReaderException e) {
            bits = null;
        }
        List<ResultPoint> points = new ArrayList<>();
        for (ResultPoint point : zx.getResultPoints() == null ? new ResultPoint[0] : zx.getResultPoints()) {
            if (point != null) {
                points.add(point);
            }
        }
        float module = 0;
        for (int i = 0; bits != null && i + 1 < points.size(); i++) {
            float run = shortestRun(bits, points.get(i), points.get(i + 1));
            if (run > 0 && (module == 0 || run < module)) {
                module = run;
            }
        }
        float[] q = quad(points, bits, zx.getBarcodeFormat(), module);
        PointF[] corners = new PointF[4];
        for (int i = 0; i < 4; i++) {
            float x = q[i * 2], y = q[i * 2 + 1];
            corners[i] = turnedWidth > 0 ? new PointF(left + turnedWidth - 1 - y, top + x) : new PointF(left + x, top + y);
        }
        result.locationPoints = new MWLocation(corners[0], corners[1], corners[2], corners[3]);
        result.moduleSizeX = module;
        result.moduleSizeY = module;
        if (module > 0) {
            result.modulesCountX = (float) Math.hypot(q[2] - q[0], q[3] - q[1]) / module;
        }
        return result;
    }

    /**
     * Corners p1..p4 (top-left, top-right, bottom-right, bottom-left) of the code in the decoded image.
     */
    private static float[] quad(List<ResultPoint> p, BitMatrix bits, BarcodeFormat format, float module) {
        if (format == BarcodeFormat.QR_CODE && p.size() >= 3) {
            // finder pattern centres lie 3.5 modules inside the corners
            float cx = (p.get(0).getX() + p.get(2).getX()) / 2, cy = (p.get(0).getY() + p.get(2).getY()) / 2;
            float dim = module > 0 ? ResultPoint.distance(p.get(1), p.get(2)) / module + 7 : 14;
            float f = dim / (dim - 7);
            ResultPoint tl = p.get(1), tr = p.get(2), bl = p.get(0);
            return new float[]{cx + (tl.getX() - cx) * f, cy + (tl.getY() - cy) * f, cx + (tr.getX() - cx) * f, cy + (tr.getY() - cy) * f,
                    cx - (tl.getX() - cx) * f, cy - (tl.getY() - cy) * f, cx + (bl.getX() - cx) * f, cy + (bl.getY() - cy) * f};
        }
        if (p.size() == 2 && bits != null) {
            // a 1D code is found on one row: grow up and down while the rows still match it
            int x0 = Math.round(Math.min(p.get(0).getX(), p.get(1).getX())), x1 = Math.round(Math.max(p.get(0).getX(), p.get(1).getX()));
            int row = Math.round(p.get(0).getY()), y0 = row, y1 = row;
            while (y0 > 0 && sameRow(bits, row, y0 - 1, x0, x1)) {
                y0--;
            }
            while (y1 < bits.getHeight() - 1 && sameRow(bits, row, y1 + 1, x0, x1)) {
                y1++;
            }
            return new float[]{x0, y0, x1, y0, x1, y1, x0, y1};
        }
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = 0, b = 0;
        for (ResultPoint point : p) {
            l = Math.min(l, point.getX());
            t = Math.min(t, point.getY());
            r = Math.max(r, point.getX());
            b = Math.max(b, point.getY());
        }
        return p.isEmpty() ? new float[8] : new float[]{l, t, r, t, r, b, l, b};
    }

    private static boolean sameRow(BitMatrix bits, int row, int y, int x0, int x1) {
        int same = 0;
        x1 = Math.min(x1, bits.getWidth() - 1);
        for (int x = x0; x <= x1; x++) {
            if (bits.get(x, row) == bits.get(x, y)) {
                same++;
            }
        }
        return same * 10 >= (x1 - x0 + 1) * 9;
    }

    /**
     * Shortest whole black or white run on the line from a to b (the end runs left out), in pixels.
     */
    private static float shortestRun(BitMatrix bits, ResultPoint a, ResultPoint b) {
        int steps = (int) Math.max(Math.abs(b.getX() - a.getX()), Math.abs(b.getY() - a.getY()));
        if (steps < 2) {
            return 0;
        }
        int shortest = 0, run = 0, runs = 0;
        boolean last = false;
        for (int i = 0; i <= steps; i++) {
            int x = Math.round(a.getX() + (b.getX() - a.getX()) * i / steps), y = Math.round(a.getY() + (b.getY() - a.getY()) * i / steps);
            boolean black = x >= 0 && y >= 0 && x < bits.getWidth() && y < bits.getHeight() && bits.get(x, y);
            if (i > 0 && black != last) {
                if (runs++ > 0 && (shortest == 0 || run < shortest)) {
                    shortest = run;
                }
                run = 0;
            }
            run++;
            last = black;
        }
        return shortest * ResultPoint.distance(a, b) / steps;
    }

    private static byte[] write(List<MWResult> results) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeInt(results.size());
            for (MWResult r : results) {
                out.writeInt(r.type);
                out.writeBoolean(r.isGS1);
                out.writeInt(r.imageWidth);
                out.writeInt(r.imageHeight);
                out.writeFloat(r.moduleSizeX);
                out.writeFloat(r.moduleSizeY);
                out.writeFloat(r.modulesCountX);
                for (PointF p : new PointF[]{r.locationPoints.p1, r.locationPoints.p2, r.locationPoints.p3, r.locationPoints.p4}) {
                    out.writeFloat(p.x);
                    out.writeFloat(p.y);
                }
                out.writeUTF(r.typeName);
                out.writeUTF(r.textEncoding);
                out.writeInt(r.bytesLength);
                out.write(r.bytes, 0, r.bytesLength);
            }
        } catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    public static synchronized int MWBgetResultType() {
        return resultType;
    }

    public static synchronized void MWBsetResultType(int type) {
        resultType = type;
    }

    public static synchronized void MWBsetActiveCodes(int codes) {
        activeCodes = codes;
    }

    public static synchronized int MWBgetActiveCodes() {
        return activeCodes;
    }

    public static synchronized void MWBsetActiveSubcodes(int code, int mask) {
        subcodes.put(code, mask);
    }

    public static synchronized int MWBgetActiveSubcodes(int code) {
        Integer mask = subcodes.get(code);
        return mask == null ? 0xFF : mask;
    }

    public static synchronized void MWBenableCode(int code) {
        activeCodes |= code;
    }

    public static synchronized void MWBdisableCode(int code) {
        activeCodes &= ~code;
    }

    public static synchronized void MWBenableSubcode(int code, int subcode) {
        subcodes.put(code, MWBgetActiveSubcodes(code) | subcode);
    }

    public static synchronized void MWBdisableSubcode(int code, int subcode) {
        subcodes.put(code, MWBgetActiveSubcodes(code) & ~subcode);
    }

    public static synchronized int MWBgetFlags(int code) {
        Integer mask = flags.get(code);
        return mask == null ? 0 : mask;
    }

    public static synchronized void MWBenableFlag(int code, int flag) {
        flags.put(code, MWBgetFlags(code) | flag);
    }

    public static synchronized void MWBdisableFlag(int code, int flag) {
        flags.put(code, MWBgetFlags(code) & ~flag);
    }

    public static synchronized void MWBsetMinLength(int code, int minLength) {
        minLengths.put(code, minLength);
    }

    public static synchronized void MWBsetLevel(int effort) {
        level = effort;
    }

    public static synchronized void MWBsetDirection(int mask) {
        direction = mask;
    }

    public static synchronized int MWBgetDirection() {
        return direction;
    }

    /**
     * The rect is in percent of the frame; right and bottom carry width and height.
     */
    public static void MWBsetScanningRect(int code, Rect rect) {
        MWBsetScanningRect(code, rect.left, rect.top, rect.right, rect.bottom);
    }

    public static synchronized void MWBsetScanningRect(int code, float left, float top, float width, float height) {
        scanningRects.put(code, new float[]{left, top, width, height});
    }

    public static synchronized void MWBsetTargetRect(float left, float top, float width, float height) {
        targetRect = new RectF(left, top, width, height);
    }

    public static synchronized RectF MWBgetTargetRect() {
        return new RectF(targetRect);
    }

    /**
     * The same bytes are not reported again until the duplicates timeout has passed.
     */
    public static synchronized void MWBsetDuplicate(byte[] bytes, int length) {
        duplicates.put(new String(bytes, 0, length, StandardCharsets.ISO_8859_1), System.currentTimeMillis());
    }

    public static synchronized void MWBsetDuplicatesTimeout(int seconds) {
        duplicatesTimeout = seconds;
    }

    public static synchronized int MWBgetParam(int code, int param) {
        Integer value = params.get(((long) code << 32) | (param & 0xFFFFFFFFL));
        return value == null ? 0 : value;
    }

    public static synchronized void MWBsetParam(int code, int param, int value) {
        params.put(((long) code << 32) | (param & 0xFFFFFFFFL), value);
    }

    /**
     * A stable id of this device, derived from its build.
     */
    public static String MWBgetDeviceID() {
        String build = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(build.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16).toUpperCase();
    }

    public static String MWBgetLibVersionText() {
        return "1.0.0 (stand-in, ZXing 3.5.3)";
    }

    /**
     * The licence check of the library: no key is known to this stand-in, so it refuses every one
     * (-1, "Invalid Key").
     */
    public static int MWBregisterSDK(String key, Context context) {
        return -1;
    }

    public static int MWBregisterSDKCustom(String key, String customData, Context context) {
        return -1;
    }

    public static class MWLocation {
        public PointF p1, p2, p3, p4;

        MWLocation(PointF p1, PointF p2, PointF p3, PointF p4) {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.p4 = p4;
        }
    }

    public static class MWResult {
        public String text, typeName, textEncoding;
        public byte[] bytes;
        public int bytesLength, type, imageWidth, imageHeight;
        public boolean isGS1;
        public float moduleSizeX, moduleSizeY, modulesCountX;
        public MWLocation locationPoints;
    }

    /**
     * Reads back the buffer MWBscanGrayscaleImage returns; a malformed buffer gives count 0.
     */
    public static class MWResults {
        public int count;
        private final List<MWResult> results = new ArrayList<>();

        public MWResults(byte[] buffer) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    MWResult r = new MWResult();
                    r.type = in.readInt();
                    r.isGS1 = in.readBoolean();
                    r.imageWidth = in.readInt();
                    r.imageHeight = in.readInt();
                    r.moduleSizeX = in.readFloat();
                    r.moduleSizeY = in.readFloat();
                    r.modulesCountX = in.readFloat();
                    PointF[] p = new PointF[4];
                    for (int j = 0; j < 4; j++) {
                        p[j] = new PointF(in.readFloat(), in.readFloat());
                    }
                    r.locationPoints = new MWLocation(p[0], p[1], p[2], p[3]);
                    r.typeName = in.readUTF();
                    r.textEncoding = in.readUTF();
                    r.bytesLength = in.readInt();
                    r.bytes = new byte[r.bytesLength];
                    in.readFully(r.bytes);
                    r.text = new String(r.bytes, r.textEncoding);
                    results.add(r);
                }
            } catch (IOException | RuntimeException e) {
                results.clear();
            }
            count = results.size();
        }

        public MWResult getResult(int index) {
            return index >= 0 && index < count ? results.get(index) : null;
        }
    }
}
