package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

public class DataModelExportService {
}
