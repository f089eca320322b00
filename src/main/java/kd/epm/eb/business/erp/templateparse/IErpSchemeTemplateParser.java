package kd.epm.eb.business.erp.templateparse;

public interface IErpSchemeTemplateParser {
}
