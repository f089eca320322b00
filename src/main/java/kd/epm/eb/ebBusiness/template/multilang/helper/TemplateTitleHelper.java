package kd.epm.eb.ebBusiness.template.multilang.helper;

public class TemplateTitleHelper {
}
