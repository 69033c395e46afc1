/*
 * Maps Excel sheets to annotated beans and back, using hutool's ExcelReader over Apache POI. The
 * list reader and the list writer share one setup. getSheet picks the sheet from @Sheet, and the
 * @Header or @RangeHeader rows are scanned cell by cell through mapField to build a
 * field-name-to-column map. Each data row is then copied into a new bean, or written from a list
 * element, starting at the data row. readAsObject skips headers and fills single cells named by
 * @DataCell. getCellValue and convertCellValue convert in each direction.
 */
package com.github.sollarix.boot.ready.common.util.poi;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.poi.excel.ExcelReader;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * 简单Excel读写
 */
public class ExcelUtil {

    private final static Logger log = LoggerFactory.getLogger(ExcelUtil.class);


    /**
     * 读取excel文件数据，并转换为{@link List<T>}类型
     *
     * @param ips    要读入的inputStream，记得调用者应负责关闭
     * @param target 目标类字节码
     * @param <T>    目标类字节码
     * @return 若无任何数据则返回空集合，不会为null
     * @throws Exception 抛出异常
     */
    public static <T> List<T> readAsList(InputStream ips, Class<T> target) throws Exception {


        // The whole workbook is loaded from the stream; getSheet then picks the target sheet and
        // throws if a named @Sheet is absent.
        ExcelReader reader = cn.hutool.poi.excel.ExcelUtil.getReader(ips);
        Sheet targetSheet = getSheet(reader, target);


        Header headerAn = target.getAnnotation(Header.class);
        RangeHeader rangeHeaderAn = target.getAnnotation(RangeHeader.class);
        IgnoreEmptyRow ignoreEmptyRow = target.getAnnotation(IgnoreEmptyRow.class);
        if (null != headerAn && null != rangeHeaderAn) {
            throw new RuntimeException("@Header和@RangeHeader不能同时声明");
        }
        // Used when no header annotation exists; the field map then stays empty, so each row
        // yields a bean with default fields, or none under @IgnoreEmptyRow.
        int dataStartRow = 1;
        Map<String, Integer> fieldColumnIndexMap = new HashMap<>();

        // 告诉系统数据从哪里开始读
        if (null != rangeHeaderAn) {
            // An explicit dataStartRow wins; otherwise each RowRange overwrites it below, so the
            // last listed row decides, e.g. rows {0, 1} start data at 2 but {1, 0} at 1.
            if (rangeHeaderAn.dataStartRow() >= 0) {
                dataStartRow = rangeHeaderAn.dataStartRow();
            }
            RowRange[] value = rangeHeaderAn.value();
            if (null != value && value.length > 0) {
                for (RowRange rowRange : value) {
                    if (rangeHeaderAn.dataStartRow() < 0) {
                        dataStartRow = rowRange.row() + 1;
                    }
                    // A listed header row with no cells in the sheet is a hard error rather than
                    // an empty mapping.
                    Row row = targetSheet.getRow(rowRange.row());
                    if (null == row) {
                        throw new RuntimeException("找不到标题定义行: " + rowRange.row());
                    }
                    // Every existing cell of the row goes through mapField, so a name found in
                    // several header rows maps to the column scanned last.
                    Iterator<Cell> cellIterator = row.cellIterator();
                    while (cellIterator.hasNext()) {
                        Cell cell = cellIterator.next();
                        mapField(cell, fieldColumnIndexMap, target);
                    }
                }
            }
        }

        // 告诉系统数据从哪里开始读
        if (null != headerAn) {
            // Example: @Header(2) reads headers from row 2 and data from row 3; @Header(value = 2,
            // dataStartRow = 5) starts data at 5.
            dataStartRow = (headerAn.dataStartRow() < 0) ? headerAn.value() + 1 : headerAn.dataStartRow();
            int headerRow = headerAn.value();
            Row row = targetSheet.getRow(headerRow);
            if (null == row) {
                throw new RuntimeException("找不到标题定义行: " + headerRow);
            }
            Iterator<Cell> cellIterator = row.cellIterator();
            while (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                mapField(cell, fieldColumnIndexMap, target);
            }
        }

        List<T> resultList = new ArrayList<>();
        int lastRowNum = targetSheet.getLastRowNum();
        boolean allEmpty = true;
        for (int i = dataStartRow; i <= lastRowNum; i++) {
            Row row = targetSheet.getRow(i);
            // Needs an accessible no-argument constructor; a bean is built for every row, even one
            // later dropped as empty.
            T o = target.newInstance();

            for (Map.Entry<String, Integer> entry : fieldColumnIndexMap.entrySet()) {
                // 不存在的行视为空行
                Cell cell = null == row ? null : row.getCell(entry.getValue());
                // getCellValue dereferences the cell, so a missing row or cell throws here and the
                // catch leaves that field at its default without clearing allEmpty; copyProperty
                // failures are swallowed the same way.
                try {
                    Object cellValue = getCellValue(cell);
                    // A cell counts as filled when it yields any non-string value, including false
                    // or 0.0, or a non-empty string; blank, formula and error cells yield null and
                    // count as empty.
                    if (!(cellValue instanceof String) && null != cellValue || (cellValue instanceof String && !StringUtil.isNullOrEmpty((String) cellValue))) {
                        allEmpty = false;
                    }
                    // copyProperty sets by property name through the setter and converts to the
                    // property type, so a numeric cell arrives as Double and is converted for an
                    // int property.
                    BeanUtils.copyProperty(o, entry.getKey(), cellValue);
                } catch (Exception ignored) {
                }
            }
            // The row is kept unless @IgnoreEmptyRow is present with value true and no mapped cell
            // was filled.
            if (null == ignoreEmptyRow || !ignoreEmptyRow.value() || !allEmpty) {
                resultList.add(o);
            }
            // The flag is declared outside the row loop, so it must be reset before the next row.
            allEmpty = true;
        }
        reader.close();
        return resultList;
    }


