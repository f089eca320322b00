package kd.epm.eb.spread.template.afix;

import kd.epm.eb.spread.template.DefaultTemplateModel;

public class FixTemplateModel extends DefaultTemplateModel {


}
