/*
 * Reads PDF files with iText for App Inventor blocks: it counts pages, writes each page's text to
 * a text file, and saves embedded images to disk. Each method opens its own PdfReader and closes
 * it in a finally block, so no reader is kept between calls. Image export walks the
 * cross-reference table and writes each image stream it can decode, naming the files after the
 * source PDF with a running number. ExtractImages only picks the PDF's own folder and then
 * delegates to ExtractImagesTo.
 */
package cn.telralix.Pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.exceptions.UnsupportedPdfException;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * ================================================================================================
 * PDF扩展，采用itextpdf库，目前仅支持pdf文件的读取，解析其中的文本及图像。
 */
@DesignerComponent(
    version = 1,
    versionName = "1.0",
    description = "PDF扩展，采用itextpdf库，目前仅支持pdf文件的读取，解析其中的文本及图像。",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/icon.png",
    helpUrl = "https://www.extensions.example/reference/extensions/Pdf.html"
)
@SimpleObject(external = true)
@UsesLibraries(
    libraries = "itextpdf-5.5.4.jar"
)
@UsesPermissions(permissionNames = "android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE")
public class PdfTool extends AndroidNonvisibleComponent {

    public PdfTool(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleFunction(description = "返回pdf文件的页数。filename是pdf文件的路径。")
    public int GetPages(String filename) throws IOException {
        PdfReader reader = new PdfReader(filename);
        // The reader is closed in finally whether or not the count succeeds.
        try {
            return reader.getNumberOfPages();
        } finally {
            reader.close();
        }
    }

    @SimpleFunction(description = "仅从 pdf 中解析文本（成功测试英语）。filename 是 pdf 文件的路径。to 是文本文件的路径。")
    public void ExtractText(String filename, String to) throws IOException {
        PdfReader reader = new PdfReader(filename);
        PrintWriter out = new PrintWriter(new FileOutputStream(to));
        try {
            PdfReaderContentParser parser = new PdfReaderContentParser(reader);
            // iText numbers pages from 1, so the loop runs from 1 to the page count inclusive. A
            // 3-page file gives three println calls, each page's text followed by a line
            // separator.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                TextExtractionStrategy strategy = parser.processContent(i, new SimpleTextExtractionStrategy());
                out.println(strategy.getResultantText());
            }
        } finally {
            // Cleanup runs even if parsing throws, so the output file is flushed and closed with
            // whatever pages were already written.
            reader.close();
            out.flush();
            out.close();
        }
    }

    @SimpleFunction(description = "仅从 pdf 中解析图像到 pdf 同目录。filename 是 pdf 文件的路径。mime 是生成图片的扩展名，例如 png、jpg。")
    public void ExtractImages(String filename, String mime) throws IOException, DocumentException {
        File source = new File(filename);
        // Taking the absolute form first means a bare name such as 'a.pdf' still yields its
        // folder. The working-directory fallback covers a path with no parent.
        File parent = source.getAbsoluteFile().getParentFile();
        if (parent == null) {
            parent = new File(".");
        }
        ExtractImagesTo(filename, parent.getAbsolutePath(), mime);
    }

    @SimpleFunction(description = "仅从 pdf 中解析图像到指定目录。filename 是 pdf 文件路径，outputDir 是输出目录，mime 是生成图片的扩展名，例如 png、jpg。返回成功导出的图片数量。")
    public int ExtractImagesTo(String filename, String outputDir, String mime) throws IOException, DocumentException {
        File source = new File(filename).getAbsoluteFile();
        File targetDir = new File(outputDir);
        // Missing directories, parents included, are created before the PDF is opened; a failure
        // aborts with an IOException.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("无法创建输出目录: " + outputDir);
        }

        String extension = sanitizeExtension(mime);
        // A null format means iText's bytes are written unchanged. An extension other than png,
        // jpg, jpeg or webp throws here, before the PDF is read.
        Bitmap.CompressFormat format = extension.equals("bin") ? null : compressFormat(extension);
        PdfReader reader = new PdfReader(source.getAbsolutePath());
        int imageCount = 0;

