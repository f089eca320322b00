// Stand-in for the host platform: the editor of a multi-value base data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
