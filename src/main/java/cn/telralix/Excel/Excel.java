/*
 * An App Inventor non-visible extension that reads and writes Excel workbooks through Apache POI.
 * Every read loads the whole workbook with openFile and loadWorkbook, turns one sheet into rows of
 * display text padded to the widest row, and then picks out a row, cell or column using 1-based
 * indices. Every write goes through updateWorkbook: it loads the existing file, or creates a new
 * workbook chosen by extension, applies a WorkbookMutator in memory, and saves through a temporary
 * file that then replaces the target. No workbook is kept between calls, and each call closes its
 * workbook in a finally block.
 */
package cn.telralix.Excel;

import android.app.Activity;
import android.content.res.AssetManager;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@DesignerComponent(version = 1,
		category = ComponentCategory.EXTENSION,
		nonVisible = true,
		versionName = "1.0",
		description = "Excel 拓展，支持 .xlsx 和 .xls 文件读写。",
		iconName = "aiwebres/icon.png",
		helpUrl = "https://www.extension-docs.example/reference/extensions/Excel.html")

@SimpleObject(external = true)
@UsesLibraries(libraries ="easyexcel-core-4.0.3.jar, easyexcel-support-4.0.3.jar, poi-5.2.5.jar, poi-ooxml-5.2.5.jar, poi-ooxml-lite-5.2.5.jar, xmlbeans-5.2.0.jar, commons-compress-1.25.0.jar, commons-collections4-4.4.jar, curvesapi-1.08.jar, log4j-api-2.21.1.jar, slf4j-api-1.7.36.jar, commons-io-2.20.0.jar")
@UsesPermissions(permissionNames = "android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE")
public class Excel extends AndroidNonvisibleComponent implements Component {
	
	/**
	 * Shared message for an out-of-range sheet, row or column, thrown by readSheet, validateRow
	 * and validateColumn.
	 */
	private static final String RANGE_ERROR = "工作表编号或者行列超过界限";

	public Excel(ComponentContainer container) {
        super(container.$form());
        // Inside the companion, isReplForm makes openFile read "//" asset paths from a folder on
        // external storage instead of from the app's AssetManager.
        if( form instanceof ReplForm){
            isReplForm = true;
        }
        // Kept only so openFile can reach getAssets().
        activity = container.$context();
    }
	
	@SimpleFunction(description = "读取 Excel 文件全部内容，返回二维列表。\nxlsFileName: Excel 文件路径名。//开始表明在素材内，/sdcard/开始表明在sdcard上。\nsheetIndex：工作表编号。要读取第几个工作表。")
    public YailList GetAll(String xlsFileName, int sheetIndex) {
		// Each row list has the same length, the column count of the widest row. A sheet with no
		// cells gives an empty list.
		return YailList.makeList(readSheet(xlsFileName, sheetIndex)); 
    }	
	
	@SimpleFunction(description = "读取某个单元格内容，返回文本。\nxlsFileName: Excel 文件路径名。//开始表明在素材内，/sdcard/开始表明在sdcard上。\nsheetIndex：工作表编号。要读取第几个工作表。\nrow: 第几行\ncol: 第几列")
    public String GetCell(String xlsFileName, int sheetIndex, int row, int col) {
		// The file is read in full on every call. With row 2 and col 3 the result is
		// rows.get(1).get(2), and col may go up to the widest row's width because padded cells
		// read as "".
		List<List<String>> rows = readSheet(xlsFileName, sheetIndex);
		validateRow(rows, row);
		List<String> rowData = rows.get(row - 1);
		validateColumn(rowData, col);
		return rowData.get(col - 1);
    }
	
	@SimpleFunction(description = "读取某行内容，返回列表。\nxlsFileName: Excel 文件路径名。//开始表明在素材内，/sdcard/开始表明在sdcard上。\nsheetIndex：工作表编号。要读取第几个工作表。\nrow: 第几行")
    public YailList GetRow(String xlsFileName, int sheetIndex, int row) {
		List<List<String>> rows = readSheet(xlsFileName, sheetIndex);
		validateRow(rows, row);
		return YailList.makeList(rows.get(row - 1));
    }
	
	@SimpleFunction(description = "读取某列内容，返回列表。\nxlsFileName: Excel 文件路径名。//开始表明在素材内，/sdcard/开始表明在sdcard上。\nsheetIndex：工作表编号。要读取第几个工作表。\ncol: 第几列")
    public YailList GetColumn(String xlsFileName, int sheetIndex, int col) {
		// All rows are padded to one width, so a col beyond that width fails on the first row. An
		// empty sheet returns an empty list without any check.
		List<List<String>> rows = readSheet(xlsFileName, sheetIndex);
		ArrayList<String> result = new ArrayList<String>();
		for (List<String> rowData : rows) {
			validateColumn(rowData, col);
			result.add(rowData.get(col - 1));
		}
		return YailList.makeList(result);
    }

