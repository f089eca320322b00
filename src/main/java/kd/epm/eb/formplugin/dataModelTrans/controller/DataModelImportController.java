package kd.epm.eb.formplugin.dataModelTrans.controller;

public class DataModelImportController {
}
