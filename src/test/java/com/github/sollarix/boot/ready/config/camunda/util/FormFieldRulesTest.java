/*
 * Parses single field definitions with FormFieldParser and validates values against them with
 * FormFieldValidator. A definition is a run of key=value attributes joined by ***. Its type
 * carries the field kind plus optional arguments in parentheses, a ~ suffix for the range or
 * multi-value variant and a [n] suffix for arrays. Each test pairs parsed attributes with values
 * that must pass or fail. A failure must match the whole message, which begins with a fixed prefix
 * that names the field f.
 */
package com.github.sollarix.boot.ready.config.camunda.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.github.sollarix.boot.ready.config.camunda.enums.FormFieldTypeEnum;
import com.github.sollarix.boot.ready.config.camunda.model.FieldValidationException;
import com.github.sollarix.boot.ready.config.camunda.model.FormFieldDefinition;
import com.github.sollarix.boot.ready.config.camunda.model.FormFieldDefinition.OptionItem;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class FormFieldRulesTest {

    private static FormFieldDefinition field(String definition) {
        return FormFieldParser.parseField("f", definition);
    }

    /**
     * Validates each value on its own, labelling the assertion with the value so a failure shows
     * which one broke.
     */
    private static void passes(String definition, Object... values) {
        for (Object value : values) {
            assertThatCode(() -> FormFieldValidator.validateField(field(definition), value)).as("%s", value)
                    .doesNotThrowAnyException();
        }
    }

    private static void fails(String definition, Object value, String message) {
        assertThatThrownBy(() -> FormFieldValidator.validateField(field(definition), value))
                .isInstanceOf(FieldValidationException.class).hasMessage("参数「f」" + message);
    }

    @Test
    void definitionAttributes() {
        // Only the first = splits key from value, so label=a=b keeps a=b; the unknown key is
        // ignored, and the empty lower bound in (,9) leaves minLength null.
        FormFieldDefinition f = field("label=a=b***required=true***remark=r***unknown=x***type=TextArea(,9)");
        assertThat(f.getLabel()).isEqualTo("a=b");
        assertThat(f.isRequired()).isTrue();
        assertThat(f.getRemark()).isEqualTo("r");
        assertThat(f.getType()).isEqualTo(FormFieldTypeEnum.TextArea);
        assertThat(f.getMinLength()).isNull();
        assertThat(f.getMaxLength()).isEqualTo(9);
        // required is true only for the exact lowercase text true; a blank definition parses to
        // null.
        assertThat(field("required=TRUE").isRequired()).isFalse();
        assertThat(field(" ")).isNull();
    }

    @Test
    void requiredValues() {
        fails("required=true***type=Text", null, "不能为空");
        // A whitespace-only string counts as empty, as does an empty list for an array type.
        fails("required=true***type=Text", "  ", "不能为空");
        fails("required=true***type=Number", null, "不能为空");
        fails("required=true***type=UploadImage", null, "不能为空");
        fails("required=true***type=Text[]", Collections.emptyList(), "不能为空");
        // Without required, null passes even though the length rule would reject a short value.
        passes("type=Text(2,5)", (Object) null);
    }

    @Test
    void textLengths() {
        passes("type=Text(2,5)", "ab", "abcde");
        fails("type=Text(2,5)", "a", "最少输入2个字符");
        fails("type=Text(2,5)", "abcdef", "最多输入5个字符");
        fails("type=TextArea(,3)", "abcd", "最多输入3个字符");
        // Text accepts only a String; an Integer fails with a type message and is not converted.
        fails("type=Text", 5, "类型错误，需要类型: String，实际类型: Integer");
    }

    @Test
    void numberAndIntegerBounds() {
        assertThat(field("type=Number(-1.5,10)").getMin()).isEqualTo(new BigDecimal("-1.5"));
        // Number takes Doubles, Integers and numeric strings, and both bounds are inclusive: -1.5
        // and 1e1, which is 10, pass, while 10.01 fails.
        passes("type=Number(-1.5,10)", -1.5, 10, "1e1");
        fails("type=Number(-1.5,10)", "10.01", "最大值为: 10");
        fails("type=Number(-1.5,10)", -2, "最小值为: -1.5");
        fails("type=Number", "abc", "无法识别为数字");
        // Integer accepts the string 3 and a Long, but rejects the Double 3.0 even though its
        // value is whole.
        passes("type=Integer(1,3)", 1, "3");
        fails("type=Integer(1,3)", 0, "最小值为: 1");
        fails("type=Integer(1,3)", 4L, "最大值为: 3");
        fails("type=Integer", 3.0, "无法识别为整数");
    }

    @Test
    void booleanLabelsAndValues() {
        // The first argument sets the true label to Yes, while the empty second one keeps the
        // default false label.
        FormFieldDefinition f = field("type=Boolean(Yes,)");
        assertThat(f.getTrueLabel()).isEqualTo("Yes");
        assertThat(f.getFalseLabel()).isEqualTo("否");
        // Boolean strings match regardless of case, as FALSE passes, but 1 is not read as a
        // boolean.
        passes("type=Boolean", true, "FALSE");
        fails("type=Boolean", "1", "无法识别为布尔值");
    }

    @Test
    void optionFields() {
        assertThat(field("type=Select(a=A,b=B)").getOptions())
                .containsExactly(new OptionItem("a", "A"), new OptionItem("b", "B"));
        passes("type=Select(a=A,b=B)", "a");
        fails("type=Select(a=A,b=B)", "c", "错误，非法选项值: c");

        // The ~ suffix turns Select into MultiSelect, which demands a List and checks every
        // element against the options.
        assertThat(field("type=Select~(a=A,b=B)").getType()).isEqualTo(FormFieldTypeEnum.MultiSelect);
        passes("type=Select~(a=A,b=B)", Arrays.asList("a", "b"));
        fails("type=Select~(a=A,b=B)", "a", "错误，需要类型: List，传入类型: String");
        fails("type=Select~(a=A,b=B)", Arrays.asList("a", "c"), "错误，非法选项值: c");

        // An Integer value matches the option written as 2 in the definition.
        passes("type=Radio(1=One,2=Two)", 2);
        fails("type=Radio(1=One,2=Two)", 3, "错误，非法选项值: 3");
        passes("type=Checkbox(x=X,y=Y)", Arrays.asList("x", "y"));
        fails("type=Checkbox(x=X,y=Y)", "x", "错误，需要类型: List，传入类型: String");
        fails("type=Checkbox(x=X,y=Y)", Arrays.asList("z"), "错误，非法选项值: z");
    }

    @Test
    void dateRanges() {
        assertThat(field("type=Date~").getType()).isEqualTo(FormFieldTypeEnum.DateRange);
        assertThat(field("type=DateTime").getType()).isEqualTo(FormFieldTypeEnum.DateTime);
        // Suffixes stack: ~ then [2] turns Time into TimeRangeArray.
        assertThat(field("type=Time~[2]").getType()).isEqualTo(FormFieldTypeEnum.TimeRangeArray);
        passes("type=Date~", Arrays.asList("2020-01-01", "2020-02-01"));
        fails("type=Date~", "2020-01-01", "错误，需要类型: List，传入类型: String");
        fails("type=DateTime~", "2020-01-01 10:00", "错误，需要类型: List，传入类型: String");
    }

    @Test
    void uploads() {
        FormFieldDefinition image = field("type=UploadImage");
        // UploadImage parses to the Image type, and [3] makes it ImageArray with arrayLength 3.
        assertThat(image.getType()).isEqualTo(FormFieldTypeEnum.Image);
        assertThat(image.isArray()).isFalse();
        FormFieldDefinition images = field("type=UploadImage[3]");
        assertThat(images.getType()).isEqualTo(FormFieldTypeEnum.ImageArray);
        assertThat(images.getArrayLength()).isEqualTo(3);
        passes("type=UploadImage", "a.png");

        // File types are split on commas with the surrounding spaces dropped.
        assertThat(field("type=Attachment(.jpg, .png)").getFileTypes()).containsExactly(".jpg", ".png");
        assertThat(field("type=Attachment[]").getType()).isEqualTo(FormFieldTypeEnum.AttachmentArray);
    }

    @Test
    void arrays() {
        FormFieldDefinition f = field("type=Text(1,3)[2]");
        assertThat(f.getType()).isEqualTo(FormFieldTypeEnum.TextArray);
        assertThat(f.getArrayLength()).isEqualTo(2);
        // An empty [] sets arrayLength 0.
        assertThat(field("type=Integer[]").getArrayLength()).isZero();
        // Each array element is checked against the element rules, and a non-required array may be
        // null.
        passes("type=Text(1,3)[2]", Arrays.asList("ab", "abc"), null);
        fails("type=Text(1,3)[2]", "ab", "错误，需要类型: List，传入类型: String");
        fails("type=Text(1,3)[2]", Arrays.asList("ab", "abcd"), "最多输入3个字符");
        fails("type=Number(0,1)[]", Arrays.asList(2), "最大值为: 1");
        fails("type=Select(a=A)[]", Arrays.asList("b"), "错误，非法选项值: b");
    }
}
