package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class AttachmentHelper {

    public static void addPreView(List<Map<String,Object>> arg0) {
        throw new UnsupportedOperationException("addPreView");
    }

    public static Map<String,Object> getCellTag(int arg0, int arg1, boolean arg2, int arg3) {
        throw new UnsupportedOperationException("getCellTag");
    }

    public static Object getCellTagKeys(Long arg0, IEbSpreadManager arg1) {
        throw new UnsupportedOperationException("getCellTagKeys");
    }

    public static Map<String,Object> getComment(int arg0, int arg1, String arg2, boolean arg3) {
        throw new UnsupportedOperationException("getComment");
    }

    public static Map<String,Integer> getDimIndex(Map<String,Set<String>> arg0) {
        throw new UnsupportedOperationException("getDimIndex");
    }

    public static String getRealPath(Map<String,Object> arg0) {
        throw new UnsupportedOperationException("getRealPath");
    }

    public static void saveAttachInTemplate(Long arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("saveAttachInTemplate");
    }

    public static Map<String,Object> saveToTemp(List<Map<String,Object>> arg0, String arg1) {
        throw new UnsupportedOperationException("saveToTemp");
    }

    public static void setCellCommonByRange(List<Map<String,Object>> arg0, ISpreadContainer arg1) {
        throw new UnsupportedOperationException("setCellCommonByRange");
    }

    public static void setCellCommonByRange(Map<String,String> arg0, Boolean arg1, ISpreadContainer arg2) {
        throw new UnsupportedOperationException("setCellCommonByRange");
    }

    public static void setTaskCellTagsByRange(List<Map<String,Object>> arg0, ISpreadContainer arg1) {
        throw new UnsupportedOperationException("setTaskCellTagsByRange");
    }

    public static void setTaskCellTagsByRange(List<String> arg0, Boolean arg1, ISpreadContainer arg2) {
        throw new UnsupportedOperationException("setTaskCellTagsByRange");
    }

    public static Map<String,String> sortDimByDataSet(Map<String,String> arg0, List<String> arg1) {
        throw new UnsupportedOperationException("sortDimByDataSet");
    }

    public static Map<String,String> sortDimNumByKey(Map<String,String> arg0) {
        throw new UnsupportedOperationException("sortDimNumByKey");
    }

    public static Map<String,Integer> sortDimNumByPos(Map<String,Integer> arg0) {
        throw new UnsupportedOperationException("sortDimNumByPos");
    }
}
