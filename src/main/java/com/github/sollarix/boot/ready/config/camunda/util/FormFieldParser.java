/*
 * Turns a compact text definition of a form field, such as "label=Name***type=Text(2,20)[5]", into
 * a FormFieldDefinition. parseField splits the text on "***" into key=value pairs and maps each
 * key through FieldAttributeEnum. It passes each recognised pair to parseFrom, which copies simple
 * attributes onto one shared builder and routes the type value by prefix to one of the per-type
 * parsers. Each type parser fully matches the value against its anchored pattern and reads the
 * groups with replaceAll. It then sets the type enum (the array variant when a "[n]" suffix is
 * present), the array length and its bounds, labels, options or file types. The patterns are
 * static and never change; the only state passed between calls is the builder that each step
 * returns.
 */
package com.github.sollarix.boot.ready.config.camunda.util;

import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.github.sollarix.boot.ready.config.camunda.enums.FieldAttributeEnum;
import com.github.sollarix.boot.ready.config.camunda.enums.FormFieldTypeEnum;
import com.github.sollarix.boot.ready.config.camunda.model.FormFieldDefinition;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表单字段字符串定义解析工具
 *
 */
public class FormFieldParser {

    /**
     * Used only for the debug message about attribute keys that FieldAttributeEnum does not
     * recognise.
     */
    private static final Logger log = LoggerFactory.getLogger(FormFieldParser.class);

    /**
     * Regex for the literal separator *** between attributes; each star is escaped because
     * String.split takes a regular expression, so "label=Name***required=true" splits into two
     * pairs.
     */
    private static final String AttrSplitStr = "\\*\\*\\*";

    /**
     * Key is the run of non-'=' characters before the first '=', value is everything after it, so
     * "label=a=b" yields key "label" and value "a=b"; neither side is trimmed, and the dot does
     * not cross a line break.
     */
    private static final Pattern KVPattern = Pattern.compile("([^=]+)=(.*)");

