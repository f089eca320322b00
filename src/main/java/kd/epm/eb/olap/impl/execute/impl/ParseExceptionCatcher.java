package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;

/** Messages of rule parse errors. */
public class ParseExceptionCatcher {

    /** The message for a fixed string that holds a character rules do not allow. */
    public static String fixStringContainSpStr(String specialChar) {
        return ResManager.loadResFormat("固定字符串中不能包含特殊字符：%1", "ParseExceptionCatcher_0", "epm-eb-olap", specialChar);
    }
}
