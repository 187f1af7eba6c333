/*
 * Reads barcodes and QR codes from pictures with ZXing and writes QR codes to PNG files, as a
 * non-visible App Inventor component. StartScan asks for camera permission and then launches an
 * image chooser, the camera, or raises Error. The picture comes back through resultReturned, which
 * hands a thumbnail bitmap or a picture URI to detect on a background thread. detect reads and
 * decodes it through decode, whose format hints come from the ScanTypes text via formats, and
 * raises ScanResult or Error back on the UI thread. GenerateQRCode runs on the caller's thread and
 * reports through QRCodeGenerated or Error.
 */
package harmony;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ActivityResultListener;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码组件
 * 基于鸿蒙ScanKit提供条码二维码扫描能力
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOS,
    description = "扫码组件，基于鸿蒙ScanKit提供条码和二维码扫描识别能力。" +
        "支持多码模式、相册扫码、以及二维码生成。" +
        "基于鸿蒙ScanKit统一扫码服务。",
    iconName = "images/harmonyscan.png",
    nonVisible = true,
    version = 1
)
@SimpleObject
public class HarmonyScan extends AndroidNonvisibleComponent implements ActivityResultListener {

    /** The one-dimensional formats that ScanTypes "BAR_CODE" stands for. */
    private static final BarcodeFormat[] BAR_CODES = {
        BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
        BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.UPC_A,
        BarcodeFormat.UPC_E};

    /**
     * When true, decode returns every code it finds in the picture instead of the first one.
     */
    private boolean enableMultiMode = false;
    /**
     * Decides whether StartScan offers an image chooser or goes straight to the camera.
     */
    private boolean enableAlbum = true;
    /**
     * Parsed only when a decode runs, so a bad value shows up as an Error at scan time and not
     * when it is set.
     */
    private String scanTypes = "ALL";
    /**
     * Zero means no request code has been registered yet; pick registers once and reuses the code
     * for every later launch.
     */
    private int requestCode;

    public HarmonyScan(ComponentContainer container) {
        super(container.$form());
    }