        try {
            // Scanning cross-reference numbers instead of walking pages visits an image object
            // once, even when several pages share it. Free or missing entries come back null and
            // are skipped.
            for (int i = 0; i < reader.getXrefSize(); i++) {
                PdfObject pdfobj = reader.getPdfObject(i);
                if (pdfobj == null || !pdfobj.isStream()) {
                    continue;
                }
                PdfStream stream = (PdfStream) pdfobj;
                PdfObject pdfsubtype = stream.get(PdfName.SUBTYPE);
                // Only streams whose /Subtype is /Image go on; streams with another subtype or
                // none are skipped.
                if (pdfsubtype == null || !pdfsubtype.toString().equals(PdfName.IMAGE.toString())) {
                    continue;
                }
                // iText decodes the stream to an image file of its own type (DCT gives jpg, Flate
                // gives png), which "bin" keeps as it is; another asked type is re-encoded. Images
                // neither can decode are skipped.
                PdfImageObject image;
                try {
                    image = new PdfImageObject((PRStream) stream);
                } catch (UnsupportedPdfException e) {
                    continue;
                }
                byte[] img = image.getImageAsBytes();
                Bitmap bitmap = null;
                // Re-encoding happens only when a target format exists and differs from the
                // decoded file type. If Android cannot decode the bytes, the image is skipped
                // rather than written in the wrong format.
                if (format != null && !extension.equals(image.getFileType())) {
                    bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                    if (bitmap == null) {
                        continue;
                    }
                }
                // Numbering uses imageCount + 1, so files run from 1 in the order written and
                // skipped images leave no gaps in the names.
                File imageFile = buildImageOutputFile(source, targetDir, imageCount + 1, extension);
                FileOutputStream output = new FileOutputStream(imageFile);
                try {
                    if (bitmap == null) {
                        output.write(img);
                    } else {
                        // Quality 100 gives the highest JPEG or WebP quality; PNG is lossless and
                        // ignores it.
                        bitmap.compress(format, 100, output);
                    }
                    output.flush();
                } finally {
                    output.close();
                }
                imageCount++;
            }
        } finally {
            reader.close();
        }

        return imageCount;
    }

    /**
     * Maps an already-normalised extension to an Android encoder. Unknown names raise IOException,
     * so the caller stops before anything is written.
     */
    private Bitmap.CompressFormat compressFormat(String extension) throws IOException {
        if (extension.equals("png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (extension.equals("jpg") || extension.equals("jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        }
        if (extension.equals("webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        throw new IOException("不支持的图片格式: " + extension);
    }

    /**
     * Trims the extension, lower-cases it with a fixed locale and drops one leading dot, so ' .PNG
     * ' becomes 'png'. Null or blank input gives 'bin', which means keep iText's raw bytes.
     */
    String sanitizeExtension(String mime) {
        String extension = mime == null ? "" : mime.trim().toLowerCase(Locale.US);
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        return extension.isEmpty() ? "bin" : extension;
    }

    /**
     * Builds '<base>-image-NNN.<ext>' from the PDF name minus its last extension: 'report.v2.pdf'
     * with index 7 and 'png' gives 'report.v2-image-007.png'. A name like '.hidden' keeps its dot
     * because dotIndex must be above 0. %03d only pads, so index 1000 stays 1000.
     */
    File buildImageOutputFile(File sourceFile, File outputDir, int index, String extension) {
        String baseName = sourceFile.getName();
        int dotIndex = baseName.lastIndexOf('.');
        if (dotIndex > 0) {
            baseName = baseName.substring(0, dotIndex);
        }
        String outputName = String.format(Locale.US, "%s-image-%03d.%s", baseName, Integer.valueOf(index), extension);
        return new File(outputDir, outputName);
    }
}
