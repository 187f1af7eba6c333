/*
 * Builds an .xlsx workbook in memory with Apache POI, registers it as an app asset, and reads it
 * through Excel. Paths starting with "//" address assets, and sheet, row and column numbers start
 * at 1. The second test creates an .xlsx and an .xls workbook in app storage, then writes, reads,
 * clears and reorders their sheets. Errors are RuntimeExceptions whose exact message assertFails
 * compares.
 */
package cn.telralix.Excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.appinventor.components.runtime.util.YailList;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import testsupport.ScreenTest;
import testsupport.TestAssets;

public class ExcelTest extends ScreenTest {

  private static YailList list(Object... items) {
    return YailList.makeList(Arrays.asList(items));
  }

  /**
   * fail() throws an AssertionError, which is not a RuntimeException and so escapes the catch; a
   * call that does not throw therefore fails the test.
   */
  private static void assertFails(String message, Runnable call) {
    try {
      call.run();
      fail(message);
    } catch (RuntimeException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void readsPackagedAssetWorkbookButNeverWritesIt() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (XSSFWorkbook workbook = new XSSFWorkbook()) {
      Sheet sheet = workbook.createSheet("Data");
      Row first = sheet.createRow(0);
      first.createCell(0).setCellValue("a");
      // Cells 0 and 2 are set but cell 1 is not, so row 1 reads back as "a", "", "3".
      first.createCell(2).setCellValue(3);
      // The formula C1*2 gives 6. Readers return evaluated values as text, "6" not "6.0".
      sheet.createRow(1).createCell(1).setCellFormula("C1*2");
      workbook.write(bytes);
    }
    TestAssets.add(screen, "excel-test.xlsx", bytes.toByteArray());
    Excel excel = new Excel(screen);
    String path = "//excel-test.xlsx";
    // Rows are padded to the widest row, here 3 columns.
    assertEquals(Arrays.asList(Arrays.asList("a", "", "3"), Arrays.asList("", "6", "")),
        excel.GetAll(path, 1));
    assertEquals("6", excel.GetCell(path, 1, 2, 2));
    assertEquals(Arrays.asList("a", "", "3"), excel.GetRow(path, 1, 1));
    // Column 3 holds 3 in row 1 and nothing in row 2.
    assertEquals(Arrays.asList("3", ""), excel.GetColumn(path, 1, 3));
    assertEquals(Arrays.asList("Data"), excel.SheetNames(path));
    // Row 3 does not exist (there are 2 rows), and a missing sheet 2 gives the same message.
    assertFails("工作表编号或者行列超过界限", () -> excel.GetCell(path, 1, 3, 1));
    assertFails("工作表编号或者行列超过界限", () -> excel.GetAll(path, 2));
    assertFails("找不到文件或者没有相关权限", () -> excel.GetAll("//missing.xlsx", 1));
    // Assets can be read but are refused for writing.
    assertFails("素材文件不可写", () -> excel.WriteCell(path, "Data", 1, 1, "b"));
  }

  @Test
  public void writesCellsRowsTablesAndClearsThem() {
    Excel excel = new Excel(screen);
    for (String name : new String[] {"book.xlsx", "book.xls"}) {
      String path = new File(screen.getFilesDir(), "excel/" + name).getPath();
      excel.CreateWorkbook(path, "First");
      // The sheet name is trimmed, so " Second " and "Second" are the same sheet; writing to a
      // missing sheet creates it.
      excel.WriteCell(path, " Second ", 1, 2, 5);
      // A boolean reads back as "TRUE".
      excel.WriteRow(path, "Second", 2, list("x", true));
      // The table starts at row 3, column 1; the short row "r" is padded with "".
      excel.WriteTable(path, "Second", 3, 1, list(list("p", "q"), list("r")));
      assertEquals(Arrays.asList("First", "Second"), excel.SheetNames(path));
      List<?> all = excel.GetAll(path, 2);
      assertEquals(Arrays.asList(Arrays.asList("", "5"), Arrays.asList("x", "TRUE"),
          Arrays.asList("p", "q"), Arrays.asList("r", "")), all);
      excel.ClearCell(path, "Second", 1, 2);
      // Clearing row 1, column 2 leaves the first row of sheet 2 empty.
      assertEquals(Arrays.asList("", ""), excel.GetRow(path, 2, 1));
      assertFails("WriteTable 需要二维列表", () -> excel.WriteTable(path, "Second", 1, 1, list("flat")));
      excel.ClearSheet(path, "First");
      // After ClearSheet, First is listed last.
      assertEquals(Arrays.asList("Second", "First"), excel.SheetNames(path));
    }
    assertFails("文件扩展名必须是 .xls 或 .xlsx",
        () -> excel.CreateWorkbook(new File(screen.getFilesDir(), "book.csv").getPath(), "A"));
    // The row number is checked before the file is touched; x.xlsx does not exist.
    assertFails("行列编号必须大于 0", () -> excel.WriteCell("x.xlsx", "A", 0, 1, "v"));
  }
}
