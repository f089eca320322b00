package kd.epm.eb.olap.service;

public class AlgoCalcUtils {

    public static String getCubeNumber(Long arg0) {
        throw new UnsupportedOperationException("getCubeNumber");
    }
}
