/*
 * Serializable container that an import fills with its outcome: per-key integer maps for additions
 * and updates, row arrays per key, prompt messages, an error flag, an output file url, a creation
 * flag and a nested map for main/sub model updates. tipInfos, tipInfoMap and the main/sub map
 * start empty, so callers can add to them directly. addMap, updateMap, sqlValues and tipInfosMust
 * stay null until their setters run.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description：导入结果
 */
public class DataModelImportResult implements Serializable {

    private Map<String, Integer> addMap;

    private Map<String, Integer> updateMap;

    private Map<String, List<Object[]>> sqlValues;

    /**
     * A HashSet, so an equal message added twice is kept once and iteration order is not defined.
     */
    private Set<Object> tipInfos = new HashSet<>(16);

    private Set<Object> tipInfosMust;

    /**
     * A LinkedHashMap, so keys come back in the order they were first put.
     */
    private Map<String,Map<String,List<Object>>> tipInfoMap = new LinkedHashMap<>(16);
    
    private boolean hasErrorData = false;
    
    private String outFileUrl;

    private boolean createSuc;
    /**
     * Four levels of string keys ending in a map from Long to a set of Long; there is no setter,
     * so it is filled only through the map returned by the getter.
     */
    private Map<String, Map<String, Map<String, Map<Long, Set<Long>>>>> mainSubModelUpdateMap = new HashMap<>(16);

    public Map<String, Map<String, Map<String, Map<Long, Set<Long>>>>> getMainSubModelUpdateMap() {
        return mainSubModelUpdateMap;
    }


    public boolean isCreateSuc() {
        return createSuc;
    }

    public void setCreateSuc(boolean createSuc) {
        this.createSuc = createSuc;
    }

    public Set<Object> getTipInfosMust() {
        return tipInfosMust;
    }

    public void setTipInfosMust(Set<Object> tipInfosMust) {
        this.tipInfosMust = tipInfosMust;
    }

    public Map<String,Map<String,List<Object>>> getTipInfoMap() {
        return tipInfoMap;
    }

    public void setTipInfoMap(Map<String, Map<String, List<Object>>> tipInfoMap) {
        this.tipInfoMap = tipInfoMap;
    }

    public boolean isHasErrorData() {
        return hasErrorData;
    }

    public void setHasErrorData(boolean hasErrorData) {
        this.hasErrorData = hasErrorData;
    }

    public String getOutFileUrl() {
        return outFileUrl;
    }

    public void setOutFileUrl(String outFileUrl) {
        this.outFileUrl = outFileUrl;
    }

    public Map<String, Integer> getAddMap() {
        return addMap;
    }

    public void setAddMap(Map<String, Integer> addMap) {
        this.addMap = addMap;
    }

    public Map<String, Integer> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, Integer> updateMap) {
        this.updateMap = updateMap;
    }

    public Map<String, List<Object[]>> getSqlValues() {
        return sqlValues;
    }

    public void setSqlValues(Map<String, List<Object[]>> sqlValues) {
        this.sqlValues = sqlValues;
    }

    public Set<Object> getTipInfos() {
        return tipInfos;
    }

    public void setTipInfos(Set<Object> tipInfos) {
        this.tipInfos = tipInfos;
    }

}
