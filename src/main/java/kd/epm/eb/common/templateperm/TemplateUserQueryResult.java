package kd.epm.eb.common.templateperm;

public class TemplateUserQueryResult {
}
