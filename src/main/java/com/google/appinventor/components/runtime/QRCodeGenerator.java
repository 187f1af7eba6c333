/*
 * Encodes a text string as a 500 by 500 QR code with ZXing and turns the module matrix into an
 * ARGB bitmap drawn in two configurable colours. That bitmap becomes the background of a chosen
 * visible component. GenerateQRCode does all the work synchronously and reports the result through
 * OnSuccess or OnError. The colour fields are read only at generation time, so changing them
 * affects later calls, not an image already shown.
 */
package com.google.appinventor.components.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;

/**
 * QR Code generation extension using ZXing library.
 * This component generates QR Codes from text and displays them on a visual component.
 */
@DesignerComponent(version = 1,
    description = "二维码生成：把文本编码成二维码，自定义前景色与背景色，生成后显示在指定组件的背景上。",
    category = ComponentCategory.UIENHANCE,
    iconName = "images/qrcodeGenerator.png",
    nonVisible = true,
    helpUrl = "https://docs.example/reference/components/uienhance.html#QRCodeGenerator")
@SimpleObject
@UsesLibraries(libraries = "QRGenerator.jar")
public class QRCodeGenerator extends AndroidNonvisibleComponent implements Component {
  private static final String LOG_TAG = "QRCodeGenerator";
  /**
   * Side length in pixels requested from the encoder for both width and height.
   */
  private static final int QR_DIMENSION = 500;
  public static final int VERSION = 1;

  private final Context context;
  /**
   * ARGB colour for set modules; whiteColor fills unset ones.
   */
  private int blackColor = 0xFF000000; // 前景色 默认黑色
  private int whiteColor = 0xFFFFFFFF; // 背景色 默认白色

  /**
   * Creates a new QRCodeGenerator component.
   *
   * @param container  container that the component will be placed in
   */
  public QRCodeGenerator(ComponentContainer container) {
    super(container.$form());
    this.context = container.$context();
  }
  
  @DesignerProperty(defaultValue = "&HFF000000", editorType = "color")
  @SimpleProperty(description = "设置二维码的前景色。")
  public void BlackColor(int color) {
    blackColor = color;
  }
  
  @SimpleProperty(category = PropertyCategory.APPEARANCE, description = "二维码的前景色。")  
  public int BlackColor() {
    return blackColor;
  }
  
  @DesignerProperty(defaultValue = "&HFFFFFFFF", editorType = "color")
  @SimpleProperty(description = "设置二维码的背景色。")
  public void WhiteColor(int color) {
    whiteColor = color;
  }
  
  @SimpleProperty(category = PropertyCategory.APPEARANCE, description = "二维码的背景色。")  
  public int WhiteColor() {
    return whiteColor;
  }

  @SimpleFunction(description = "生成二维码并显示在指定的组件背景上。")
  public void GenerateQRCode(String text, AndroidViewComponent targetComponent) {
    // Whitespace-only text is rejected, but accepted text is encoded untrimmed.
    if (text == null || text.trim().isEmpty()) {
      OnError("生成二维码失败：文本内容不能为空");
      return;
    }
    // Both checks report through OnError and return before any encoding work.
    if (targetComponent == null || targetComponent.getView() == null) {
      OnError("生成二维码失败：目标组件不能为空");
      return;
    }

    try {
      EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
      // The UTF-8 hint lets non-ASCII text, such as Chinese, be encoded as UTF-8 bytes.
      hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
      
      QRCodeWriter writer = new QRCodeWriter();
      // An encoding failure throws, and the catch below turns it into OnError.
      BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, QR_DIMENSION, QR_DIMENSION, hints);
      
      // Bitmap size comes from the matrix itself instead of assuming 500.
      int width = bitMatrix.getWidth();
      int height = bitMatrix.getHeight();
      int[] pixels = new int[width * height];
      
      for (int y = 0; y < height; y++) {
        int offset = y * width;
        for (int x = 0; x < width; x++) {
          // Row-major fill: module (3, 2) in a 500-wide matrix lands at index 2 × 500 + 3 = 1003.
          pixels[offset + x] = bitMatrix.get(x, y) ? blackColor : whiteColor;
        }
      }
      
      Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
      // The view draws its background over its own bounds, so the square image is stretched to the
      // target's shape.
      BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
      
      // 设置给目标组件的背景
      targetComponent.getView().setBackground(drawable);
      
      OnSuccess();
    } catch (Exception e) {
      // The message carries the exception class and its detail text via toString().
      OnError("生成二维码异常：" + e.toString());
    }
  }
  
  @SimpleEvent(description = "当二维码生成出错时触发。")
  public void OnError(String message) {
    EventDispatcher.dispatchEvent(this, "OnError", message);
  }
  
  @SimpleEvent(description = "当二维码生成成功时触发。")  
  public void OnSuccess() {
    EventDispatcher.dispatchEvent(this, "OnSuccess");
  }  
}
