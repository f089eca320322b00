/*
 * Holds the lookup tables that one model import shares across its steps, as a plain bag of fields.
 * Each setter stores the caller's collection itself and each getter returns that same object, so
 * whatever one service adds is seen by every other holder. For example, DataModelImportGetNewValue
 * resolves a file id through needUpdateNumberMap first and then needUpdatePKIDMap. Every field
 * except dimensionVirtualViewMemberMap is null until its setter runs, and three fields use
 * concurrent collections so that they can be updated concurrently.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * What a model import keeps for the whole run: id and number maps of the target database and of
 * the file, the ids to rewrite, and the records to drop.
 */
public class DataModelGlobalParam {

    private Map<String, Map<Long, String>> numberDBMap;
    private Map<String, Map<Long, String>> numberJsonMap;
    private Map<String, Integer> dimenstionDseqMap;
    private Map<String, Map<Long, String>> jsonDimNumberMap;
    private Map<String, Map<Long, Boolean>> jsonDimNumberIsLeaf;
    /**
     * The concurrent map and copy-on-write sets allow additions from several threads without
     * outside locking.
     */
    private ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed;
    private Map<String, Map<Long, Long>> jsonDimParentAndMember;
    /**
     * Maps each table's file id to the id of the target record it matched.
     * DataModelImportGetNewValue keys it by lower-cased table name and consults it before
     * needUpdatePKIDMap, so a match wins over a new id. putSubTableRelate also stores sub-table
     * relation values here, under the table name as given.
     */
    private Map<String, Map<Long, Long>> needUpdateNumberMap;
    /**
     * Maps each table's file id to the id generated by DB.genGlobalLongId. update2NewPKID creates
     * an entry on first need and reuses it afterwards, so every reference to one file id gets the
     * same new id (e.g. file id 5 in table t gets one new id, and later calls return it
     * unchanged).
     */
    private Map<String, Map<Long, Long>> needUpdatePKIDMap;
    private List<Map<String, Object>> specialMapFromJson;
    private Map<Long, String> dimenstionMap;
    private Map<String, String> dimenstionNumberMap;
    private Map<String, Set<Long>> memberJsonMap;
    /**
     * Read through DataModelImportUtil.isRubishData when DMSpecialFeildImport.isSkipLine decides
     * whether to skip a line; only main-table lines are checked.
     */
    private ConcurrentHashMap<String, Set<Long>> rubishDatas;
    private ConcurrentHashMap<Long, ITemplateModel> templataModels;
    /**
     * Created here and given no setter, so it is never null and callers fill it through its
     * getter.
     */
    private Map<String, Set<String>> dimensionVirtualViewMemberMap = new HashMap<>(16);

    public Map<String, Map<Long, String>> getNumberDBMap() {
        return numberDBMap;
    }

    public void setNumberDBMap(Map<String, Map<Long, String>> numberDBMap) {
        this.numberDBMap = numberDBMap;
    }

    public Map<String, Map<Long, String>> getNumberJsonMap() {
        return numberJsonMap;
    }

    public void setNumberJsonMap(Map<String, Map<Long, String>> numberJsonMap) {
        this.numberJsonMap = numberJsonMap;
    }

    public Map<String, Integer> getDimenstionDseqMap() {
        return dimenstionDseqMap;
    }

    public void setDimenstionDseqMap(Map<String, Integer> dimenstionDseqMap) {
        this.dimenstionDseqMap = dimenstionDseqMap;
    }

    public Map<String, Map<Long, String>> getJsonDimNumberMap() {
        return jsonDimNumberMap;
    }

    public void setJsonDimNumberMap(Map<String, Map<Long, String>> jsonDimNumberMap) {
        this.jsonDimNumberMap = jsonDimNumberMap;
    }

    public Map<String, Map<Long, Boolean>> getJsonDimNumberIsLeaf() {
        return jsonDimNumberIsLeaf;
    }

    public void setJsonDimNumberIsLeaf(Map<String, Map<Long, Boolean>> jsonDimNumberIsLeaf) {
        this.jsonDimNumberIsLeaf = jsonDimNumberIsLeaf;
    }

    public ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> getJsonDimMemberIsAreadyUsed() {
        return jsonDimMemberIsAreadyUsed;
    }

    public void setJsonDimMemberIsAreadyUsed(ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed) {
        this.jsonDimMemberIsAreadyUsed = jsonDimMemberIsAreadyUsed;
    }

    public Map<String, Map<Long, Long>> getJsonDimParentAndMember() {
        return jsonDimParentAndMember;
    }

    public void setJsonDimParentAndMember(Map<String, Map<Long, Long>> jsonDimParentAndMember) {
        this.jsonDimParentAndMember = jsonDimParentAndMember;
    }

    public Map<String, Map<Long, Long>> getNeedUpdateNumberMap() {
        return needUpdateNumberMap;
    }

    public void setNeedUpdateNumberMap(Map<String, Map<Long, Long>> needUpdateNumberMap) {
        this.needUpdateNumberMap = needUpdateNumberMap;
    }

    /**
     * Must be set before update2NewPKID or DMDataCheckFile runs: both call methods on the returned
     * map without a null check. DMDataCheckFile looks it up by the main table name as it stands,
     * not lower-cased.
     */
    public Map<String, Map<Long, Long>> getNeedUpdatePKIDMap() {
        return needUpdatePKIDMap;
    }

    public void setNeedUpdatePKIDMap(Map<String, Map<Long, Long>> needUpdatePKIDMap) {
        this.needUpdatePKIDMap = needUpdatePKIDMap;
    }

    public List<Map<String, Object>> getSpecialMapFromJson() {
        return specialMapFromJson;
    }

    public void setSpecialMapFromJson(List<Map<String, Object>> specialMapFromJson) {
        this.specialMapFromJson = specialMapFromJson;
    }

    public Map<Long, String> getDimenstionMap() {
        return dimenstionMap;
    }

    public void setDimenstionMap(Map<Long, String> dimenstionMap) {
        this.dimenstionMap = dimenstionMap;
    }

    public Map<String, String> getDimenstionNumberMap() {
        return dimenstionNumberMap;
    }

    public void setDimenstionNumberMap(Map<String, String> dimenstionNumberMap) {
        this.dimenstionNumberMap = dimenstionNumberMap;
    }

    public Map<String, Set<Long>> getMemberJsonMap() {
        return memberJsonMap;
    }

    public void setMemberJsonMap(Map<String, Set<Long>> memberJsonMap) {
        this.memberJsonMap = memberJsonMap;
    }

    public ConcurrentHashMap<String, Set<Long>> getRubishDatas() {
        return rubishDatas;
    }

    public void setRubishDatas(ConcurrentHashMap<String, Set<Long>> rubishDatas) {
        this.rubishDatas = rubishDatas;
    }

    public Map<String, Set<String>> getDimensionVirtualViewMemberMap() {
        return dimensionVirtualViewMemberMap;
    }

    public ConcurrentHashMap<Long, ITemplateModel> getTemplataModels() {
        return templataModels;
    }

    public void setTemplataModels(ConcurrentHashMap<Long, ITemplateModel> templataModels) {
        this.templataModels = templataModels;
    }
}
