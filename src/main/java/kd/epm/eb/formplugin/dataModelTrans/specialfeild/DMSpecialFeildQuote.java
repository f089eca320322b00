package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

public class DMSpecialFeildQuote {
}
