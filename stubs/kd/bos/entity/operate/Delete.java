// Stand-in for the host platform: the delete operation of a form or list, with its key and options.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey, OperateOption option) {
        super(operateKey);
        setType("delete");
        setOption(option);
    }

    @Override
    public String toString() {
        return "Delete " + getOperateKey() + " " + getOption();
    }
}
