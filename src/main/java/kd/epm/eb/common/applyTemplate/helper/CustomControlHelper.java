package kd.epm.eb.common.applyTemplate.helper;

public class CustomControlHelper {

}
