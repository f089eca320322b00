package kd.epm.eb.ebBusiness.template.multilang.entity;

public class TemplateTitleLangCoreDto {
}
