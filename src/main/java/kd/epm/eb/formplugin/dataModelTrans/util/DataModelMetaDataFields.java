package kd.epm.eb.formplugin.dataModelTrans.util;

public class DataModelMetaDataFields {
}
