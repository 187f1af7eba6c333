/*
 * Wraps the ML Kit document scanner as a non-visible App Inventor component. Scan builds scanner
 * options from the stored properties, asks Play services for a start intent, and launches it under
 * a request code registered in the constructor. resultReturned receives the outcome and copies
 * each page image and the PDF into a private folder on a background thread. It then raises
 * GotScanResult with absolute paths on the UI thread. The scanning flag blocks a second launch
 * until a result arrives or a launch step fails, and every failure message passes through
 * withInitCause so a recorded ML Kit start-up error travels with it.
 */
package cn.telralix.MLKit.DocScanner;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ActivityResultListener;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.YailList;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文档扫描组件，封装 Google ML Kit Document Scanner。
 *
 * <p>工作方式：调起系统自带的扫描界面，由 Google Play 服务提供一整套交互——自动识别
 * 纸张边缘、矫正透视、裁剪、增强图像、去除阴影与污点。扫描完成后，组件把结果文件
 * 复制到本拓展自己的目录下，以“绝对文件路径”返回，因此可以直接赋给「图像」组件的
 * Picture 属性显示、赋给「分享」组件发送，无需再经过 Uri 转换。
 *
 * <p>输出格式见 {@link #ResultFormat(String)}：单页/多页 JPEG（保存为文件，通过
 * {@link #GotScanResult} 事件返回路径列表）和 PDF（通过同一事件返回单个 PDF 文件路径）。
 *
 * <p>注意：该扫描界面依赖设备上的 Google Mobile Services。没有 GMS 的设备
 * 会触发 {@link #ScanFailed} 事件。
 *
 */
@UsesLibraries(libraries =
        "play-services-mlkit-document-scanner-16.0.0.aar,"
        + "transport-api-2.2.1.aar,"
        + "transport-backend-cct-2.3.3.aar,"
        + "transport-runtime-2.2.6.aar,"
        + "javax.inject-1.jar,"
        + "play-services-base-18.5.0.aar,"
        + "play-services-basement-18.4.0.aar,"
        + "play-services-tasks-18.2.0.aar,"
        + "firebase-components-16.1.0.aar,"
        + "firebase-encoders-16.1.0.jar,"
        + "firebase-encoders-json-17.1.0.aar,"
        + "common-18.11.0.aar,"
        + "kotlin-stdlib-jdk7-1.7.20.jar,"
        + "kotlin-stdlib-1.7.20.jar,"
        + "annotations-13.0.jar")
@DesignerComponent(
        version = 1,
        versionName = "1.0",
        description = "文档扫描：调起系统扫描界面，自动识别纸张边缘、纠正透视，"
        + "支持裁剪、滤镜、去阴影污点，可导出 JPG 图片和 PDF 文件。"
        + "返回的是可以直接使用的文件路径（能直接给「图像」组件显示、「分享」组件发送）。"
        + "注意：扫描界面由 Google Play 服务提供，设备必须装有 Google Play 服务，"
        + "首次使用需要联网下载扫描模块；没有 GMS 的设备会触发「扫描失败」事件。",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "aiwebres/icon.png",
        androidMinSdk = 21)
@SuppressWarnings({"JavadocReference"})
@SimpleObject(external = true)
public class MLKitDocScanner extends AndroidNonvisibleComponent
        implements Component, ActivityResultListener {
  // Kept so that launching the intent, resolving content URIs, locating storage and posting back
  // to the UI thread all go through the same activity.
  private final Form form;
  // Assigned by the form for this instance; resultReturned drops any result carrying a different
  // code, because other components on the same form share the callback.
  private final int requestCode;

  // Subfolder name under the base storage directory; ClearCache and copyToFile both resolve it
  // through outputDir, so they always agree on the location.
  private static final String OUTPUT_DIR = "MLKitDocScanner";

  /**
   * ML Kit 是否已成功初始化；初始化失败时不阻断组件创建，只在「扫描失败」事件里附上原因。
   */
  private static volatile boolean mlKitReady = false;
  /** ML Kit 初始化失败的原因（含异常链最底层），用于 ScanFailed 提示。 */
  private static volatile String mlKitInitError = "";

  // Walks down the cause chain, at most 8 steps, and stops early on a cause that points to itself,
  // so a cyclic chain cannot loop forever. For example, a RuntimeException wrapping an
  // IllegalStateException("x") yields "java.lang.IllegalStateException: x". An empty or null
  // message leaves only the class name.
  private static String describeThrowable(Throwable t) {
    Throwable root = t;
    for (int i = 0; root.getCause() != null && root.getCause() != root && i < 8; i += 1) {
      root = root.getCause();
    }
    String msg = root.getMessage();
    return root.getClass().getName()
        + ((msg == null || msg.length() == 0) ? "" : (": " + msg));
  }

  // Returns the message unchanged when ML Kit started or no error was recorded. Otherwise it
  // appends the recorded cause, so a user who only sees ScanFailed still learns why. A null
  // message is treated as empty.
  private String withInitCause(String message) {
    if (message == null) {
      message = "";
    }
    if (mlKitReady || mlKitInitError.length() == 0) {
      return message;
    }
    return message
        + "【ML Kit 初始化失败："
        + mlKitInitError
        + "。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
  }

  // 扫描器属性
  private int pageLimit = 10;
  private boolean allowGalleryImport = true;
  /** 输出格式：jpeg / pdf / both */
  private String resultFormat = "both";
  /** 扫描器档次：base / filter / full */
  private String scannerMode = "full";
  /** 拍摄方式：auto（纸张自动按快门）/ manual（用户手动按快门）。只保存，不参与扫描选项。 */
  private String captureMode = "auto";

  // Set before the start intent is requested and cleared on every launch failure path and in
  // resultReturned; while true, Scan refuses to open another scanner.
  private boolean scanning = false;

  // Registration must happen here rather than at scan time, because resultReturned can only match
  // results against a code the form has already handed out.
  public MLKitDocScanner(ComponentContainer container) {
    super(container.$form());
    form = container.$form();
    // 通过 registerForActivityResult 接收扫描界面的返回结果
    requestCode = form.registerForActivityResult(this);
    // 主动初始化 ML Kit，失败时记录原因
    ensureMlKitInitialized();
  }

  // The flags are static, so they are shared by every instance in the process. After one
  // successful start, later instances skip the call. After a failure, each new instance tries
  // again, and a newer failure overwrites the stored reason.
  @SuppressWarnings({"unchecked", "RawUseOfParameterized"})
  private void ensureMlKitInitialized() {
    if (mlKitReady) {
      return;
    }
    try {
      // Only the common ML Kit registrar is passed in; Throwable is caught so that a linkage error
      // from a missing library also ends up as a recorded reason instead of aborting component
      // creation.
      MlKitContext.initializeIfNeeded(
          form.getApplicationContext(),
          Arrays.<ComponentRegistrar>asList(
              new CommonComponentRegistrar()));
      mlKitReady = true;
    } catch (Throwable t) {
      mlKitInitError = describeThrowable(t);
      Log.w("MLKitDocScanner", "MlKit 初始化失败", t);
    }
  }

  // ---------------------------------------------------------------------------
  // 属性
  // ---------------------------------------------------------------------------

  /**
   * 一次最多扫描多少页。
   */
  @DesignerProperty(editorType = "non_negative_integer",
                    defaultValue = "10")
  @SimpleProperty(description = "一次最多扫描多少页。至少 1 页，默认 10 页。")
  public void PageLimit(int pageLimit) {
    // Values below 1 are raised to 1 (0 or -5 become 1). No upper bound is applied here, so larger
    // values go straight to the scanner options.
    this.pageLimit = (pageLimit < 1) ? 1 : pageLimit;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public int PageLimit() {
    return pageLimit;
  }

  /**
   * 是否允许用户在扫描界面里从相册选择现成图片（而不是只能现场拍摄）。
   */
  @DesignerProperty(editorType = "boolean",
                    defaultValue = "True")
  @SimpleProperty(description = "是否允许用户在扫描界面里从相册选图片（而不是只能现场拍）。默认允许。")
  public void AllowGalleryImport(boolean allow) {
    this.allowGalleryImport = allow;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public boolean AllowGalleryImport() {
    return allowGalleryImport;
  }

  /**
   * 输出格式：jpeg 只输出图片、pdf 只输出 PDF、both 两种都输出。
   */
  @DesignerProperty(defaultValue = "both",
                    editorType = "text")
  @SimpleProperty(description = "输出格式：jpeg 只出图片、pdf 只出 PDF、both 两种都出（默认）。")
  public void ResultFormat(String format) {
    // Matching ignores case and surrounding spaces, so " JPG " is stored as "jpeg". Any
    // unrecognised text, including empty or null, falls back to "both".
    String f = (format == null) ? "" : format.trim().toLowerCase();
    if ("jpeg".equals(f) || "jpg".equals(f)) {
      this.resultFormat = "jpeg";
    } else if ("pdf".equals(f)) {
      this.resultFormat = "pdf";
    } else {
      this.resultFormat = "both";
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public String ResultFormat() {
    return resultFormat;
  }

  /**
   * 扫描界面的功能档次：base 只有基础的边缘检测和裁剪；
   * filter 增加黑白 / 增强滤镜；full 再增加去阴影去污点、重新拍摄单页等完整能力。默认 full。
   */
  @DesignerProperty(defaultValue = "full",
                    editorType = "text")
  @SimpleProperty(description = "扫描界面的功能档次：base 只有基础的边缘检测和裁剪；"
      + "filter 增加黑白 / 增强滤镜；full 再增加去阴影去污点、重新拍摄单页等完整能力（默认）。")
  public void ScannerMode(String mode) {
    // Accepts "filter" or the longer "basewithfilter" in any case. Anything else, empty or null
    // included, becomes "full", which scannerModeValue maps to the full scanner mode.
    String m = (mode == null) ? "" : mode.trim().toLowerCase();
    if ("base".equals(m)) {
      this.scannerMode = "base";
    } else if ("filter".equals(m) || "basewithfilter".equals(m)) {
      this.scannerMode = "filter";
    } else {
      this.scannerMode = "full";
    }
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public String ScannerMode() {
    return scannerMode;
  }

  /**
   * 拍摄方式。auto：纸张自动按快门（默认），manual：用户手动按快门拍。
   * <p>此属性只保存，不影响扫描结果。
   */
  @DesignerProperty(defaultValue = "auto",
                    editorType = "text")
  @SimpleProperty(description = "拍摄方式：auto 自动检测到纸张就拍（默认），manual 由用户手动按快门。")
  public void CaptureMode(String mode) {
    // Only the exact word "manual" (ignoring case and spaces) is kept; every other input becomes
    // "auto".
    String m = (mode == null) ? "" : mode.trim().toLowerCase();
    this.captureMode = "manual".equals(m) ? "manual" : "auto";
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR)
  public String CaptureMode() {
    return captureMode;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
                  description = "扫描界面是否正在进行中。")
  public boolean Scanning() {
    return scanning;
  }

  // ---------------------------------------------------------------------------
  // 方法
  // ---------------------------------------------------------------------------

  /**
   * 打开扫描界面开始扫描。
   *
   * <p>用户扫完点确认会触发「扫描完成」事件；按返回键取消会触发「扫描已取消」事件。
   */
  @SimpleFunction(description = "打开扫描界面开始扫描。用户扫完点确认会触发「扫描完成」事件，"
      + "按返回键取消会触发「扫描已取消」事件。")
  public void Scan() {
    // A second call while the scanner is open reports a failure and leaves the flag untouched, so
    // the running scan still completes normally.
    if (scanning) {
      ScanFailed("扫描界面已经打开了。");
      return;
    }
    try {
      // Options are built from the property values at this moment; changing properties later does
      // not affect a scan that has already started.
      GmsDocumentScanner scanner =
          GmsDocumentScanning.getClient(buildOptions());
      scanning = true;
      // The intent is delivered asynchronously through a Task. Each listener path that cannot
      // reach the launch clears the flag again, otherwise Scan would stay blocked for good.
      scanner.getStartScanIntent(form)
          .addOnSuccessListener(new OnSuccessListener<IntentSender>() {
            @Override
            public void onSuccess(IntentSender intentSender) {
              try {
                // Launches with the registered request code, so the outcome comes back to
                // resultReturned through the form.
                form.startIntentSenderForResult(intentSender, requestCode, null, 0, 0, 0);
              } catch (Exception e) {
                scanning = false;
                ScanFailed("无法打开扫描界面：" + e.getMessage());
              }
            }
          })
          .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
              scanning = false;
              ScanFailed("无法启动文档扫描：" + e.getMessage()
                  + "（请确认设备已安装并更新 Google Play 服务，且首次使用时能联网）");
            }
          });
    } catch (Exception e) {
      // Covers exceptions thrown synchronously while building options or obtaining the client,
      // before any listener is attached.
      scanning = false;
      ScanFailed("无法启动文档扫描：" + e.getMessage());
    }
  }

  /**
   * 清空本拓展生成的所有扫描文件，释放存储空间。
   *
   * @return 删除的文件个数
   */
  @SimpleFunction(description = "清空本拓展生成的所有扫描文件，释放存储空间。"
      + "返回删除的文件个数。")
  public int ClearCache() {
    // Only plain files directly inside the folder are deleted; subfolders are left alone. The
    // count includes only deletions that actually succeeded. listFiles returns null when the path
    // is not a readable directory, which is reported as 0.
    File dir = outputDir();
    if (dir == null || !dir.exists()) {
      return 0;
    }
    File[] files = dir.listFiles();
    if (files == null) {
      return 0;
    }
    int count = 0;
    for (File f : files) {
      if (f.isFile() && f.delete()) {
        count += 1;
      }
    }
    return count;
  }

  // ---------------------------------------------------------------------------
  // 扫描结果处理
  // ---------------------------------------------------------------------------

  @Override
  public void resultReturned(int requestCode, int resultCode, Intent data) {
    if (requestCode != this.requestCode) {
      return;
    }
    // Cleared before any branch, so a cancel, an empty result or a copy failure all allow a new
    // scan.
    scanning = false;
    // Any result code other than OK is reported as a cancellation, not as a failure.
    if (resultCode != Activity.RESULT_OK) {
      ScanCancelled();
      return;
    }
    final GmsDocumentScanningResult result =
        GmsDocumentScanningResult.fromActivityResultIntent(data);
    if (result == null) {
      ScanFailed("扫描界面没有返回结果。");
      return;
    }
    // 文件复制放到后台线程，避免阻塞界面。
    AsynchUtil.runAsynchronously(new Runnable() {
      @Override
      public void run() {
        try {
          final List<String> imagePaths = new ArrayList<String>();
          List<GmsDocumentScanningResult.Page> pages = result.getPages();
          if (pages != null) {
            // The index advances even when a copy fails, so file numbers keep matching page
            // positions. If page 2 of 3 fails, the list holds files ending _1.jpg and _3.jpg. The
            // index also keeps names distinct when stamp returns the same millisecond for several
            // pages.
            int index = 1;
            for (GmsDocumentScanningResult.Page page : pages) {
              String name = "page_" + stamp() + "_" + index + ".jpg";
              String path = copyToFile(page.getImageUri(), name);
              if (path != null) {
                imagePaths.add(path);
              }
              index += 1;
            }
          }

          String pdfPath = "";
          int pdfPageCount = 0;
          GmsDocumentScanningResult.Pdf pdf = result.getPdf();
          if (pdf != null) {
            pdfPageCount = pdf.getPageCount();
            String name = "scan_" + stamp() + ".pdf";
            String path = copyToFile(pdf.getUri(), name);
            if (path != null) {
              pdfPath = path;
            }
          }
          int pageCount;
          // The image count wins when any image was saved; otherwise the page count reported with
          // the PDF is used. A PDF-only scan of 4 pages gives pageCount 4, even if copying that
          // PDF failed and pdfPath stays empty.
          if (imagePaths.isEmpty()) {
            pageCount = pdfPageCount;
          } else {
            pageCount = imagePaths.size();
          }

          final String finalPdfPath = pdfPath;
          final int finalPageCount = pageCount;
          form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              GotScanResult(finalPageCount, YailList.makeList(imagePaths), finalPdfPath);
            }
          });
        } catch (final Exception e) {
          form.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ScanFailed("保存扫描结果失败：" + e.getMessage());
            }
          });
        }
      }
    });
  }

  /**
   * 把扫描结果（content Uri）复制成本拓展自己目录下的普通文件，返回绝对文件路径。
   */
  private String copyToFile(Uri source, String fileName) {
    // Returns null in each failure case (no source, no storage, folder not creatable, no stream,
    // any exception), and callers treat null as "skip this item".
    if (source == null) {
      return null;
    }
    File dir = outputDir();
    if (dir == null) {
      return null;
    }
    if (!dir.exists() && !dir.mkdirs()) {
      return null;
    }
    File out = new File(dir, fileName);
    InputStream in = null;
    OutputStream os = null;
    try {
      in = form.getContentResolver().openInputStream(source);
      if (in == null) {
        return null;
      }
      os = new FileOutputStream(out);
      byte[] buf = new byte[8192];
      int len;
      // Copies in 8 KB chunks. Both streams are closed in finally whatever happens, and a failure
      // while closing is ignored so it cannot hide the result.
      while ((len = in.read(buf)) > 0) {
        os.write(buf, 0, len);
      }
      os.flush();
      return out.getAbsolutePath();
    } catch (Exception e) {
      return null;
    } finally {
      closeQuietly(in);
      closeQuietly(os);
    }
  }

  private void closeQuietly(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (Exception ignore) {
    }
  }

  private File outputDir() {
    // Prefers the app-specific external files directory and falls back to the internal cache
    // directory when external storage is unavailable. This returns null only when both are
    // unavailable.
    File base = form.getExternalFilesDir(null);
    if (base == null) {
      base = form.getCacheDir();
    }
    return base == null ? null : new File(base, OUTPUT_DIR);
  }

  // Wall-clock milliseconds are used as a name prefix so files from different scans do not
  // overwrite each other.
  private String stamp() {
    return String.valueOf(System.currentTimeMillis());
  }

  // ---------------------------------------------------------------------------
  // 扫描选项构建
  // ---------------------------------------------------------------------------

  private GmsDocumentScannerOptions buildOptions() {
    GmsDocumentScannerOptions.Builder builder = new GmsDocumentScannerOptions.Builder()
        .setPageLimit(pageLimit)
        .setGalleryImportAllowed(allowGalleryImport)
        .setScannerMode(scannerModeValue());

    // "both" requests JPEG and PDF together, which is why the result can carry page images and a
    // PDF at once.
    if ("jpeg".equals(resultFormat)) {
      builder.setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG);
    } else if ("pdf".equals(resultFormat)) {
      builder.setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF);
    } else {
      builder.setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
                               GmsDocumentScannerOptions.RESULT_FORMAT_PDF);
    }
    return builder.build();
  }

  // Maps the normalised string to the library constant; any value other than "base" or "filter"
  // selects the full mode, matching the fallback in ScannerMode.
  private int scannerModeValue() {
    if ("base".equals(scannerMode)) {
      return GmsDocumentScannerOptions.SCANNER_MODE_BASE;
    }
    if ("filter".equals(scannerMode)) {
      return GmsDocumentScannerOptions.SCANNER_MODE_BASE_WITH_FILTER;
    }
    return GmsDocumentScannerOptions.SCANNER_MODE_FULL;
  }

  // ---------------------------------------------------------------------------
  // 事件
  // ---------------------------------------------------------------------------

  /**
   * 扫描完成。pageCount 是页数；imagePaths 是每页 JPG 图片的文件路径列表（输出格式含 jpeg 时
   * 才有内容）；pdfPath 是 PDF 文件路径（输出格式含 pdf 时才有内容）。
   * 图片路径可以直接给「图像」组件的 Picture 属性，pdfPath 可以用「分享」组件发送。
   */
  @SimpleEvent(description = "扫描完成。pageCount 是页数；imagePaths 是每页 JPG 图片的文件路径列表"
      + "（输出格式含 jpeg 时才有内容），可以直接给「图像」组件的「图片」属性；"
      + "pdfPath 是 PDF 文件路径（输出格式含 pdf 时才有内容），可以用「分享」组件发送。")
  public void GotScanResult(int pageCount, YailList imagePaths, String pdfPath) {
    // The image list may be empty when only PDF output was requested, and pdfPath is an empty
    // string when no PDF was produced or its copy failed.
    EventDispatcher.dispatchEvent(this, "GotScanResult", pageCount, imagePaths, pdfPath);
  }

  /**
   * 用户取消了扫描（例如按了返回键）。
   */
  @SimpleEvent(description = "用户取消了扫描（例如按了返回键）。")
  public void ScanCancelled() {
    EventDispatcher.dispatchEvent(this, "ScanCancelled");
  }

  /**
   * 扫描失败。最常见的原因是设备没有 Google Play 服务，或首次使用时无法联网下载扫描模块。
   */
  @SimpleEvent(description = "扫描失败。最常见的原因是设备没有 Google Play 服务，或首次使用时无法联网下载扫描模块。")
  public void ScanFailed(String errorMessage) {
    // Every failure path reaches the block through this method, so all of them carry any recorded
    // ML Kit start-up error.
    EventDispatcher.dispatchEvent(this, "ScanFailed", withInitCause(errorMessage));
  }
}
