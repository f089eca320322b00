package kd.epm.eb.spread.control;

import java.util.Date;

public class DataSpreadContainer extends SpreadContainer {

    private Object dataMap;

    public Object getDataMap() {
        return dataMap;
    }

    public static Date oaDateToDate(String arg0) {
        throw new UnsupportedOperationException("oaDateToDate");
    }
}
