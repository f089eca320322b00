package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

public class DataModelImportGetNewValue {
}
