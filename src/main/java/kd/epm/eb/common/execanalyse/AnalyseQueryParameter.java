/*
 * Shared by the query and export steps of an execution analysis. Setters load the dimension keys,
 * periods, excluded accounts and reference periods. Query results go into analyseData, tmpData and
 * olapParam, and increaseRangeCount steps curRangeCount by one. Several fields, such as appId,
 * formId, datasetId, colKeys, colKeyList, queryParam, needSplit, modelId and colKeyMap, have only
 * getters here. The model cache and member property cache are looked up from modelId on each call
 * rather than stored.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * What an execution analysis queries: its row, page and column dimensions, the members chosen of each
 * (queryParam), its columns (colKeys: the key of each column of the rows to its dimension or column
 * number; colKeyList and colKeyMap: each key's place in a row), and the rows found.
 */
public class AnalyseQueryParameter {
    private List<String> rowDimKeys;
    private List<String> pageDimKeys;
    private String colDimKey;
    private List<SplitDimRange> splitDimRanges;
    /**
     * A Set, so a period given twice is held once.
     */
    private Set<String> amountPeriods;
    private Set<String> exceptAccounts;
    private Long appId;
    private Long formId;
    private Long datasetId;
    private Map<String, String> colKeys;
    private List<SchemeColSetting> colSettings;
    private List<String> colKeyList;
    private List<String> refPeriods;
    private Map<String, List<String>> queryParam;
    private boolean needSplit;
    /**
     * Starts as an empty list, so getAnalyseData returns a non-null list unless setAnalyseData is
     * passed null.
     */
    private List<Object[]> analyseData = new ArrayList<>();
    private List<String> referAmountPeriods;
    /**
     * The key for both cache lookups below; it is passed to them as is, even when null.
     */
    private Long modelId;
    /**
     * Starts empty, and setOlapParam replaces the whole map rather than merging into it.
     */
    private Map<String, List<String>> olapParam = new HashMap<>();
    private List<String> rowDimControlKeys;
    private Map<String, Integer> colKeyMap;
    /**
     * Starts as an empty list and has no setter, so the list itself is never replaced.
     */
    private List<Object[]> tmpData = new ArrayList<>();
    /**
     * Starts at 0, and only increaseRangeCount changes it.
     */
    private int curRangeCount;
    private Long bizModelId;
    /**
     * Starts empty; callers fill it through the returned map.
     */
    private Map<String, String> maxMonthMap = new HashMap<>();

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public Set<String> getExceptAccounts() {
        return exceptAccounts;
    }

    public void setExceptAccounts(Set<String> exceptAccounts) {
        this.exceptAccounts = exceptAccounts;
    }

    public Long getAppId() {
        return appId;
    }

    public Long getFormId() {
        return formId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public List<SchemeColSetting> getColSettings() {
        return colSettings;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public List<String> getRefPeriods() {
        return refPeriods;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public List<Object[]> getAnalyseData() {
        return analyseData;
    }

    public List<String> getReferAmountPeriods() {
        return referAmountPeriods;
    }

    public Long getModelId() {
        return modelId;
    }

    public Map<String, List<String>> getOlapParam() {
        return olapParam;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public Map<String, Integer> getColKeyMap() {
        return colKeyMap;
    }

    public List<Object[]> getTmpData() {
        return tmpData;
    }

    public int getCurRangeCount() {
        return curRangeCount;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public void setRefPeriods(List<String> refPeriods) {
        this.refPeriods = refPeriods;
    }

    public void setAnalyseData(List<Object[]> analyseData) {
        this.analyseData = analyseData;
    }

    public void setReferAmountPeriods(List<String> referAmountPeriods) {
        this.referAmountPeriods = referAmountPeriods;
    }

    public void setOlapParam(Map<String, List<String>> olapParam) {
        this.olapParam = olapParam;
    }

    /**
     * Adds one each call; there is no reset here.
     */
    public void increaseRangeCount() {
        curRangeCount++;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    /** The cache of the model queried. */
    public IModelCacheHelper getModelCacheHelper() {
        // Looks the helper up on every call instead of holding it, so the result follows the
        // current modelId.
        return ModelCacheContext.getOrCreate(modelId);
    }

    /** The member properties of the model queried. */
    public MemberPropCache getMemberPropCache() {
        // Looked up on every call from modelId, just like the model cache.
        return MemberPropCacheService.getOrCreate(modelId);
    }
}