    /**
     * 读取excel文件数据，并转换为{@link List<T>}类型
     *
     * @param path   文件路径绝对路径或者相对路径
     * @param target 目标类字节码
     * @param <T>    目标类字节码
     * @return 若无任何数据则返回空集合，不会为null
     * @throws Exception 抛出异常
     */
    public static <T> List<T> readAsList(String path, Class<T> target) throws Exception {
        try (InputStream ips = new FileInputStream(path)) {
            return readAsList(ips, target);
        }
    }

    /**
     * Maps a @ColumnName field to this cell's column when the names match, and a @ColumnIndex field
     * to its own index. Only fields declared directly on target are scanned, not inherited ones.
     */
    private static void mapField(Cell cell, Map<String, Integer> fieldColumnIndexMap, Class<?> target) {
        // Header text is trimmed and compared exactly, case included; POI's getStringCellValue
        // throws on numeric cells, so header rows must hold text or blank cells.
        String cellValue = StringUtil.trimSafe(cell.getStringCellValue());
        CellAddress address = cell.getAddress();
        Field[] declaredFields = target.getDeclaredFields();
        for (Field field : declaredFields) {
            ColumnName cn = field.getAnnotation(ColumnName.class);
            ColumnIndex ci = field.getAnnotation(ColumnIndex.class);
            // The conflict check runs on the first header cell scanned, so it fails even when no
            // header text matches.
            if (null != cn && null != ci) {
                throw new RuntimeException("字段" + target.getName() + "." + field.getName() + ":注解@ColumnName和@ColumnIndex不能同时声明");
            }
            // A @ColumnIndex field maps to its fixed column whichever cell is being scanned;
            // repeated puts store the same value.
            if (null != ci) {
                fieldColumnIndexMap.put(field.getName(), ci.value());
            } else {
                if (null != cn) {
                    // On a match the cell's own column is stored; if one name appears in several
                    // header cells the last scanned wins, e.g. columns 1 and 4 map to 4.
                    if (Objects.equals(cn.value(), cellValue)) {
                        fieldColumnIndexMap.put(field.getName(), address.getColumn());
                    }
                }
            }
        }
    }

    /**
     * 读取excel文件数据，并转换为{@link T}类型
     *
     * @param ips    要读入的inputStream，记得调用者应负责关闭
     * @param target 目标类字节码
     * @param <T>    目标类字节码
     * @return 目标对象
     * @throws Exception 抛出异常
     */
    public static <T> T readAsObject(InputStream ips, Class<T> target) throws Exception {
        ExcelReader reader = cn.hutool.poi.excel.ExcelUtil.getReader(ips);
        Sheet targetSheet = getSheet(reader, target);

        T o = target.newInstance();
        // Only fields declared on target itself are considered; fields without @DataCell keep
        // their defaults.
        Field[] fields = target.getDeclaredFields();

        for (Field field : fields) {
            DataCell an = field.getAnnotation(DataCell.class);
            if (null != an) {
                Row row = targetSheet.getRow(an.row());
                if (null == row) {
                    log.warn("行" + an.row() + "不存在");
                    continue;
                }
                // getLastCellNum is one past the last cell index, e.g. cells 0 to 4 give 5, so
                // column 5 passes here, getCell returns null and the catch below leaves the field
                // unset without a warning.
                if (row.getLastCellNum() < an.column()) {
                    log.warn("列" + an.column() + "不存在");
                    continue;
                }
                Cell cell = row.getCell(an.column());
                try {
                    // Conversion or setter failures are swallowed, leaving the field at its
                    // default.
                    BeanUtils.copyProperty(o, field.getName(), getCellValue(cell));
                } catch (Exception ignored) {
                }
            }
        }
        reader.close();
        return o;
    }

