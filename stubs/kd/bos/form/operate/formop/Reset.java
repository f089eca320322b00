// Stand-in for the host platform: the form's reset operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Reset extends FormOperate {
    public Reset() {
        super("reset");
    }
}
