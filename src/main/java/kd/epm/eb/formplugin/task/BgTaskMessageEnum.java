package kd.epm.eb.formplugin.task;

import kd.bos.dataentity.resource.ResManager;

/**
 * The placeholders a task reminder message may use, e.g. {org.name}; the first constant is the
 * root of the placeholder tree, the others hang under it. The numbers are the keys of the values
 * the dispatching forms pass to the reminder form.
 */
public enum BgTaskMessageEnum {
    ROOT("0", "", "root", "可用关键字", "BgTaskMessageEnum_0"),
    MODEL_NUMBER("1", "0", "model.number", "体系编码", "BgTaskMessageEnum_1"),
    MODEL_NAME("2", "0", "model.name", "体系名称", "BgTaskMessageEnum_2"),
    DATATYPE_NUMBER("3", "0", "datatype.number", "数据类型编码", "BgTaskMessageEnum_3"),
    DATATYPE_NAME("4", "0", "datatype.name", "数据类型名称", "BgTaskMessageEnum_4"),
    YEAR_NUMBER("5", "0", "year.number", "财年编码", "BgTaskMessageEnum_5"),
    YEAR_NAME("6", "0", "year.name", "财年名称", "BgTaskMessageEnum_6"),
    VERSION_NUMBER("7", "0", "version.number", "版本编码", "BgTaskMessageEnum_7"),
    VERSION_NAME("8", "0", "version.name", "版本名称", "BgTaskMessageEnum_8"),
    CATALOG("9", "0", "catalog", "任务分类", "BgTaskMessageEnum_9"),
    TASK_NAME("10", "0", "taskname", "任务名称", "BgTaskMessageEnum_10"),
    ORG_NUMBER("11", "0", "org.number", "组织编码", "BgTaskMessageEnum_11"),
    ORG_NAME("12", "0", "org.name", "组织名称", "BgTaskMessageEnum_12");

    private final String id;
    private final String parentId;
    private final String number;
    private final String name;
    private final String resId;

    BgTaskMessageEnum(String id, String parentId, String number, String name, String resId) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "epm-eb-formplugin");
    }
}
