package kd.epm.eb.formplugin.utils;

public class TemplateModelHelper {
}
