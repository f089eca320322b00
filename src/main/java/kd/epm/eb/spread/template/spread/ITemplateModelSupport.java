package kd.epm.eb.spread.template.spread;

public interface ITemplateModelSupport {


}
