// Stand-in for the host platform: the editor of a field that names the type of another.
package kd.bos.form.field;

public class ItemClassTypeEdit extends FieldEdit {
}