    /**
     * Groups: 1 the optional "(min,max)" part, 2 min length, 3 max length, 4 the optional "[n]"
     * suffix with brackets, 5 the count inside it; either bound and the count may be left empty,
     * as in "Text(,50)[]".
     */
    private static final Pattern TextTypePattern = Pattern.compile("^Text\\s*(\\(\\s*([0-9]+)?\\s*,\\s*([0-9]+)?\\s*\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * Same group layout as TextTypePattern, with the TextArea keyword.
     */
    private static final Pattern TextAreaTypePattern = Pattern.compile("^TextArea\\s*(\\(\\s*([0-9]+)?\\s*,\\s*([0-9]+)?\\s*\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * Groups: 2 min and 4 max as optionally negative decimals, 3 and 5 only their fractional
     * parts, 6 the "[n]" suffix and 7 its count; "Number(-1.5, 10)[2]" gives min "-1.5", max "10"
     * and count "2".
     */
    private static final Pattern NumberTypePattern = Pattern.compile("^Number\\s*(\\(\\s*(-?\\d+(\\.\\d+)?)?\\s*,\\s*(-?\\d+(\\.\\d+)?)?\\s*\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * Bounds here are whole numbers only, so "Integer(1.5,3)" does not match and leaves the
     * builder untouched; groups 2 and 3 are the bounds, 4 and 5 the array suffix and its count.
     */
    private static final Pattern IntegerTypePattern = Pattern.compile("^Integer\\s*(\\(\\s*(-?\\d+)?\\s*,\\s*(-?\\d+)?\\s*\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * Groups 2 and 3 are the true and false labels, any text without a comma; spaces before the
     * comma stay in the label because the greedy class takes them before \s* can, so "Boolean(Yes
     * , No)" gives "Yes ".
     */
    private static final Pattern BooleanTypePattern = Pattern.compile("^Boolean\\s*(\\(\\s*([^,]+)?\\s*,\\s*([^,]+)?\\s*\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * A "~" after the keyword marks a multi-select. Group 2 is the whole option list, 3 and 5
     * single name=label items, 6 the array suffix and 7 its count; the class [^=^,] also keeps '^'
     * out of names and labels.
     */
    private static final Pattern SelectTypePattern = Pattern.compile("^Select~?\\s*(\\(\\s*(([^=^,]+\\s*=\\s*[^=^,]*)?\\s*(,\\s*([^=^,]+\\s*=\\s*[^=^,]*)?\\s*)*)\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    // Date Date~
    private static final Pattern DateTypePattern = Pattern.compile("^Date~?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    // DateTime DateTime~
    private static final Pattern DateTimeTypePattern = Pattern.compile("^DateTime~?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    // Time Time~
    private static final Pattern TimeTypePattern = Pattern.compile("^Time~?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * Image fields take no parameters, only the optional "[n]" suffix in group 1 with its count in
     * group 2.
     */
    private static final Pattern ImageTypePattern = Pattern.compile("^UploadImage\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    // Attachment
    private static final Pattern AttachmentTypePattern = Pattern.compile("^Attachment?\\s*(\\(\\s*(([^,]+)?\\s*(,\\s*([^,]+)?\\s*)*)\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * Same option-list grouping as SelectTypePattern (2 the list, 6 the suffix, 7 the count) but
     * without the "~" variant.
     */
    private static final Pattern RadioTypePattern = Pattern.compile("^Radio\\s*(\\(\\s*(([^=^,]+\\s*=\\s*[^=^,]*)?\\s*(,\\s*([^=^,]+\\s*=\\s*[^=^,]*)?\\s*)*)\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * Identical to RadioTypePattern apart from the Checkbox keyword, so both parsers read the same
     * group numbers.
     */
    private static final Pattern CheckboxTypePattern = Pattern.compile("^Checkbox\\s*(\\(\\s*(([^=^,]+\\s*=\\s*[^=^,]*)?\\s*(,\\s*([^=^,]+\\s*=\\s*[^=^,]*)?\\s*)*)\\))?\\s*(\\[\\s*([0-9]+)?\\s*])?\\s*$");

    /**
     * Returns null for a null or blank definition; otherwise it builds a definition that carries
     * the raw text and field name, even when no attribute was recognised.
     */
    public static FormFieldDefinition parseField(String fieldName, String definition) {
        if (StringUtil.isNullOrEmptyTrimed(definition)) {
            return null;
        }
        // Empty segments, e.g. the middle one in "label=A******required=true", are skipped in the
        // loop below.
        String[] attributes = definition.split(AttrSplitStr);

        FormFieldDefinition.FormFieldDefinitionBuilder builder = FormFieldDefinition.builder().definitionSource(definition).fieldName(fieldName);
        // Attributes are applied in order to the same builder, so with two label= entries the last
        // one wins.
        for (String attributePair : attributes) {
            if (StringUtil.isNullOrEmptyTrimed(attributePair)) {
                continue;
            }
            // A segment without '=' does not match KVPattern, so replaceAll returns it unchanged
            // and both key and value become the whole segment.
            KV kv = parseKVFromAttributePair(attributePair);
            FieldAttributeEnum attributeType = FieldAttributeEnum.of(kv.key);
            // Unrecognised keys are dropped after a debug log, and parsing continues with the next
            // segment.
            if (null == attributeType) {
                if (log.isDebugEnabled()) {
                    log.debug("unknown attribute type: {}", kv.key);
                }
            } else {
                // A type parser whose pattern does not match hands back the builder unchanged, so
                // a malformed type keeps any type set by an earlier segment.
                builder = parseFrom(builder, kv, attributeType);
            }
        }
        // Built once after every segment has been read, so attributes may appear in any order.
        return builder.build();
    }

    /**
     * Copies one recognised attribute onto the builder and returns it; attribute kinds without a
     * case reach default and change nothing.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseFrom(FormFieldDefinition.FormFieldDefinitionBuilder builder,
                                                                            KV kv, FieldAttributeEnum attributeType) {
        switch (attributeType) {
            case LABEL:
                return builder.label(kv.value);
            case REQUIRED:
                // Only the exact, case-sensitive, untrimmed text "true" sets required; "TRUE" or
                // "true " yields false.
                return builder.required(Objects.equals("true", kv.value));
            case REMARK:
                return builder.remark(kv.value);
            case EXTRAS:
                return builder.extras(kv.value);
            case COMPONENT_REFS:
                return builder.componentRefs(kv.value);
            case TYPE: {
                String val = kv.value;
                // An empty or blank type value leaves the builder as it is.
                if (StringUtil.isNullOrEmptyTrimed(val)) {
                    return builder;
                }
                // Overlapping names are tested longest first: "TextArea" must come before "Text",
                // which it starts with; a value with no known prefix falls through to return the
                // builder unchanged.
                if (val.startsWith("TextArea")) {
                    return parseTextAreaTypePattern(builder, val);
                }
                if (val.startsWith("Text")) {
                    return parseTextTypePattern(builder, val);
                }
                if (val.startsWith("Number")) {
                    return parseNumberTypePattern(builder, val);
                }
                if (val.startsWith("Integer")) {
                    return parseIntegerTypePattern(builder, val);
                }
                if (val.startsWith("Boolean")) {
                    return parseBooleanTypePattern(builder, val);
                }
                if (val.startsWith("Select")) {
                    return parseSelectTypePattern(builder, val);
                }
                // DateTime is checked before Date for the same reason; Time cannot clash because
                // "DateTime" does not start with "Time".
                if (val.startsWith("DateTime")) {
                    return parseDateTimeTypePattern(builder, val);
                }
                if (val.startsWith("Date")) {
                    return parseDateTypePattern(builder, val);
                }
                if (val.startsWith("Time")) {
                    return parseTimeTypePattern(builder, val);
                }
                if (val.startsWith("UploadImage")) {
                    return parseImageTypePattern(builder, val);
                }
                if (val.startsWith("Attachment")) {
                    return parseAttachmentTypePattern(builder, val);
                }
                if (val.startsWith("Radio")) {
                    return parseRadioTypePattern(builder, val);
                }
                if (val.startsWith("Checkbox")) {
                    return parseCheckboxTypePattern(builder, val);
                }
                return builder;
            }
            // Other attribute kinds carry no builder setting here.
            default:
                return builder;
        }
    }

    /**
     * Reads both groups with replaceAll rather than group(); on a full-string match this yields
     * just the group text, e.g. "required=true" gives "required" and "true".
     */
    private static KV parseKVFromAttributePair(String attributePair) {
        Matcher matcher = KVPattern.matcher(attributePair);
        String key = matcher.replaceAll("$1");
        String value = matcher.replaceAll("$2");
        return new KV(key, value);
    }

    /**
     * Holds one attribute's untrimmed key and value between parseKVFromAttributePair and
     * parseFrom.
     */
    private static final class KV {

        private final String key;

        private final String value;

        KV(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Parses "Text", "Text(min,max)" and an optional "[n]" suffix; "Text(2,20)[5]" gives
     * TextArray, arrayLength 5, minLength 2 and maxLength 20.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseTextTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Text:
        // Text(min, max)[n]
        Matcher matcher = TextTypePattern.matcher(input);
        // Only a full match counts, so "Text(a,b)" returns the builder as it came.
        if (!matcher.matches()) {
            return builder;
        }

        // After matches() succeeds, replaceAll rewrites the whole input to the group's text, or to
        // an empty string when the group took no part, which is why the checks below test for
        // empty rather than null.
        String minLenS = matcher.replaceAll("$2");
        String maxLenS = matcher.replaceAll("$3");

        String arrFlag = matcher.replaceAll("$4");
        String arrLenS = matcher.replaceAll("$5");

        // The groups are read before this check, and a null builder gives null back; every type
        // parser follows this order.
        if (null == builder) {
            return null;
        }

        // A missing suffix means a single value with arrayLength null; "[]" means an array of
        // unspecified length stored as 0, and "[5]" a length of 5.
        if (StringUtil.isNullOrEmpty(arrFlag)) {
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.Text);
        } else {
            builder.type(FormFieldTypeEnum.TextArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                // A count beyond int range, like "[9999999999]", makes Integer.valueOf throw
                // NumberFormatException, which propagates out of parseField.
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        // Bounds are reset to null when absent, so bounds from an earlier type attribute do not
        // remain on the builder.
        if (StringUtil.isNullOrEmpty(minLenS)) {
            builder = builder.minLength(null);
        } else {
            builder = builder.minLength(Integer.valueOf(minLenS));
        }

        if (StringUtil.isNullOrEmpty(maxLenS)) {
            builder = builder.maxLength(null);
        } else {
            builder = builder.maxLength(Integer.valueOf(maxLenS));
        }

        return builder;
    }

    /**
     * Mirrors parseTextTypePattern with TextArea and TextAreaArray; "TextArea(,200)" gives type
     * TextArea, no minimum, maxLength 200 and arrayLength null.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseTextAreaTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // TextArea:
        // TextArea(min, max)[n]
        Matcher matcher = TextAreaTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String minLenS = matcher.replaceAll("$2");
        String maxLenS = matcher.replaceAll("$3");

        String arrFlag = matcher.replaceAll("$4");
        String arrLenS = matcher.replaceAll("$5");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.TextArea);
        } else {
            builder.type(FormFieldTypeEnum.TextAreaArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        if (StringUtil.isNullOrEmpty(minLenS)) {
            builder = builder.minLength(null);
        } else {
            builder = builder.minLength(Integer.valueOf(minLenS));
        }

        if (StringUtil.isNullOrEmpty(maxLenS)) {
            builder = builder.maxLength(null);
        } else {
            builder = builder.maxLength(Integer.valueOf(maxLenS));
        }

        return builder;
    }

    /**
     * Number(min,max)[n] with decimal bounds; the bounds are read from groups 2 and 4 because 3
     * and 5 hold only the fractional parts.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseNumberTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Number:
        // Number(min, max)[n]
        Matcher matcher = NumberTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String minS = matcher.replaceAll("$2");
        String maxS = matcher.replaceAll("$4");

        String arrFlag = matcher.replaceAll("$6");
        String arrLenS = matcher.replaceAll("$7");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.Number);
        } else {
            builder.type(FormFieldTypeEnum.NumberArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        if (StringUtil.isNullOrEmpty(minS)) {
            builder = builder.min(null);
        } else {
            // BigDecimal keeps the written scale, so "10.50" is stored with two decimals rather
            // than as 10.5.
            builder = builder.min(new BigDecimal(minS));
        }

        if (StringUtil.isNullOrEmpty(maxS)) {
            builder = builder.max(null);
        } else {
            builder = builder.max(new BigDecimal(maxS));
        }

        return builder;
    }

    /**
     * Integer bounds go into the same min and max fields as Number, as BigDecimal;
     * "Integer(-3,)[]" gives IntegerArray, arrayLength 0, min -3 and max null.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseIntegerTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Integer:
        // Integer(min, max)[n]
        Matcher matcher = IntegerTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String minS = matcher.replaceAll("$2");
        String maxS = matcher.replaceAll("$3");

        String arrFlag = matcher.replaceAll("$4");
        String arrLenS = matcher.replaceAll("$5");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.Integer);
        } else {
            builder.type(FormFieldTypeEnum.IntegerArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        if (StringUtil.isNullOrEmpty(minS)) {
            builder = builder.min(null);
        } else {
            builder = builder.min(new BigDecimal(minS));
        }

        if (StringUtil.isNullOrEmpty(maxS)) {
            builder = builder.max(null);
        } else {
            builder = builder.max(new BigDecimal(maxS));
        }

        return builder;
    }

    /**
     * Boolean(trueLabel,falseLabel)[n]; the labels are not trimmed.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseBooleanTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Boolean:
        // Boolean(true label, false label)[n]
        Matcher matcher = BooleanTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String trueLabel = matcher.replaceAll("$2");
        String falseLabel = matcher.replaceAll("$3");

        String arrFlag = matcher.replaceAll("$4");
        String arrLenS = matcher.replaceAll("$5");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.Boolean);
        } else {
            builder.type(FormFieldTypeEnum.BooleanArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        // A missing label falls back to 是 for true and 否 for false, so a plain "Boolean" still
        // gets both labels.
        if (StringUtil.isNullOrEmpty(trueLabel)) {
            builder = builder.trueLabel("是");
        } else {
            builder = builder.trueLabel(trueLabel);
        }

        if (StringUtil.isNullOrEmpty(falseLabel)) {
            builder = builder.falseLabel("否");
        } else {
            builder = builder.falseLabel(falseLabel);
        }

        return builder;
    }

    /**
     * Select(name=label,...)[n], where "Select~" selects the multi-select types; the option list
     * is turned into OptionItems by parseOptions.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseSelectTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Select:
        // Select(itemName=itemLabel,...)[n]
        Matcher matcher = SelectTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        // Group 2 holds the raw list inside the parentheses without its leading spaces, e.g.
        // "a=Apple, b=Banana"; it is empty when there are no parentheses.
        String allItems = matcher.replaceAll("$2");

        String arrFlag = matcher.replaceAll("$6");
        String arrLenS = matcher.replaceAll("$7");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            // 不是数组字段
            builder = builder.arrayLength(null);
            // The "~" is detected only by prefix here, the pattern having already accepted it;
            // "Select~[2]" becomes MultiSelectArray with arrayLength 2.
            if (input.startsWith("Select~")) {
                builder.type(FormFieldTypeEnum.MultiSelect);
            } else {
                builder.type(FormFieldTypeEnum.Select);
            }
        } else {
            // 数组字段
            if (input.startsWith("Select~")) {
                builder.type(FormFieldTypeEnum.MultiSelectArray);
            } else {
                builder.type(FormFieldTypeEnum.SelectArray);
            }
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        // Options are set even when the list is empty, replacing any list left by an earlier type
        // attribute.
        List<FormFieldDefinition.OptionItem> optionItemList = parseOptions(allItems);
        builder = builder.options(optionItemList);

        return builder;
    }

    /**
     * Date[n] or Date~[n]; this pattern has only the suffix group 1 and the count group 2, and '~'
     * selects the range types.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseDateTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Date:
        // Date~[n]
        // ~: 范围值
        Matcher matcher = DateTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String arrFlag = matcher.replaceAll("$1");
        String arrLenS = matcher.replaceAll("$2");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            // 不是数组字段
            builder = builder.arrayLength(null);
            // "Date~" alone gives DateRange, while "Date~[3]" takes the array branch and gives
            // DateRangeArray with arrayLength 3.
            if (input.startsWith("Date~")) {
                builder.type(FormFieldTypeEnum.DateRange);
            } else {
                builder.type(FormFieldTypeEnum.Date);
            }
        } else {
            // 数组字段
            if (input.startsWith("Date~")) {
                builder.type(FormFieldTypeEnum.DateRangeArray);
            } else {
                builder.type(FormFieldTypeEnum.DateArray);
            }
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        return builder;
    }

    /**
     * Same scheme as parseDateTypePattern for DateTime and DateTime~; parseFrom only sends values
     * starting with "DateTime" here.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseDateTimeTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // DateTime:
        // DateTime~[n]
        // ~: 范围值
        Matcher matcher = DateTimeTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String arrFlag = matcher.replaceAll("$1");
        String arrLenS = matcher.replaceAll("$2");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            // 不是数组字段
            builder = builder.arrayLength(null);
            if (input.startsWith("DateTime~")) {
                builder.type(FormFieldTypeEnum.DateTimeRange);
            } else {
                builder.type(FormFieldTypeEnum.DateTime);
            }
        } else {
            // 数组字段
            if (input.startsWith("DateTime~")) {
                builder.type(FormFieldTypeEnum.DateTimeRangeArray);
            } else {
                builder.type(FormFieldTypeEnum.DateTimeArray);
            }
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        return builder;
    }

    /**
     * Same scheme again for Time and Time~, with the types TimeRange, Time and their array
     * variants.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseTimeTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Time:
        // Time~[n]
        // ~: 范围值
        Matcher matcher = TimeTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String arrFlag = matcher.replaceAll("$1");
        String arrLenS = matcher.replaceAll("$2");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            // 不是数组字段
            builder = builder.arrayLength(null);
            if (input.startsWith("Time~")) {
                builder.type(FormFieldTypeEnum.TimeRange);
            } else {
                builder.type(FormFieldTypeEnum.Time);
            }
        } else {
            // 数组字段
            if (input.startsWith("Time~")) {
                builder.type(FormFieldTypeEnum.TimeRangeArray);
            } else {
                builder.type(FormFieldTypeEnum.TimeArray);
            }
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        return builder;
    }

    /**
     * UploadImage[n]: Image without a suffix, ImageArray with one; no other settings are parsed.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseImageTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Image:
        // UploadImage[n]
        Matcher matcher = ImageTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String arrFlag = matcher.replaceAll("$1");
        String arrLenS = matcher.replaceAll("$2");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            // 不是数组字段
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.Image);
        } else {
            // 数组字段
            builder.type(FormFieldTypeEnum.ImageArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        return builder;
    }

    /**
     * Attachment(ext, ext, ...)[n]: the parenthesised list becomes the trimmed fileTypes list,
     * with groups numbered as in the Select pattern.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseAttachmentTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Attachment:
        // Attachment(.jpg, .png, .xls, ...)[n]
        Matcher matcher = AttachmentTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String allItems = matcher.replaceAll("$2");

        String arrFlag = matcher.replaceAll("$6");
        String arrLenS = matcher.replaceAll("$7");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.Attachment);
        } else {
            builder.type(FormFieldTypeEnum.AttachmentArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        // With no parentheses allItems is empty, and "".split(",") returns one empty element, so
        // fileTypes is set to an empty list; length is 0 only for bare commas like
        // "Attachment(,,)", where fileTypes is not set at all.
        String[] items = allItems.split(",");
        if (items.length == 0) {
            return builder;
        }
        List<String> fileTypes = new LinkedList<>();
        for (String item : items) {
            // Blank entries between commas are skipped and the rest trimmed, so "( .jpg , ,.png)"
            // gives [".jpg", ".png"].
            if (StringUtil.isNullOrEmptyTrimed(item)) {
                continue;
            }
            fileTypes.add(item.trim());
        }
        builder = builder.fileTypes(fileTypes);
        return builder;
    }

    /**
     * Radio(name=label,...)[n], read the same way as Select but with no multi-select variant.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseRadioTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Radio:
        // Radio(itemName=itemLabel,...)[n]
        Matcher matcher = RadioTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String allItems = matcher.replaceAll("$2");

        String arrFlag = matcher.replaceAll("$6");
        String arrLenS = matcher.replaceAll("$7");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            // 不是数组字段
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.Radio);
        } else {
            // 数组字段
            builder.type(FormFieldTypeEnum.RadioArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        List<FormFieldDefinition.OptionItem> optionItemList = parseOptions(allItems);
        builder = builder.options(optionItemList);

        return builder;
    }

    /**
     * Checkbox(name=label,...)[n]; mirrors parseRadioTypePattern apart from the Checkbox types.
     */
    private static FormFieldDefinition.FormFieldDefinitionBuilder parseCheckboxTypePattern(FormFieldDefinition.FormFieldDefinitionBuilder builder, String input) {
        // Checkbox:
        // Checkbox(itemName=itemLabel,...)[n]
        Matcher matcher = CheckboxTypePattern.matcher(input);
        if (!matcher.matches()) {
            return builder;
        }

        String allItems = matcher.replaceAll("$2");

        String arrFlag = matcher.replaceAll("$6");
        String arrLenS = matcher.replaceAll("$7");

        if (null == builder) {
            return null;
        }

        if (StringUtil.isNullOrEmpty(arrFlag)) {
            // 不是数组字段
            builder = builder.arrayLength(null);
            builder.type(FormFieldTypeEnum.Checkbox);
        } else {
            // 数组字段
            builder.type(FormFieldTypeEnum.CheckboxArray);
            if (StringUtil.isNullOrEmpty(arrLenS)) {
                builder = builder.arrayLength(0);
            } else {
                builder = builder.arrayLength(Integer.valueOf(arrLenS));
            }
        }

        List<FormFieldDefinition.OptionItem> optionItemList = parseOptions(allItems);
        builder = builder.options(optionItemList);

        return builder;
    }

    /**
     * Turns a comma list of name=label items into OptionItems in their written order; the name is
     * the text before the first '=', the label the rest.
     */
    private static List<FormFieldDefinition.OptionItem> parseOptions(String itemS) {
        String[] items = itemS.split(",");
        // split drops trailing empty strings, so only bare commas such as "," reach this immutable
        // empty list; an empty string gives one empty element and ends as an empty LinkedList
        // below.
        if (items.length == 0) {
            return ImmutableList.of();
        }
        List<FormFieldDefinition.OptionItem> optionItemList = new LinkedList<>();
        for (String item : items) {
            if (StringUtil.isNullOrEmpty(item)) {
                continue;
            }
            // Names and labels keep their spaces: in "a=Apple, b = Banana" the second item yields
            // name " b " and label " Banana".
            Matcher itemMatcher = KVPattern.matcher(item);
            String value = itemMatcher.replaceAll("$1");
            String label = itemMatcher.replaceAll("$2");
            // An item whose name is blank after trimming is dropped, while an item with an empty
            // label such as "c=" is kept with label "".
            if (StringUtil.isNullOrEmptyTrimed(value)) {
                continue;
            }
            // OptionItem takes the name first and the label second.
            optionItemList.add(new FormFieldDefinition.OptionItem(value, label));
        }
        return optionItemList;
    }
}
