package kd.epm.eb.ebBusiness.template.multilang.context;

public class TemplateDynTitleContext {
}
