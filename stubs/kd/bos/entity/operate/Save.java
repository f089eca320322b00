// Stand-in for the host platform: the save operation of a form, with its key and options.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, OperateOption option) {
        super(operateKey);
        setType("save");
        setOption(option);
    }

    @Override
    public String toString() {
        return "Save " + getOperateKey() + " " + getOption();
    }
}
