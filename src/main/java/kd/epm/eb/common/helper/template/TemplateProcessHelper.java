package kd.epm.eb.common.helper.template;

public class TemplateProcessHelper {

}
