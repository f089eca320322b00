/*
 * Pairs each control operation a plug-in performs with its operation number and a multi-language
 * display name.
 */
package kd.epm.eb.control.eums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Control operations that a plug-in performs instead of a bill operation.
 */
public enum ControlOperationEnum {
    OCCUPATIONPLUGIN("occupationplugin", new MultiLangEnumBridge("插件占用", "ControlOperationEnum_0", "epm-eb-business")),
    EXECUTEPLUGIN("executeplugin", new MultiLangEnumBridge("插件执行", "ControlOperationEnum_1", "epm-eb-business"));

    private final String number;
    private final MultiLangEnumBridge name;

    ControlOperationEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Loads the display text through the bridge each time it is called, rather than storing the
     * text in the constant.
     */
    public String getNameStr() {
        return name.loadKDString();
    }
}
