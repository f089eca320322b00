// Stand-in for the host platform: the save operation of a form, with its key and options.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Save {
    private final String operateKey;
    private final OperateOption option;

    public Save(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    @Override
    public String toString() {
        return "Save " + operateKey + " " + option;
    }
}
