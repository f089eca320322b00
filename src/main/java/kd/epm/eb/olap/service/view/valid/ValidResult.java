package kd.epm.eb.olap.service.view.valid;

public class ValidResult {


}
