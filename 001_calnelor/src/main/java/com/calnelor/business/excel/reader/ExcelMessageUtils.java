/*
 * Writes the import results back into a copy of the source workbook. For each sheet that has
 * message rows, it adds a status title and a message title after the last header column of the
 * header row, then fills those two columns for every recorded row. Failed rows get a red-font,
 * yellow-fill, wrapped style, and the workbook is saved to the context's target path.
 */
package com.calnelor.business.excel.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExcelMessageUtils {

    private static final Logger log = LoggerFactory.getLogger(ExcelMessageUtils.class);
    public static final String IMPORT_STATUS_COL_NAME = "导入数据状态";
    public static final String IMPORT_MESSAGE_COL_NAME = "错误提示";

    private ExcelMessageUtils(){

    }

    /**
     * The source workbook is reopened, a status column and a message column are appended to each
     * sheet, and the result is saved to the target path, which is returned. When reading or writing
     * fails with an IOException, an incomplete target file is deleted and null is returned.
     */
    public static String write(Context context) {
        // The source is opened as XSSF, so only .xlsx files are handled; both the stream and the
        // workbook are closed by the try-with-resources.
        try(FileInputStream fileInputStream = new FileInputStream(context.getSourceFilePath());
            XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream)) {
            for (Map.Entry<String, MessageRow> entry : context.getMessageRows().entrySet()) {
                XSSFSheet sheet = workbook.getSheet(entry.getKey());
                // Message rows for a sheet name that the workbook lacks are skipped.
                if (sheet == null) {
                    continue;
                }
                Map<String, Integer> sheetHeaderMap = context.getSheetHeaderMap();
                Integer sheetHeaderNum = 0;
                // The stored header number is 1-based and is turned into a 0-based row index: 3
                // becomes row 2, while a missing, null or non-positive value gives row 0.
                if(sheetHeaderMap != null){
                    sheetHeaderNum = sheetHeaderMap.get(sheet.getSheetName());
                    if(sheetHeaderNum != null && sheetHeaderNum > 0){
                        sheetHeaderNum = sheetHeaderNum -1;
                    }else{
                        sheetHeaderNum = 0;
                    }
                }
                // Each sheet gets a new style and font added to the workbook.
                XSSFCellStyle cellStyle = getCellStyle(workbook);
                // The two new columns start at the header width; with 5 header columns they are
                // indexes 5 and 6.
                writeSheet(sheet, entry, context.getHeadMap(entry.getKey()).size(), cellStyle, sheetHeaderNum);
            }
            try (FileOutputStream out = new FileOutputStream(context.getTargetFilePath())) {
                out.flush();
                workbook.write(out);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // Removes any partly written target so a broken file is not left behind.
            FileUtils.deleteQuietly(new File(context.getTargetFilePath()));
            return null;
        }

        return context.getTargetFilePath();
    }


    private static XSSFCellStyle getCellStyle(XSSFWorkbook workbook) {
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        cellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFont(font);
        cellStyle.setWrapText(true);
        return cellStyle;
    }

    private static void writeSheet(XSSFSheet sheet, Map.Entry<String, MessageRow> entry, Integer headSize, XSSFCellStyle cellStyle, Integer headerNum) {
        // The header row receives the two column titles at the same indexes the data rows use.
        XSSFRow hssfRow = sheet.getRow(headerNum); // 表头行
        hssfRow.createCell(headSize).setCellValue(IMPORT_STATUS_COL_NAME);
        hssfRow.createCell(headSize + 1).setCellValue(IMPORT_MESSAGE_COL_NAME);

        for (Map.Entry<Integer, MessageRow.Row> rowEntry : entry.getValue().getRows().entrySet()) {
            // Row-map keys are used directly as 0-based sheet row indexes; indexes with no row in
            // the sheet are skipped.
            hssfRow = sheet.getRow(rowEntry.getKey());
            if (null == hssfRow) {
                continue;
            }
            // Only FAIL rows get the highlight style; every other status is written unstyled.
            if (MessageRow.FAIL.equals(rowEntry.getValue().getStatus())) {
                XSSFCell cell = hssfRow.createCell(headSize);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(rowEntry.getValue().getStatus());
                XSSFCell cellMessage = hssfRow.createCell(headSize + 1);
                cellMessage.setCellStyle(cellStyle);
                cellMessage.setCellValue(rowEntry.getValue().getMessage());
            } else {
                hssfRow.createCell(headSize).setCellValue(rowEntry.getValue().getStatus());
                hssfRow.createCell(headSize + 1).setCellValue(rowEntry.getValue().getMessage());
            }
        }
    }

}
