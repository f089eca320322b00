package kd.epm.eb.business.templateperm;

public class TemplatePermQueryUtil {
}
