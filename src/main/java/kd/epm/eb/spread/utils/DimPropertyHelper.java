package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class DimPropertyHelper {

    public static String beforeDelPropertyByQuoteTemplate(String arg0) {
        throw new UnsupportedOperationException("beforeDelPropertyByQuoteTemplate");
    }

    public static Boolean checkPropertyCell(ECell arg0) {
        throw new UnsupportedOperationException("checkPropertyCell");
    }

    public static boolean checkPropertyIsExist(Long arg0, List<Map<String,String>> arg1) {
        throw new UnsupportedOperationException("checkPropertyIsExist");
    }

    public static int getDimAndPropPos(List<IHeaderInfo> arg0, String arg1, Map<String,Integer> arg2) {
        throw new UnsupportedOperationException("getDimAndPropPos");
    }

    public static Map<String,Integer> getDimPosMap(Object arg0) {
        throw new UnsupportedOperationException("getDimPosMap");
    }

    public static Map<String,Integer> getPropPosMap(List<IHeaderInfo> arg0, String arg1) {
        throw new UnsupportedOperationException("getPropPosMap");
    }

    public static String getPropertySign(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("getPropertySign");
    }

    public static List<ECell> getUpdatePropertyCells(List<List<ECell>> arg0, Long arg1, int arg2) {
        throw new UnsupportedOperationException("getUpdatePropertyCells");
    }

    public static Boolean isFullDimCells(Map<String,Integer> arg0, List<CellDimMember> arg1) {
        throw new UnsupportedOperationException("isFullDimCells");
    }
}