	@SimpleFunction(description = "创建一个新的 Excel 文件。fileName 为输出路径，sheetName 为首个工作表名称。支持 .xlsx 和 .xls。")
	public void CreateWorkbook(String fileName, String sheetName) {
		Workbook workbook = null;
		try {
			// Resolving the path first rejects "//" asset paths and creates missing parent folders
			// before the extension is checked. An existing file is replaced by a workbook with one
			// sheet.
			File file = resolveWritableFile(fileName);
			workbook = newWorkbook(fileName);
			getOrCreateSheet(workbook, sheetName);
			saveWorkbook(workbook, file);
		} catch (IOException e) {
			// The IOException from mkdirs, writing or replacing the file is not attached to this
			// exception.
			throw new RuntimeException("创建Excel文件失败");
		} finally {
			closeWorkbook(workbook);
		}
	}

	@SimpleFunction(description = "写入单元格。fileName 为 Excel 路径，sheetName 为工作表名称，row/col 从 1 开始。文件不存在时会自动创建。")
	public void WriteCell(final String fileName, final String sheetName, final int row,
			final int col, final Object value) {
		// Indices are checked before updateWorkbook, so a bad row or col never creates or rewrites
		// the file.
		validateRowColumnForWrite(row, col);
		updateWorkbook(fileName, new WorkbookMutator() {
			public void mutate(Workbook workbook) {
				Sheet sheet = getOrCreateSheet(workbook, sheetName);
				setCellValue(getOrCreateCell(sheet, row, col), value);
			}
		});
	}

	@SimpleFunction(description = "写入一整行。fileName 为 Excel 路径，sheetName 为工作表名称，row 从 1 开始，data 为一维列表。")
	public void WriteRow(final String fileName, final String sheetName, final int row,
			final YailList data) {
		// Data always starts at column 1, so only row needs a real check.
		validateRowColumnForWrite(row, 1);
		updateWorkbook(fileName, new WorkbookMutator() {
			public void mutate(Workbook workbook) {
				Sheet sheet = getOrCreateSheet(workbook, sheetName);
				Row targetRow = getOrCreateRow(sheet, row);
				for (int i = 0; i < data.size(); i++) {
					// Item i goes to column i + 1. Existing cells past the end of data keep their
					// values.
					setCellValue(getOrCreateCell(targetRow, i + 1), data.getObject(i));
				}
			}
		});
	}

	@SimpleFunction(description = "写入二维表。fileName 为 Excel 路径，sheetName 为工作表名称，startRow/startCol 从 1 开始，data 为二维列表。")
	public void WriteTable(final String fileName, final String sheetName, final int startRow,
			final int startCol, final YailList data) {
		validateRowColumnForWrite(startRow, startCol);
		updateWorkbook(fileName, new WorkbookMutator() {
			public void mutate(Workbook workbook) {
				Sheet sheet = getOrCreateSheet(workbook, sheetName);
				for (int rowOffset = 0; rowOffset < data.size(); rowOffset++) {
					Object rowObject = data.getObject(rowOffset);
					// A non-list row aborts the mutator before saveWorkbook runs. Rows already
					// written exist only in memory, so the file on disk is left unchanged.
					if (!(rowObject instanceof YailList)) {
						throw new RuntimeException("WriteTable 需要二维列表");
					}
					YailList rowData = (YailList) rowObject;
					for (int colOffset = 0; colOffset < rowData.size(); colOffset++) {
						// With startRow 2 and startCol 3, data item 1's item 0 lands in row 3,
						// column 3.
						setCellValue(getOrCreateCell(sheet, startRow + rowOffset,
								startCol + colOffset), rowData.getObject(colOffset));
					}
				}
			}
		});
	}

