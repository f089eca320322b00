package kd.epm.eb.business.decompose.service;

public class CusMemberServiceHelper {
}
