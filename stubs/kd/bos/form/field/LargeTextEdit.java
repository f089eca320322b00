// Stand-in for the host platform: the editor of a large text field.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
}
