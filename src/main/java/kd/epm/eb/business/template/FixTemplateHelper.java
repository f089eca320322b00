package kd.epm.eb.business.template;

public class FixTemplateHelper {
}
