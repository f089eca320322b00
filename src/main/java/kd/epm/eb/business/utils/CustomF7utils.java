package kd.epm.eb.business.utils;

public class CustomF7utils {
}
