package kd.epm.eb.common.memberimport;

public class LanguageHelper {

}
