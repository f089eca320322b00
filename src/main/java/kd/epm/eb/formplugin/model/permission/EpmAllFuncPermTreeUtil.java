package kd.epm.eb.formplugin.model.permission;

public class EpmAllFuncPermTreeUtil {
}
