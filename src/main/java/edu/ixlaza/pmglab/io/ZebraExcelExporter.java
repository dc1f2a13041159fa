package edu.ixlaza.pmglab.io;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes a table to an Excel (.xls) sheet: a bold header row, then the rows with every other one
 * shaded. A sheet holds at most 65,536 rows; rows beyond that are refused.
 */
public class ZebraExcelExporter {
    /**
     * The header row counts toward this limit.
     */
    private static final int MAX_ROWS = 65536;

    WritableWorkbook workbook;
    WritableSheet sheet;
    WritableCellFormat headerFormat;
    WritableCellFormat shadedFormat;
    int row = 0;

    /**
     * For {@link #exportToExcel(File, File)} only.
     */
    public ZebraExcelExporter() {
    }

    /**
     * Starts a workbook at file with one sheet whose first row is header.
     */
    public ZebraExcelExporter(File file, String[] header) throws IOException, WriteException {
        open(file);
        addRow(header, headerFormat);
    }

    private void open(File file) throws IOException, WriteException {
        workbook = Workbook.createWorkbook(file);
        sheet = workbook.createSheet("Sheet1", 0);
        headerFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD));
        shadedFormat = new WritableCellFormat();
        shadedFormat.setBackground(Colour.GREY_25_PERCENT);
    }

    /**
     * Returns false both when the row is refused and after the row that fills the sheet, so the
     * caller stops before making a further attempt.
     */
    private boolean addRow(String[] cells, WritableCellFormat format) throws WriteException {
        if (row >= MAX_ROWS) {
            return false;
        }

        for (int i = 0; i < cells.length; i++) {
            // A null cell is written as empty text.
            String cell = cells[i] == null ? "" : cells[i];
            sheet.addCell(format == null ? new Label(i, row, cell) : new Label(i, row, cell, format));
        }
        row++;
        return row < MAX_ROWS;
    }

    /**
     * Adds a row of values.
     *
     * @return false once the sheet is full; later rows are not added
     */
    public boolean addRow(String[] cells) throws WriteException {
        // rows 2, 4, ... of the data are shaded
        return addRow(cells, row % 2 == 0 ? shadedFormat : null);
    }

    /**
     * Writes and closes the workbook.
     */
    public void close() throws IOException, WriteException {
        workbook.write();
        workbook.close();
    }

    /**
     * Copies a tab-separated file, whose first line is the header, into a workbook.
     */
    public void exportToExcel(File tsvFile, File excelFile) throws IOException {
        try (ReaderStream reader = LiveFile.of(tsvFile).openAsText()) {
            Bytes line = reader.readline();
            // The workbook is created only after the first line has been read. An empty input
            // still produces a workbook with an empty sheet.
            open(excelFile);
            if (line != null) {
                // split with -1 keeps trailing empty fields so the columns stay aligned: "a\t\t"
                // gives three cells. The loop that follows stops at the end of input or once the
                // sheet is full, leaving later lines unread.
                addRow(line.toString().split("\t", -1), headerFormat);
                while ((line = reader.readline()) != null && addRow(line.toString().split("\t", -1))) ;
            }
            close();
        } catch (WriteException e) {
            // WriteException is wrapped so callers only handle IOException.
            throw new IOException(e);
        }
    }
}