	@SimpleFunction(description = "删除指定单元格内容。fileName 为 Excel 路径，sheetName 为工作表名称，row/col 从 1 开始。")
	public void ClearCell(final String fileName, final String sheetName, final int row,
			final int col) {
		validateRowColumnForWrite(row, col);
		updateWorkbook(fileName, new WorkbookMutator() {
			public void mutate(Workbook workbook) {
				// sheetName is used as given, without the trimming or the "Sheet1" default of
				// getOrCreateSheet. A missing sheet, row or cell leaves the content unchanged, but
				// updateWorkbook still saves the workbook.
				Sheet sheet = workbook.getSheet(sheetName);
				if (sheet == null) {
					return;
				}
				Row targetRow = sheet.getRow(row - 1);
				if (targetRow == null) {
					return;
				}
				Cell cell = targetRow.getCell(col - 1);
				if (cell != null) {
					targetRow.removeCell(cell);
				}
			}
		});
	}

	@SimpleFunction(description = "清空指定工作表内容。fileName 为 Excel 路径，sheetName 为工作表名称。")
	public void ClearSheet(final String fileName, final String sheetName) {
		updateWorkbook(fileName, new WorkbookMutator() {
			public void mutate(Workbook workbook) {
				// getSheetIndex returns -1 for a missing name, and then an empty sheet with that
				// name is added. An existing sheet is removed and created again, so it moves to
				// the end of the sheet order.
				int sheetIndex = workbook.getSheetIndex(sheetName);
				if (sheetIndex < 0) {
					workbook.createSheet(sheetName);
					return;
				}
				workbook.removeSheetAt(sheetIndex);
				workbook.createSheet(sheetName);
			}
		});
	}

