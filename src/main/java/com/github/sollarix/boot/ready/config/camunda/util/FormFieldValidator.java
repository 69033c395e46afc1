/*
 * Checks one submitted form value against its FormFieldDefinition and throws
 * FieldValidationException at the first rule it breaks. validateField is the only public entry: it
 * sends fields whose definition reports isArray() to validateArrayField and all others to
 * validateSingleField. Both dispatch on the field type to per-type checkers, and the array path
 * runs the same checker on every element with the same definition. The class keeps no state
 * besides a logger. The private checkers throw FieldValidationException without declaring it, so
 * that exception must be unchecked.
 */
package com.github.sollarix.boot.ready.config.camunda.util;

import com.github.sollarix.boot.ready.common.util.CollectionUtil;
import com.github.sollarix.boot.ready.common.util.NumberUtil;
import com.github.sollarix.boot.ready.common.util.StringUtil;
import com.github.sollarix.boot.ready.config.camunda.enums.FormFieldTypeEnum;
import com.github.sollarix.boot.ready.config.camunda.model.FieldValidationException;
import com.github.sollarix.boot.ready.config.camunda.model.FormFieldDefinition;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormFieldValidator {

  private static final Logger log = LoggerFactory.getLogger(FormFieldValidator.class);

  /**
   * 校验字段信息是否满足约束.
   */
  public static void validateField(FormFieldDefinition fieldDef, Object fieldValue) throws FieldValidationException {
    // A null definition means no rule applies, so any value, including null, passes silently.
    if (null == fieldDef) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("校验字段 {} ==> {}", fieldDef.getFieldName(), fieldValue);
    }
    // 首先确认是否是数组类型字段
    if (fieldDef.isArray()) {
      validateArrayField(fieldDef, fieldValue);
    } else {
      validateSingleField(fieldDef, fieldValue);
    }
  }

  /**
   * 校验单一字段.
   */
  private static void validateSingleField(FormFieldDefinition fieldDef, Object fieldValue) throws FieldValidationException {
    // Switching on a null type throws NullPointerException, so the definition must carry a type.
    // Scalar and range types go to their own checker; a type with no case here, such as
    // DateRangeArray, leaves through default without any check.
    switch (fieldDef.getType()) {
      case Text:
      case TextArea:
        validateTextTypeField(fieldDef, fieldValue);
        break;
      case Number:
        validateNumberTypeField(fieldDef, fieldValue);
        break;
      case Integer:
        validateIntegerTypeField(fieldDef, fieldValue);
        break;
      case Boolean:
        validateBooleanTypeField(fieldDef, fieldValue);
        break;
      case Select:
      case MultiSelect:
        validateSelectTypeField(fieldDef, fieldValue);
        break;
      case Date:
      case DateRange:
        validateDateTypeField(fieldDef, fieldValue);
        break;
      case DateTime:
      case DateTimeRange:
        validateDateTimeTypeField(fieldDef, fieldValue);
        break;
      case Time:
      case TimeRange:
        validateTimeTypeField(fieldDef, fieldValue);
        break;
      case Image:
        validateImageTypeField(fieldDef, fieldValue);
        break;
      case Attachment:
        validateAttachmentTypeField(fieldDef, fieldValue);
        break;
      case Radio:
        validateRadioTypeField(fieldDef, fieldValue);
        break;
      case Checkbox:
        validateCheckboxTypeField(fieldDef, fieldValue);
        break;
      // Array types reach the array path here too, so a definition whose isArray() is false still
      // gets list handling when its type is an Array constant.
      case TextArray:
      case TextAreaArray:
      case NumberArray:
      case IntegerArray:
      case BooleanArray:
      case SelectArray:
      case MultiSelectArray:
      case DateArray:
      case DateTimeArray:
      case TimeArray:
      case ImageArray:
      case AttachmentArray:
      case RadioArray:
      case CheckboxArray:
        validateArrayField(fieldDef, fieldValue);
        break;
      default:
        return;
    }
  }

  /**
   * 校验数组字段.
   */
  private static void validateArrayField(FormFieldDefinition fieldDef, Object fieldValue) throws FieldValidationException {
    // Only a List is accepted as the container; any other object is rejected, and its simple class
    // name appears in the message.
    if (!Objects.isNull(fieldValue) && !(fieldValue instanceof List)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，需要类型: List，传入类型: " + fieldValue.getClass().getSimpleName());
    }
    // Null and an empty list are treated the same: they fail only for a required field, and
    // otherwise validation stops here without looking at elements.
    if (null == fieldValue || CollectionUtil.isNullOrEmpty((List) fieldValue)) {
      if (fieldDef.isRequired()) {
        throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
      }
      return;
    }
    List arrays = (List) fieldValue;
    // Each element goes to the scalar checker with the whole field definition, so required,
    // length, bound and option rules apply per element; with required set, ["a", null] fails on
    // the null. A non-Array type that arrives through isArray() falls to default after only the
    // container checks.
    switch (fieldDef.getType()) {
      case TextArray:
      case TextAreaArray:
        for (Object val : arrays) {
          validateTextTypeField(fieldDef, val);
        }
        break;
      case NumberArray:
        for (Object val : arrays) {
          validateNumberTypeField(fieldDef, val);
        }
        break;
      case IntegerArray:
        for (Object val : arrays) {
          validateIntegerTypeField(fieldDef, val);
        }
        break;
      case BooleanArray:
        for (Object val : arrays) {
          validateBooleanTypeField(fieldDef, val);
        }
        break;
      case SelectArray:
      case MultiSelectArray:
        for (Object val : arrays) {
          validateSelectTypeField(fieldDef, val);
        }
        break;
      case DateArray:
        for (Object val : arrays) {
          validateDateTypeField(fieldDef, val);
        }
        break;
      case DateTimeArray:
        for (Object val : arrays) {
          validateDateTimeTypeField(fieldDef, val);
        }
        break;
      case TimeArray:
        for (Object val : arrays) {
          validateTimeTypeField(fieldDef, val);
        }
        break;
      case ImageArray:
        for (Object val : arrays) {
          validateImageTypeField(fieldDef, val);
        }
        break;
      case AttachmentArray:
        for (Object val : arrays) {
          validateAttachmentTypeField(fieldDef, val);
        }
        break;
      case RadioArray:
        for (Object val : arrays) {
          validateRadioTypeField(fieldDef, val);
        }
        break;
      case CheckboxArray:
        for (Object val : arrays) {
          validateCheckboxTypeField(fieldDef, val);
        }
        break;
      default:
        return;
    }
  }

  /**
   * 校验文本框字段.
   */
  private static void validateTextTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    // Required means non-null and, for a String, not flagged by StringUtil.isNullOrEmptyTrimed; a
    // required non-String passes this test and is rejected by the type check below.
    if (fieldDef.isRequired() && (Objects.isNull(fieldValue) || (fieldValue instanceof String && StringUtil.isNullOrEmptyTrimed((String) fieldValue)))) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
    if (Objects.isNull(fieldValue)) {
      return;
    }
    if (!(fieldValue instanceof String)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」类型错误，需要类型: String，实际类型: " + fieldValue.getClass().getSimpleName());
    }
    // Length is counted in UTF-16 chars on the untrimmed string, and both bounds are inclusive:
    // with minLength 3 and maxLength 5, "ab" fails, "abc" and "abcde" pass, and "abcdef" fails.
    int strLen = ((String) fieldValue).length();
    if (!Objects.isNull(fieldDef.getMinLength()) && strLen < fieldDef.getMinLength()) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」" + "最少输入" + fieldDef.getMinLength() + "个字符");
    }
    if (!Objects.isNull(fieldDef.getMaxLength()) && strLen > fieldDef.getMaxLength()) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」" + "最多输入" + fieldDef.getMaxLength() + "个字符");
    }
  }

  /**
   * 校验数字框字段.
   */
  private static void validateNumberTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
    if (Objects.isNull(fieldValue)) {
      return;
    }
    BigDecimal val;
    try {
      // Parsing toString() accepts numeric objects and numeric strings alike, including "1e3";
      // anything BigDecimal cannot parse becomes a field error, so an empty string fails even on
      // an optional field.
      val = new BigDecimal(fieldValue.toString());
    } catch (NumberFormatException e) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」无法识别为数字");
    }
    // A bound is broken when NumberUtil.subtract gives a negative double value; the max check
    // swaps the operands. If subtract returns the plain difference, then with min 10 the value 9.5
    // gives -0.5 and fails, while 10 gives 0 and passes, so the bounds are inclusive.
    if (!Objects.isNull(fieldDef.getMin()) && NumberUtil.subtract(val, fieldDef.getMin()).doubleValue() < 0) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」" + "最小值为: " + fieldDef.getMin().toPlainString());
    }
    if (!Objects.isNull(fieldDef.getMax()) && NumberUtil.subtract(fieldDef.getMax(), val).doubleValue() < 0) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」" + "最大值为: " + fieldDef.getMax().toPlainString());
    }
  }

  /**
   * 校验整数字段.
   */
  private static void validateIntegerTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
    if (Objects.isNull(fieldValue)) {
      return;
    }
    Long val;
    try {
      // Long(String) accepts only decimal digits with an optional sign, so "3.0", "1e2", blank
      // text and numbers beyond the long range are reported as not an integer, while an Integer or
      // Long object parses through its toString().
      val = new Long(fieldValue.toString());
    } catch (NumberFormatException e) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」无法识别为整数");
    }
    // Same inclusive bound test as the number checker, with the parsed Long as the operand.
    if (!Objects.isNull(fieldDef.getMin()) && NumberUtil.subtract(val, fieldDef.getMin()).doubleValue() < 0) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」" + "最小值为: " + fieldDef.getMin().toPlainString());
    }
    if (!Objects.isNull(fieldDef.getMax()) && NumberUtil.subtract(fieldDef.getMax(), val).doubleValue() < 0) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」" + "最大值为: " + fieldDef.getMax().toPlainString());
    }
  }

  /**
   * 校验布尔值字段.
   */
  private static void validateBooleanTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
    if (Objects.isNull(fieldValue)) {
      return;
    }
    // Accepts a Boolean object or the strings true and false in any letter case; "1", "yes" and
    // numbers are rejected.
    if (fieldValue instanceof Boolean) {
      return;
    }
    if (fieldValue instanceof String) {
      String bs = (String) fieldValue;
      if ("true".equalsIgnoreCase(bs) || "false".equalsIgnoreCase(bs)) {
        return;
      }
    }
    throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」无法识别为布尔值");
  }

  /**
   * 校验下拉框字段.
   */
  private static void validateSelectTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
    // MultiSelect demands a List even when no options are defined, because this test runs before
    // the early return on missing options.
    if (fieldDef.getType() == FormFieldTypeEnum.MultiSelect && !Objects.isNull(fieldValue) && !(fieldValue instanceof List)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，需要类型: List，传入类型: " + fieldValue.getClass().getSimpleName());
    }
    if (Objects.isNull(fieldValue)) {
      return;
    }
    // With no options configured, any non-null value is accepted.
    if (CollectionUtil.isNullOrEmpty(fieldDef.getOptions())) {
      return;
    }
    // 先收集选项值到set便于后续校验使用。
    Set<String> optionSet = fieldDef.getOptions()
        .stream()
        .map(v -> v.getValue())
        .collect(Collectors.toSet());
    // Values match options by toString(), so an Integer 2 matches the option value "2".
    // SelectArray arrives here with one element at a time, so each element is compared directly.
    if (fieldDef.getType() == FormFieldTypeEnum.Select || fieldDef.getType() == FormFieldTypeEnum.SelectArray) {
      if (!optionSet.contains(fieldValue.toString())) {
        throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，非法选项值: " + fieldValue);
      }
    } else {
      // Reached for MultiSelect and MultiSelectArray. For MultiSelectArray each array element must
      // itself be a List whose items are all option values, for example [["a"], ["b", "c"]].
      if (!(fieldValue instanceof List)) {
        throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，需要类型: List，传入类型: " + fieldValue.getClass().getSimpleName());
      }
      List vals = (List) fieldValue;
      for (Object val : vals) {
        if (!optionSet.contains(val.toString())) {
          throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，非法选项值: " + val);
        }
      }
    }
  }

  /**
   * 校验时间(日期)字段.
   */
  private static void validateDateTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    // Only presence is checked; the format and content of the date are not inspected.
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }

    // A DateRange value must be a List, but its size and items are not checked. Inside a DateArray
    // each element is checked under the type DateArray, so this test does not apply there.
    if (fieldDef.getType() == FormFieldTypeEnum.DateRange && !Objects.isNull(fieldValue) && !(fieldValue instanceof List)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，需要类型: List，传入类型: " + fieldValue.getClass().getSimpleName());
    }
  }

  /**
   * 校验时间(日期)字段.
   */
  private static void validateDateTimeTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }

    // Same rule for DateTimeRange: a List is required, and its contents are not checked.
    if (fieldDef.getType() == FormFieldTypeEnum.DateTimeRange && !Objects.isNull(fieldValue) && !(fieldValue instanceof List)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，需要类型: List，传入类型: " + fieldValue.getClass().getSimpleName());
    }
  }

  /**
   * 校验时间(日期)字段.
   */
  private static void validateTimeTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }

    // Same rule for TimeRange.
    if (fieldDef.getType() == FormFieldTypeEnum.TimeRange && !Objects.isNull(fieldValue) && !(fieldValue instanceof List)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，需要类型: List，传入类型: " + fieldValue.getClass().getSimpleName());
    }
  }

  /**
   * 校验图片字段.
   */
  private static void validateImageTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    // Images are checked for presence only; any non-null object passes.
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
  }

  /**
   * 校验附件字段.
   */
  private static void validateAttachmentTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    // Attachments, like images, are checked for presence only.
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
  }

  /**
   * 校验单选框字段.
   */
  private static void validateRadioTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
    if (Objects.isNull(fieldValue)) {
      return;
    }
    // When no options are configured, any non-null value passes.
    if (CollectionUtil.isNullOrEmpty(fieldDef.getOptions())) {
      return;
    }
    // 先收集选项值到set便于后续校验使用。
    Set<String> optionSet = fieldDef.getOptions()
        .stream()
        .map(v -> v.getValue())
        .collect(Collectors.toSet());
    // Membership is tested on toString(), so the number 1 matches the option "1".
    if (!optionSet.contains(fieldValue.toString())) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，非法选项值: " + fieldValue.toString());
    }
  }

  /**
   * 校验多选框字段.
   */
  private static void validateCheckboxTypeField(FormFieldDefinition fieldDef, Object fieldValue) {
    // An empty list is not null, so it satisfies a required checkbox.
    if (fieldDef.isRequired() && Objects.isNull(fieldValue)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」不能为空");
    }
    // The value must be a List whatever the options are; inside a CheckboxArray this applies to
    // each element, so the field value is a list of lists.
    if (!Objects.isNull(fieldValue) && !(fieldValue instanceof List)) {
      throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，需要类型: List，传入类型: " + fieldValue.getClass().getSimpleName());
    }
    if (Objects.isNull(fieldValue)) {
      return;
    }
    if (CollectionUtil.isNullOrEmpty(fieldDef.getOptions())) {
      return;
    }
    // 先收集选项值到set便于后续校验使用。
    Set<String> optionSet = fieldDef.getOptions()
        .stream()
        .map(v -> v.getValue())
        .collect(Collectors.toSet());
    // Every item must match an option by toString(); the first unknown item is named in the
    // exception.
    List vals = (List) fieldValue;
    for (Object val : vals) {
      if (!optionSet.contains(val.toString())) {
        throw new FieldValidationException("参数「" + fieldDef.getFieldName() + "」错误，非法选项值: " + val);
      }
    }
  }
}
