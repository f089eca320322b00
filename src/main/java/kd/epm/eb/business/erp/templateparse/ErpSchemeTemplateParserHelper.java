package kd.epm.eb.business.erp.templateparse;

public class ErpSchemeTemplateParserHelper {
}
