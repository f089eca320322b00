// Stand-in for the host platform: the delete operation of a form or list, with its key and options.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Delete {
    private final String operateKey;
    private final OperateOption option;

    public Delete(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    @Override
    public String toString() {
        return "Delete " + operateKey + " " + option;
    }
}
