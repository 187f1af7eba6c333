/*
 * Builds a small two-page PDF with iText and checks what PdfTool reads from it: the page count,
 * the text of both pages, and the two embedded images written as files of a requested type.
 * writePdf is static and shared, so PdfViewerTest can make the same PDF. The images do not come
 * back in a fixed order, so assertImages tells them apart by width and checks their sizes as sums.
 * Each extraction writes to its own folder under the screen's files directory, and one call writes
 * beside the PDF itself.
 */
package cn.telralix.Pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.Test;
import testsupport.ScreenTest;

public class PdfToolTest extends ScreenTest {

  /** Two pages of text, a JPEG (DCT) image of 8x6 and a raw RGB (Flate) image of 4x3. */
  static void writePdf(File file) throws Exception {
    // A 200-by-200 point page. The paragraph and both images are added before newPage, so "Page
    // two" is the only content after the break and GetPages is expected to report two pages.
    Document doc = new Document(new Rectangle(200, 200));
    PdfWriter.getInstance(doc, new FileOutputStream(file));
    doc.open();
    doc.add(new Paragraph("Hello PDF"));
    BufferedImage red = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
    // Every pixel is pure red, so even after lossy JPEG encoding the sampled pixel keeps a red
    // value above 200.
    for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) red.setRGB(x, y, 0xFF0000);
    ByteArrayOutputStream jpg = new ByteArrayOutputStream();
    ImageIO.write(red, "jpg", jpg);
    doc.add(Image.getInstance(jpg.toByteArray()));
    // 4 by 3 pixels at 3 bytes (R, G, B) each gives 36 bytes, all zero to start.
    byte[] blue = new byte[4 * 3 * 3];
    // Starting at index 2 and stepping by 3 touches only the blue byte of each pixel, so every
    // pixel becomes pure blue.
    for (int i = 2; i < blue.length; i += 3) blue[i] = (byte) 255;
    // The arguments are width 4, height 3, 3 colour components and 8 bits per component, so iText
    // embeds the bytes as a raw image rather than as a JPEG.
    doc.add(Image.getInstance(4, 3, 3, 8, blue));
    doc.newPage();
    doc.add(new Paragraph("Page two"));
    doc.close();
  }

  /**
   * Both files must start with the expected signature and decode with ImageIO. The 8-wide one is
   * taken as the red JPEG and the other as the blue raw image. The widths must sum to 8 + 4 = 12
   * and the heights to 6 + 3 = 9, which holds whichever file comes first.
   */
  private static void assertImages(File dir, String extension, byte[] magic) throws IOException {
    String[] names = {"doc-image-001." + extension, "doc-image-002." + extension};
    int[][] sizes = new int[2][];
    for (int i = 0; i < 2; i++) {
      byte[] bytes = Files.readAllBytes(new File(dir, names[i]).toPath());
      // copyOf pads with zeros when the file is shorter than the signature, so a truncated file
      // fails here instead of throwing.
      assertTrue(names[i], Arrays.equals(magic, Arrays.copyOf(bytes, magic.length)));
      BufferedImage image = ImageIO.read(new File(dir, names[i]));
      sizes[i] = new int[] {image.getWidth(), image.getHeight()};
      if (image.getWidth() == 8) {
        assertTrue(new Color(image.getRGB(3, 3)).getRed() > 200);
      } else {
        assertTrue(new Color(image.getRGB(1, 1)).getBlue() > 200);
      }
    }
    assertEquals(12, sizes[0][0] + sizes[1][0]);
    assertEquals(9, sizes[0][1] + sizes[1][1]);
  }

  @Test
  public void readsPagesTextAndImagesAsValidFilesOfTheAskedType() throws Exception {
    PdfTool tool = new PdfTool(screen);
    File dir = new File(screen.getFilesDir(), "pdftool");
    dir.mkdirs();
    File pdf = new File(dir, "doc.pdf");
    writePdf(pdf);

    // Two pages because of the newPage call in writePdf.
    assertEquals(2, tool.GetPages(pdf.getPath()));

    File text = new File(dir, "doc.txt");
    tool.ExtractText(pdf.getPath(), text.getPath());
    String extracted = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
    // The extracted text file is read back as UTF-8 and must hold the text of both pages.
    assertTrue(extracted, extracted.contains("Hello PDF") && extracted.contains("Page two"));

    // These are the standard leading bytes of a PNG file and of a JPEG file (the start-of-image
    // marker followed by the next marker's 0xFF).
    byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    // The type is given as "PNG" and then as " .jpg", so the test expects case, surrounding spaces
    // and a leading dot to be ignored. The output files are named after the PDF's base name plus a
    // three-digit image number.
    assertEquals(2, tool.ExtractImagesTo(pdf.getPath(), new File(dir, "png").getPath(), "PNG"));
    assertImages(new File(dir, "png"), "png", png);
    assertEquals(2, tool.ExtractImagesTo(pdf.getPath(), new File(dir, "jpg").getPath(), " .jpg"));
    assertImages(new File(dir, "jpg"), "jpg", jpeg);
    // With no folder given, the images land next to the PDF, which is why the check reads dir
    // itself.
    tool.ExtractImages(pdf.getPath(), "png");
    assertImages(dir, "png", png);
    // no type: each image kept as iText decodes it, the JPEG as JPEG and the raw one as PNG
    File bin = new File(dir, "bin");
    // An empty type still writes two files, both with the .bin extension.
    assertEquals(2, tool.ExtractImagesTo(pdf.getPath(), bin.getPath(), ""));
    byte first = Files.readAllBytes(new File(bin, "doc-image-001.bin").toPath())[0];
    byte second = Files.readAllBytes(new File(bin, "doc-image-002.bin").toPath())[0];
    // Comparing sets of first bytes checks that one file is a PNG and the other a JPEG without
    // fixing which is which.
    assertEquals(Set.of(png[0], jpeg[0]), Set.of(first, second));

    // a type no image can be written as is refused before anything is written
    try {
      // "gif" must be refused with an IOException whose message names the type.
      tool.ExtractImagesTo(pdf.getPath(), new File(dir, "gif").getPath(), "gif");
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("gif"));
    }
    // list() returns null for a folder that does not exist, so this line requires the folder to
    // have been created yet left empty.
    assertEquals(0, new File(dir, "gif").list().length);
  }
}
