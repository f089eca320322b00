package kd.epm.eb.common.applyTemplate.entity;

public class ApplyTemplateDimCfgEntity {
}
