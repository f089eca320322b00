package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

public class DMSpecialFieldExport {
}
