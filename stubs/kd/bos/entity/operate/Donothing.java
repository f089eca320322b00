// Stand-in for the host platform: an operation that only runs its plug-ins, with its key and options.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Donothing {
    private final String operateKey;
    private final OperateOption option;

    public Donothing(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public OperateOption getOption() {
        return option;
    }

    @Override
    public String toString() {
        return "Donothing " + operateKey + " " + option;
    }
}