	@SimpleFunction(description = "返回工作表名称列表。")
	public YailList SheetNames(String fileName) {
		Workbook workbook = null;
		try {
			workbook = loadWorkbook(fileName);
			ArrayList<String> result = new ArrayList<String>();
			// Names come back in the workbook's sheet order, so position k here matches sheetIndex
			// k + 1 in the read functions.
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				result.add(workbook.getSheetAt(i).getSheetName());
			}
			return YailList.makeList(result);
		} catch (IOException e) {
			throw new RuntimeException("找不到文件或者没有相关权限");
		} finally {
			closeWorkbook(workbook);
		}
	}

	protected List<List<String>> readSheet(String fileName, int sheetIndex) {
		// sheetIndex is 1-based and is checked before the file is opened. The upper bound can only
		// be checked after loading.
		if (sheetIndex < 1) {
			throw new RuntimeException("工作表编号必须大于 0");
		}
		Workbook workbook = null;
		try {
			workbook = loadWorkbook(fileName);
			if (sheetIndex > workbook.getNumberOfSheets()) {
				throw new RuntimeException(RANGE_ERROR);
			}
			return readSheetRows(workbook.getSheetAt(sheetIndex - 1), workbook);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(RANGE_ERROR);
		} catch (IOException e) {
			throw new RuntimeException("找不到文件或者没有相关权限");
		} finally {
			closeWorkbook(workbook);
		}
	}

	protected List<List<String>> readSheetRows(Sheet sheet, Workbook workbook) {
		ArrayList<List<String>> result = new ArrayList<List<String>>();
		int maxColumns = 0;
		// The first pass finds the width. getLastCellNum is one past the last cell index, so a row
		// with cells at indices 0 and 4 counts as 5 columns, and rows without cells never raise
		// the maximum.
		int lastRowIndex = sheet.getLastRowNum();
		for (int rowIndex = 0; rowIndex <= lastRowIndex; rowIndex++) {
			Row row = sheet.getRow(rowIndex);
			if (row != null && row.getLastCellNum() > maxColumns) {
				maxColumns = row.getLastCellNum();
			}
		}
		// A sheet whose rows hold no cells yields an empty list, even if row objects exist.
		if (maxColumns == 0) {
			return result;
		}
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		// Missing rows become rows of "" so that list positions still match sheet row numbers.
		for (int rowIndex = 0; rowIndex <= lastRowIndex; rowIndex++) {
			Row row = sheet.getRow(rowIndex);
			ArrayList<String> rowData = new ArrayList<String>();
			for (int colIndex = 0; colIndex < maxColumns; colIndex++) {
				if (row == null) {
					rowData.add("");
					continue;
				}
				// RETURN_BLANK_AS_NULL turns blank cells into null, which formatCellValue renders
				// as "".
				Cell cell = row.getCell(colIndex, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
				rowData.add(formatCellValue(cell, formatter, evaluator));
			}
			result.add(rowData);
		}
		return result;
	}

	/**
	 * Turns maps from column index to text into padded rows. The width is the largest key plus
	 * one: {0:a, 2:c} and {1:b} give [a, "", c] and ["", b, ""].
	 */
	protected List<List<String>> normalizeRows(List<Map<Integer, String>> listMap) {
		ArrayList<List<String>> result = new ArrayList<List<String>>();
		int maxColumns = 0;
		ArrayList<Map<Integer, String>> normalized = new ArrayList<Map<Integer, String>>();
		for (Map<Integer, String> rowMap : listMap) {
			// The TreeMap sorts the keys, so lastKey is the highest column index in the row.
			TreeMap<Integer, String> sorted = new TreeMap<Integer, String>(rowMap);
			normalized.add(sorted);
			if (!sorted.isEmpty()) {
				int currentColumns = sorted.lastKey().intValue() + 1;
				if (currentColumns > maxColumns) {
					maxColumns = currentColumns;
				}
			}
		}
		for (Map<Integer, String> rowMap : normalized) {
			ArrayList<String> row = new ArrayList<String>();
			for (int i = 0; i < maxColumns; i++) {
				String value = rowMap.get(i);
				row.add(value == null ? "" : value);
			}
			result.add(row);
		}
        return result;
    }

	/**
	 * row is 1-based, and valid values run from 1 to rows.size().
	 */
	protected void validateRow(List<List<String>> rows, int row) {
		if (row < 1 || row > rows.size()) {
			throw new RuntimeException(RANGE_ERROR);
		}
	}

	protected void validateColumn(List<String> rowData, int col) {
		if (col < 1 || col > rowData.size()) {
			throw new RuntimeException(RANGE_ERROR);
		}
	}

	// "//" prefix means an asset file, "/sdcard/" is mapped to /mnt/sdcard/
	private InputStream openFile(String filename)throws IOException
    {
        InputStream inputStream;
        // The "//" prefix is removed, and the rest names a file under the companion's asset folder
        // or inside the app's assets.
        if( filename.startsWith("//") ){
            filename = filename.substring(2);
            if( isReplForm ){
				inputStream= new FileInputStream("/mnt/sdcard/AppInventor/assets/"+filename);
            }else{
				AssetManager am = activity.getAssets();
				inputStream = am.open(filename);
			}
        }else if( filename.toLowerCase().startsWith("/sdcard/") ){
            // substring(8) removes the eight-character prefix whatever its case, and keeps the
            // rest of the path as typed.
            filename = "/mnt/sdcard/" + filename.substring(8);
			inputStream = new FileInputStream(filename);
        }else{
			// Other paths are opened as given. A relative path resolves against the process's
			// working directory.
			inputStream = new FileInputStream(filename);
		}
        return inputStream;
    }

	/**
	 * WorkbookFactory detects .xls or .xlsx from the content, not the name. The workbook is fully
	 * built before the stream is closed.
	 */
	protected Workbook loadWorkbook(String fileName) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = openFile(fileName);
			return WorkbookFactory.create(inputStream);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * The file a path names on the device; reads go through openFile, which also opens assets
	 * ("//" prefix). A "/sdcard/" prefix, matched ignoring case, is rewritten to "/mnt/sdcard/": for
	 * example "/SDCARD/a.xls" becomes "/mnt/sdcard/a.xls".
	 */
	protected File resolveReadableFile(String fileName) {
		if (fileName.toLowerCase().startsWith("/sdcard/")) {
			return new File("/mnt/sdcard/" + fileName.substring(8));
		}
		return new File(fileName);
	}

	/**
	 * The extension is matched ignoring case, so "a.XLS" gives an HSSF workbook. It only matters
	 * for new files, because existing files are loaded by content.
	 */
	private Workbook newWorkbook(String fileName) {
		String lower = fileName.toLowerCase();
		if (lower.endsWith(".xls")) {
			return new HSSFWorkbook();
		}
		if (lower.endsWith(".xlsx")) {
			return new XSSFWorkbook();
		}
		throw new RuntimeException("文件扩展名必须是 .xls 或 .xlsx");
	}

	/**
	 * Read-modify-write: the mutator changes an in-memory workbook, so an exception inside it
	 * leaves the file on disk untouched.
	 */
	private void updateWorkbook(String fileName, WorkbookMutator mutator) {
		Workbook workbook = null;
		try {
			File file = resolveWritableFile(fileName);
			// exists() checks the resolved path, and loadWorkbook maps the same name through
			// openFile, which rewrites "/sdcard/" in the same way.
			if (file.exists()) {
				workbook = loadWorkbook(fileName);
			} else {
				workbook = newWorkbook(fileName);
			}
			mutator.mutate(workbook);
			saveWorkbook(workbook, file);
		} catch (IOException e) {
			throw new RuntimeException("写入Excel文件失败");
		} finally {
			closeWorkbook(workbook);
		}
	}

	/**
	 * The asset rejection is a RuntimeException, so it is not rewrapped as an IOException by the
	 * callers. A bare name such as "a.xlsx" has no parent, so no folder is created.
	 */
	private File resolveWritableFile(String fileName) throws IOException {
		if (fileName.startsWith("//")) {
			throw new RuntimeException("素材文件不可写");
		}
		File file = resolveReadableFile(fileName);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("无法创建目录");
		}
		return file;
	}

	// Writes to a temporary file in the target directory, then replaces the target with it
	private void saveWorkbook(Workbook workbook, File file) throws IOException {
		// Using the absolute path gives a bare name a parent directory, so the temporary file sits
		// next to the target.
		File absoluteFile = file.getAbsoluteFile();
		File parent = absoluteFile.getParentFile();
		File tempFile = File.createTempFile("excel-write-", ".tmp", parent);
		OutputStream outputStream = new FileOutputStream(tempFile);
		try {
			workbook.write(outputStream);
			outputStream.flush();
		} finally {
			outputStream.close();
		}
		// If the original cannot be deleted, the temporary file is removed and the original stays
		// as it was.
		boolean hadOriginal = absoluteFile.exists();
		if (hadOriginal && !absoluteFile.delete()) {
			tempFile.delete();
			throw new IOException("无法替换原文件");
		}
		if (!tempFile.renameTo(absoluteFile)) {
			// Once the original is gone, the temp file holds the only copy, so it is kept.
			if (!hadOriginal) {
				tempFile.delete();
			}
			throw new IOException("无法写入目标文件");
		}
	}

	private Sheet getOrCreateSheet(Workbook workbook, String sheetName) {
		// A null or blank name becomes "Sheet1", and other names are trimmed, so " Data " and
		// "Data" refer to the same sheet.
		String safeName = (sheetName == null || sheetName.trim().isEmpty()) ? "Sheet1" : sheetName.trim();
		Sheet sheet = workbook.getSheet(safeName);
		if (sheet == null) {
			sheet = workbook.createSheet(safeName);
		}
		return sheet;
	}

	private Row getOrCreateRow(Sheet sheet, int row) {
		// Callers pass 1-based numbers, and POI indices start at 0.
		Row currentRow = sheet.getRow(row - 1);
		if (currentRow == null) {
			currentRow = sheet.createRow(row - 1);
		}
		return currentRow;
	}

	private Cell getOrCreateCell(Sheet sheet, int row, int col) {
		return getOrCreateCell(getOrCreateRow(sheet, row), col);
	}

	private Cell getOrCreateCell(Row row, int col) {
		Cell cell = row.getCell(col - 1);
		if (cell == null) {
			cell = row.createCell(col - 1);
		}
		return cell;
	}

	/**
	 * Any Number is stored as a numeric double, so 3 becomes 3.0. Booleans are stored as boolean
	 * cells, and every other object is stored as its String.valueOf text.
	 */
	private void setCellValue(Cell cell, Object value) {
		if (value == null) {
			cell.setBlank();
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue(((Boolean) value).booleanValue());
		} else {
			cell.setCellValue(String.valueOf(value));
		}
	}

	/**
	 * DataFormatter gives the text Excel would display for the cell's number format. Formula cells
	 * go through the evaluator, so their computed result is shown and not the formula.
	 */
	private String formatCellValue(Cell cell, DataFormatter formatter, FormulaEvaluator evaluator) {
		if (cell == null) {
			return "";
		}
		if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
			return formatter.formatCellValue(cell);
		}
		if (cell.getCellType() == CellType.FORMULA) {
			return formatter.formatCellValue(cell, evaluator);
		}
		return formatter.formatCellValue(cell);
	}

	private void validateRowColumnForWrite(int row, int col) {
		// Write positions are 1-based. There is no upper bound here, so limits come from POI.
		if (row < 1 || col < 1) {
			throw new RuntimeException("行列编号必须大于 0");
		}
	}

	/**
	 * Close errors are ignored so that they cannot replace the return value or the exception
	 * already leaving the try block.
	 */
	private void closeWorkbook(Workbook workbook) {
		if (workbook != null) {
			try {
				workbook.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Callback for updateWorkbook. Each write function passes an anonymous class that captures its
	 * final parameters.
	 */
	private interface WorkbookMutator {
		void mutate(Workbook workbook);
	}

	/**
	 * Set once by the constructor and read only by openFile.
	 */
	boolean isReplForm = false;

	private final Activity activity;
	
}
