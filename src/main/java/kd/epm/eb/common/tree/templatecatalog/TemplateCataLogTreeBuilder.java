package kd.epm.eb.common.tree.templatecatalog;

public class TemplateCataLogTreeBuilder {

}
