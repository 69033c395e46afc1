/*
 * Names the form field types: every scalar type has a matching Array constant, and
 * FormFieldValidator switches on these constants to choose the check it applies to a value.
 */
package com.github.sollarix.boot.ready.config.camunda.enums;

public enum FormFieldTypeEnum {

  Text, TextArray, TextArea, TextAreaArray,

  Number, NumberArray, Integer, IntegerArray,

  Boolean, BooleanArray,

  Select, SelectArray, MultiSelect, MultiSelectArray,

  Date, DateArray, DateRange, DateRangeArray,

  DateTime, DateTimeArray, DateTimeRange, DateTimeRangeArray,

  Time, TimeArray, TimeRange, TimeRangeArray,

  Image, ImageArray, Attachment, AttachmentArray,

  Radio, RadioArray, Checkbox, CheckboxArray;
}