    @DesignerProperty(defaultValue = "False", editorType = "boolean")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "是否启用同时扫描多个码的模式。")
    public void EnableMultiMode(boolean enable) {
        this.enableMultiMode = enable;
    }

    @SimpleProperty
    public boolean EnableMultiMode() {
        return this.enableMultiMode;
    }

    @DesignerProperty(defaultValue = "True", editorType = "boolean")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "是否允许从相册选择图片进行扫码。")
    public void EnableAlbum(boolean enable) {
        this.enableAlbum = enable;
    }

    @SimpleProperty
    public boolean EnableAlbum() {
        return this.enableAlbum;
    }

    @DesignerProperty(defaultValue = "ALL", editorType = "text")
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
        description = "支持的扫码类型（ALL/QR_CODE/BAR_CODE等）。")
    public void ScanTypes(String types) {
        // Stored as given; a scan reports an unknown type through Error. Several types may be
        // given separated by commas, each ALL, BAR_CODE or a format name such as QR_CODE or EAN_13.
        this.scanTypes = types;
    }

    @SimpleProperty
    public String ScanTypes() {
        return this.scanTypes;
    }

    @SimpleFunction(description = "启动鸿蒙系统扫码界面进行扫码。")
    public void StartScan() {
        // Raised before the permission prompt, so it fires even when the attempt ends in Error or
        // ScanCancelled.
        ScanStarted();
        // The callback runs whether or not permission was granted; only the camera path needs it,
        // so the album path still works when it is denied.
        form.askPermission(Manifest.permission.CAMERA, (permission, granted) -> {
            if (enableAlbum) {
                Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), null);
                if (granted) {
                    // The camera capture is offered as an extra choice beside the image picker
                    // only when camera permission was granted.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
                }
                pick(chooser);
            } else if (granted) {
                // Without the album and with permission the camera opens directly; without either
                // there is nothing to launch, so Error is raised.
                pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
            } else {
                Error("没有相机权限，无法扫码");
            }
        });
    }

    private void pick(Intent intent) {
        // Registering only on the first launch keeps this component from being added as a result
        // listener more than once.
        if (requestCode == 0) {
            requestCode = form.registerForActivityResult(this);
        }
        try {
            form.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Raised when no installed app can handle the intent, instead of letting the exception
            // escape.
            Error("没有可用的相机或相册应用");
        }
    }

    /** The photo (a thumbnail in the extras) or the album picture (a URI) comes back here. */
    @Override
    public void resultReturned(int code, int resultCode, Intent data) {
        // The form passes every activity result to its listeners, so results for other request
        // codes are ignored.
        if (code != requestCode) {
            return;
        }
        // A non-OK result, such as the user backing out of the camera or chooser, counts as a
        // cancel rather than an error.
        if (resultCode != Activity.RESULT_OK || data == null) {
            ScanCancelled();
            return;
        }
        // A capture intent without an output location returns a small thumbnail bitmap under the
        // "data" extra.
        final Bitmap photo = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        // An image picked from the chooser comes back as a content URI.
        final String uri = data.getData() == null ? null : data.getData().toString();
        if (photo == null && uri == null) {
            Error("没有获取到图片");
            return;
        }
        // If both a bitmap and a URI arrive, the bitmap is used, because detect opens the path
        // only when no bitmap is given.
        AsynchUtil.runAsynchronously(() -> detect(uri, photo));
    }

    @SimpleFunction(description = "从指定图片文件中检测和识别条码/二维码。")
    public void DetectFromImage(final String imagePath) {
        // Decoding runs off the UI thread; the result arrives later as ScanResult or Error.
        AsynchUtil.runAsynchronously(() -> detect(imagePath, null));
    }

    /** Decodes the picture (read from the path when not given) off the UI thread and reports it. */
    private void detect(String path, Bitmap bitmap) {
        // result stays null on every failure path, and the UI callback uses that to choose between
        // ScanResult and Error.
        String result = null;
        String error;
        try {
            if (bitmap == null) {
                // The stream is closed by try-with-resources; decodeStream returns null rather
                // than throwing when the data is not an image.
                try (InputStream in = MediaUtil.openMedia(form, path)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
            if (bitmap == null) {
                throw new IOException("无法读取图片：" + path);
            }
            result = decode(bitmap);
            error = null;
        } catch (NotFoundException e) {
            error = "图片中未检测到条码或二维码";
        } catch (IOException | IllegalArgumentException | JSONException e) {
            error = e.getMessage();
        }
        // Copied into final locals so the UI-thread lambda can capture them.
        final String json = result;
        final String message = error;
        form.runOnUiThread(() -> {
            if (json != null) {
                ScanResult(json);
            } else {
                Error(message);
            }
        });
    }

    private String decode(Bitmap bitmap) throws NotFoundException, JSONException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, so a 4000 x 3000 photo needs 12,000,000 ints, about 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // RGBLuminanceSource turns the ARGB pixels into grey levels, and HybridBinarizer
        // thresholds them into the black-and-white image the readers search.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats());
        // TRY_HARDER makes the reader spend more time looking for a code.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        // Both paths throw NotFoundException when nothing is found; the single path wraps its one
        // result in a one-element array so the loop below handles both.
        Result[] results = enableMultiMode
            ? new GenericMultipleBarcodeReader(reader).decodeMultiple(image, hints)
            : new Result[] {reader.decode(image, hints)};
        JSONArray codes = new JSONArray();
        for (Result r : results) {
            codes.put(new JSONObject().put("text", r.getText()).put("format", r.getBarcodeFormat().name()));
        }
        // For one QR code this yields {"results":[{"text":"…","format":"QR_CODE"}],"count":1}.
        return new JSONObject().put("results", codes).put("count", codes.length()).toString();
    }

    private List<BarcodeFormat> formats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Entries are trimmed and upper-cased, so "qr_code, ean_13" gives QR_CODE and EAN_13.
        // Overlapping entries such as "ALL,QR_CODE" add a format twice. A blank entry fails as an
        // unknown type.
        for (String type : String.valueOf(scanTypes).split(",")) {
            type = type.trim().toUpperCase(Locale.ROOT);
            if (type.equals("ALL")) {
                formats.addAll(Arrays.asList(BarcodeFormat.values()));
            } else if (type.equals("BAR_CODE")) {
                formats.addAll(Arrays.asList(BAR_CODES));
            } else {
                try {
                    formats.add(BarcodeFormat.valueOf(type));
                } catch (IllegalArgumentException e) {
                    // Rethrown with the offending entry in the message so detect can report it
                    // through Error.
                    throw new IllegalArgumentException("不支持的扫码类型：" + type);
                }
            }
        }
        return formats;
    }

    @SimpleFunction(description = "根据指定内容生成二维码图片。")
    public void GenerateQRCode(String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // UTF-8 lets content outside ASCII, such as Chinese text, be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of one module around the code instead of the library's wider default.
            hints.put(EncodeHintType.MARGIN, 1);
            // QRCodeWriter scales the symbol up to at least the requested size, so the matrix can
            // be larger than width x height when those are too small; w and h are therefore read
            // back from it.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major fill: set modules become opaque black and the rest opaque white.
                    // With w = 200, the pixel at x = 5, y = 2 sits at index 405.
                    pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            // getExternalFilesDir returns null when external storage is unavailable, in which case
            // the internal files directory is used.
            File dir = form.getExternalFilesDir(null);
            // The millisecond timestamp gives each call its own file name instead of overwriting
            // the last one.
            File file = new File(dir == null ? form.getFilesDir() : dir, "HarmonyScan/qrcode_" + System.currentTimeMillis() + ".png");
            // Creates the HarmonyScan subfolder on first use; its return value is ignored, and a
            // folder that could not be made shows up as an IOException when the stream opens.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect on it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // width and height are the generated matrix's real size, which may exceed the
            // requested values.
            QRCodeGenerated(new JSONObject().put("path", file.getAbsolutePath()).put("content", content)
                .put("width", w).put("height", h).toString());
        } catch (WriterException | IOException | IllegalArgumentException | JSONException e) {
            Error("二维码生成失败：" + e.getMessage());
        }
    }

    @SimpleEvent(description = "扫码界面启动时触发。")
    public void ScanStarted() {
        EventDispatcher.dispatchEvent(this, "ScanStarted");
    }

    @SimpleEvent(description = "扫码识别完成时触发，返回识别结果。")
    public void ScanResult(String resultJson) {
        EventDispatcher.dispatchEvent(this, "ScanResult", resultJson);
    }

    @SimpleEvent(description = "二维码生成完成时触发，返回生成结果。")
    public void QRCodeGenerated(String resultJson) {
        EventDispatcher.dispatchEvent(this, "QRCodeGenerated", resultJson);
    }

    @SimpleEvent(description = "用户取消扫码时触发。")
    public void ScanCancelled() {
        EventDispatcher.dispatchEvent(this, "ScanCancelled");
    }

    @SimpleEvent(description = "发生错误时触发，返回错误信息。")
    public void Error(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
