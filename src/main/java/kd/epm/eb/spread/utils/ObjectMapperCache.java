package kd.epm.eb.spread.utils;

import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;

public class ObjectMapperCache {

    public static Object getObjectMapper(Class<ESheet> arg0) {
        throw new UnsupportedOperationException("getObjectMapper");
    }
}
