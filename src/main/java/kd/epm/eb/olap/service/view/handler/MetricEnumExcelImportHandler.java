package kd.epm.eb.olap.service.view.handler;

public class MetricEnumExcelImportHandler {


}
