// Stand-in for the host platform: an operation that only runs its plug-ins, with its key and options.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, OperateOption option) {
        super(operateKey);
        setType("donothing");
        setOption(option);
    }

    @Override
    public String toString() {
        return "Donothing " + getOperateKey() + " " + getOption();
    }
}
