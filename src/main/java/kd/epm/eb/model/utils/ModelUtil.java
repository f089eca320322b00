package kd.epm.eb.model.utils;

public class ModelUtil {
}
