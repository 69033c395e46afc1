/*
 * Checks ExcelUtil against an in-memory xlsx built by the helpers. The workbook holds a decoy
 * first sheet, a people sheet with a header and two data rows around an empty row, a ranged sheet
 * with a two-row header, and a summary sheet of fixed cells. Annotated classes pick the sheet by
 * name and map columns by header text, by index or as single cells. The tests read lists and
 * objects, expect errors for a missing sheet and for a class with both header kinds, and write
 * rows into a template to read them back.
 */
package com.github.sollarix.boot.ready.common.util.poi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelUtilTest {

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Sheet("people")
    @Header
    @IgnoreEmptyRow
    public static class Person {
        @ColumnName("Name")
        private String name;
        @ColumnName("Age")
        private Integer age;
        @ColumnName("Active")
        private Boolean active;
        /**
         * Column 3 holds Note in the header, but this field is found by position, not by name.
         */
        @ColumnIndex(3)
        private String note;
    }

    @Data
    @Sheet("people")
    @Header
    public static class KeepsEmptyRows {
        @ColumnName("Name")
        private String name;
    }

    /**
     * The header spans rows 0 and 1: Title is found in row 0 and Age in row 1, and data start
     * after the last header row.
     */
    @Data
    @Sheet("ranged")
    @RangeHeader({@RowRange(row = 0), @RowRange(row = 1)})
    public static class Ranged {
        @ColumnName("Title")
        private String title;
        @ColumnName("Age")
        private Integer age;
    }

    /**
     * No header: each field reads one fixed cell, with row and column counted from 0, so (0,1) is
     * "Report" and (1,1) is 12.5.
     */
    @Data
    @Sheet("summary")
    public static class Summary {
        @DataCell(row = 0, column = 1)
        private String title;
        @DataCell(row = 1, column = 1)
        private Double total;
    }

    /**
     * Names a sheet the workbook lacks; the error message must contain "nowhere".
     */
    @Sheet("nowhere")
    public static class Missing {
    }

    @Header
    @RangeHeader(@RowRange(row = 0))
    public static class Both {
    }

    /**
     * Fills cells from column 0 by Java type; numbers are stored as doubles, so the Integer 30
     * becomes 30.0 and the reader must turn it back into an Integer. Any other value, including
     * null, leaves its cell absent.
     */
    private static void row(org.apache.poi.ss.usermodel.Sheet sheet, int index, Object... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof String) {
                row.createCell(i).setCellValue((String) values[i]);
            } else if (values[i] instanceof Number) {
                row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
            } else if (values[i] instanceof Boolean) {
                row.createCell(i).setCellValue((Boolean) values[i]);
            }
        }
    }

    /**
     * Returns the workbook's bytes; withData false gives only headers and fixed cells, which serve
     * as the write template and for readAsObject.
     */
    private static byte[] workbook(boolean withData) throws Exception {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Sheet first = wb.createSheet("first");
            row(first, 0, "not this sheet");
            org.apache.poi.ss.usermodel.Sheet people = wb.createSheet("people");
            // The unmapped Extra column checks that columns without a field are skipped.
            row(people, 0, "Name", "Age", "Active", "Note", "Extra");
            if (withData) {
                row(people, 1, "Tom", 30, true, "n1", "x");
                // Row 2 is left out, giving the empty row that the two people classes treat
                // differently.
                row(people, 3, "Ann", 25, false, "n2", "y");
            }
            org.apache.poi.ss.usermodel.Sheet ranged = wb.createSheet("ranged");
            row(ranged, 0, "Title");
            // An empty first cell leaves Title only in row 0, so each column takes its name from
            // one header row.
            row(ranged, 1, "", "Age");
            row(ranged, 2, "Boss", 50);
            org.apache.poi.ss.usermodel.Sheet summary = wb.createSheet("summary");
            row(summary, 0, "Title", "Report");
            row(summary, 1, "Total", 12.5);
            wb.write(out);
            return out.toByteArray();
        }
    }

    private static InputStream in(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /**
     * Expected objects for both the reading and the writing tests.
     */
    private static final List<Person> PEOPLE = Arrays.asList(new Person("Tom", 30, true, "n1"), new Person("Ann", 25, false, "n2"));

    @Test
    void readsRowsByHeaderNameAndColumnIndex() throws Exception {
        // Compared with equals, so every field, including the positional note, must come back.
        assertThat(ExcelUtil.readAsList(in(workbook(true)), Person.class)).isEqualTo(PEOPLE);
    }

    @Test
    void emptyRowsAreKeptWithoutIgnoreEmptyRow() throws Exception {
        assertThat(ExcelUtil.readAsList(in(workbook(true)), KeepsEmptyRows.class))
                .extracting(KeepsEmptyRows::getName).containsExactly("Tom", null, "Ann");
    }

    @Test
    void rangeHeaderSpansRowsAndDataFollowsTheLast() throws Exception {
        List<Ranged> rows = ExcelUtil.readAsList(in(workbook(true)), Ranged.class);
        // Only the Boss row lies below the two header rows.
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0).getTitle()).isEqualTo("Boss");
        assertThat(rows.get(0).getAge()).isEqualTo(50);
    }

    @Test
    void readsDataCellsIntoOneObject() throws Exception {
        Summary summary = ExcelUtil.readAsObject(in(workbook(false)), Summary.class);
        assertThat(summary.getTitle()).isEqualTo("Report");
        // The numeric cell is read into a Double as 12.5.
        assertThat(summary.getTotal()).isEqualTo(12.5);
    }

    @Test
    void sheetAndHeaderMistakesAreReported() {
        assertThatThrownBy(() -> ExcelUtil.readAsList(in(workbook(true)), Missing.class)).hasMessageContaining("nowhere");
        assertThatThrownBy(() -> ExcelUtil.readAsList(in(workbook(true)), Both.class)).hasMessageContaining("@RangeHeader");
    }

    @Test
    void writtenRowsReadBackAsTheList(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The null element in the middle must not produce a Person on reading, since the result
        // still equals PEOPLE.
        ExcelUtil.writeAsList(Arrays.asList(PEOPLE.get(0), null, PEOPLE.get(1)), in(workbook(false)), out);
        assertThat(ExcelUtil.readAsList(in(out.toByteArray()), Person.class)).isEqualTo(PEOPLE);

        // Path overloads: the template is first saved to a temp file, then filled into a second
        // file and read back by path.
        Path template = dir.resolve("template.xlsx");
        Path output = dir.resolve("out.xlsx");
        try (FileOutputStream file = new FileOutputStream(template.toFile())) {
            file.write(workbook(false));
        }
        ExcelUtil.writeAsList(PEOPLE, template.toString(), output.toString());
        assertThat(ExcelUtil.readAsList(output.toString(), Person.class)).isEqualTo(PEOPLE);
    }
}