    /**
     * 读取excel文件数据，并转换为{@link T}类型
     *
     * @param path   文件路径绝对路径或者相对路径
     * @param target 目标类字节码
     * @param <T>    目标类字节码
     * @return 目标对象
     * @throws Exception 抛出异常
     */
    public static <T> T readAsObject(String path, Class<T> target) throws Exception {
        try (InputStream ips = Files.newInputStream(Paths.get(path))) {
            return readAsObject(ips, target);
        }
    }

    /**
     * 写excel文件数据，数据为{@link List}。
     * <p>
     * 如果需要使用模板，则需要定义{@link Header}(或{@link RangeHeader})，输入模板text与list中的栏位一一对应。
     * <p>
     * 如果写入数据时需要忽略空行，标注{@link IgnoreEmptyRow}注解，空行也会被跳过不写入。
     *
     * @param list      数据集合
     * @param ips       模板的输入流，记得调用者应负责关闭
     * @param ops       输出流，记得调用者应负责关闭
     * @param <T>       集合泛型
     */
    public static <T> void writeAsList(List<T> list, InputStream ips, OutputStream ops) {
        // A null or empty list writes nothing to ops, not even the template.
        if (CollectionUtil.isNullOrEmpty(list)) {
            return;
        }
        T firstNonNullObj = null;
        // The first non-null element's class supplies every annotation and the field map; a list
        // holding only nulls fails on getClass with a NullPointerException.
        for (T t : list) {
            if (null != t) {
                firstNonNullObj = t;
                break;
            }
        }
        final Class<?> target = firstNonNullObj.getClass();
        // The template is loaded as a workbook and rows are written into its sheet, so template
        // rows outside the written range are kept.
        ExcelReader reader = cn.hutool.poi.excel.ExcelUtil.getReader(ips);
        Sheet targetSheet = getSheet(reader, target);


        Header headerAn = target.getAnnotation(Header.class);
        RangeHeader rangeHeaderAn = target.getAnnotation(RangeHeader.class);
        IgnoreEmptyRow ignoreEmptyRow = target.getAnnotation(IgnoreEmptyRow.class);
        if (null != headerAn && null != rangeHeaderAn) {
            throw new RuntimeException("@Header和@RangeHeader不能同时声明");
        }
        // Header handling mirrors readAsList, including the last-listed-row rule for @RangeHeader.
        int dataStartRow = 1;
        Map<String, Integer> fieldColumnIndexMap = new HashMap<>();

        // 告诉系统数据从哪里开始写
        if (null != rangeHeaderAn) {
            if (rangeHeaderAn.dataStartRow() >= 0) {
                dataStartRow = rangeHeaderAn.dataStartRow();
            }
            RowRange[] value = rangeHeaderAn.value();
            if (null != value && value.length > 0) {
                for (RowRange rowRange : value) {
                    if (rangeHeaderAn.dataStartRow() < 0) {
                        dataStartRow = rowRange.row() + 1;
                    }
                    Row row = targetSheet.getRow(rowRange.row());
                    if (null == row) {
                        throw new RuntimeException("找不到标题定义行: " + rowRange.row());
                    }
                    Iterator<Cell> cellIterator = row.cellIterator();
                    while (cellIterator.hasNext()) {
                        Cell cell = cellIterator.next();
                        mapField(cell, fieldColumnIndexMap, target);
                    }
                }
            }
        }

        // 告诉系统数据从哪里开始写
        if (null != headerAn) {
            dataStartRow = (headerAn.dataStartRow() < 0) ? headerAn.value() + 1 : headerAn.dataStartRow();
            int headerRow = headerAn.value();
            Row row = targetSheet.getRow(headerRow);
            if (null == row) {
                throw new RuntimeException("找不到标题定义行: " + headerRow);
            }
            Iterator<Cell> cellIterator = row.cellIterator();
            while (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                mapField(cell, fieldColumnIndexMap, target);
            }
        }

        // rowNo counts written rows only, so skipped nulls leave no gap: with data starting at 3,
        // [a, null, b] under @IgnoreEmptyRow puts a at row 3 and b at row 4.
        int rowNo = 0;
        for (int i = 0; i < list.size(); i++) {
            T o = list.get(i);
            // Here an empty row means a null element, not a bean with empty fields; without
            // @IgnoreEmptyRow a null element still gets a row of blank cells, because
            // convertCellValue fails on it and the error is only printed.
            if (null == ignoreEmptyRow || !ignoreEmptyRow.value() || null != o) {
                Row row = targetSheet.createRow(dataStartRow + (rowNo++));
                for (Map.Entry<String, Integer> entry : fieldColumnIndexMap.entrySet()) {
                    Cell cell = row.createCell(entry.getValue());
                    try {
                        convertCellValue(o, entry.getKey(), cell);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The writer works on the reader's workbook, so the template plus the new rows goes to
        // ops; the true argument asks hutool to close ops afterwards.
        reader.getWriter().flush(ops, true);
        reader.close();
    }


    /**
     * 写excel文件数据，数据为{@link List}。
     * <p>
     * 如果需要使用模板，则需要定义{@link Header}(或{@link RangeHeader})，输入模板text与list中的栏位一一对应。
     * <p>
     * 如果写入数据时需要忽略空行，标注{@link IgnoreEmptyRow}注解，空行也会被跳过不写入。
     *
     * @param list             数据集合
     * @param templateFilePath 模板文件路径绝对路径或者相对路径
     * @param outputFilePath   输出文件路径绝对路径或者相对路径
     * @param <T>              集合泛型
     * @throws Exception 抛出异常
     */
    public static <T> void writeAsList(List<T> list, String templateFilePath, String outputFilePath) throws Exception {
        // The output file is created or truncated when opened; both streams are closed when
        // writing ends or throws.
        try (InputStream ips = new FileInputStream(templateFilePath);
             OutputStream ops = new FileOutputStream(outputFilePath)) {
            writeAsList(list, ips, ops);
        }
    }


    /**
     * 根据{@link com.github.sollarix.boot.ready.common.util.poi.Sheet}注解获取目标sheet。
     */
    private static <T> Sheet getSheet(ExcelReader reader, Class<T> target) {
        List<Sheet> sheets = reader.getSheets();
        com.github.sollarix.boot.ready.common.util.poi.Sheet sheetAn = target.getAnnotation(com.github.sollarix.boot.ready.common.util.poi.Sheet.class);
        // The annotation value is trimmed, but sheet names are compared as they are,
        // case-sensitively.
        String sheetName = (null != sheetAn) ? StringUtil.trim(sheetAn.value()) : null;
        Sheet targetSheet;
        if (StringUtil.isNullOrEmpty(sheetName)) {
            // Without @Sheet, or with an empty trimmed name, the first sheet is used.
            targetSheet = sheets.get(0);
        } else {
            targetSheet = sheets.stream()
                    .filter(v -> Objects.equals(v.getSheetName(), sheetName))
                    .findFirst().orElse(null);
            if (null == targetSheet) {
                throw new RuntimeException("无法找到sheet: \"" + sheetName + "\"");
            }
        }
        return targetSheet;
    }

    /**
     * 获取excel单元格值并转换为java对象。
     *
     * @param cell 目标单元格
     * @return java对象
     */
    private static Object getCellValue(Cell cell) {
        // A null cell throws NullPointerException here; callers rely on their catch blocks for
        // missing cells.
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            // Numbers always come back as Double, e.g. 42 becomes 42.0; date-formatted numbers
            // become java.util.Date.
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return DateUtil.getJavaDate(cell.getNumericCellValue());
                } else {
                    return cell.getNumericCellValue();
                }
            case BLANK:
            // Formula cells yield null rather than a computed result, so they read as empty.
            case FORMULA:
            case _NONE:
            case ERROR:
                return null;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                throw new RuntimeException("不支持的单元格格式: " + cell.getCellType());
        }
    }


    /**
     * 写入excel单元格值。
     *
     * @param o         回写对象
     * @param fieldName 回写字段
     * @param cell      目标单元格
     */
    private static void convertCellValue(Object o, String fieldName, Cell cell) {
        // findField also searches superclasses, and ReflectUtil reads the field directly rather
        // than through a getter.
        Field field = ReflectionUtils.findField(o.getClass(), fieldName);
        Class<?> type = field.getType();
        Object val = ReflectUtil.getFieldValue(o, field);

        // A null value writes an empty string cell rather than leaving the cell blank.
        if (null == val) {
            cell.setCellValue("");
            return;
        }
        // The branch follows the declared field type, not the value: primitive int or boolean
        // fields do not match, so int 5 is written as the text "5" while Integer 5 becomes the
        // number 5.0.
        if (Number.class.isAssignableFrom(type)) {
            cell.setCellValue(((Number) val).doubleValue());
        } else if (Date.class.isAssignableFrom(type)) {
            cell.setCellValue((Date) val);
        } else if (LocalDate.class.isAssignableFrom(type)) {
            cell.setCellValue((LocalDate) val);
        } else if (LocalDateTime.class.isAssignableFrom(type)) {
            cell.setCellValue((LocalDateTime) val);
        } else if (Calendar.class.isAssignableFrom(type)) {
            cell.setCellValue((Calendar) val);
        } else if (Boolean.class.isAssignableFrom(type)) {
            cell.setCellValue((Boolean) val);
        } else {
            // Any other type, including String and enums, is written as its toString text.
            cell.setCellValue(val.toString());
        }
    }

}
