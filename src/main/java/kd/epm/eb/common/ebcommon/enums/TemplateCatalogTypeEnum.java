package kd.epm.eb.common.ebcommon.enums;

public enum TemplateCatalogTypeEnum {
    ;
}
