/*
 * Holds one rule's data as a mutable bean that only stores values. Callers fill the scalar fields
 * through the setters or the id/number/name constructor. The map and list fields start as empty
 * insertion-ordered collections and have getters but no setters, so callers fill them by changing
 * the live collections the getters return, and later iteration follows insertion order. Scalar
 * fields stay null, or false, until they are set.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * A business rule: its formula, left (target) and right members, scope and status. Its leaf
 * feature is the engine's (kd.epm.eb.algo.olap), its new leaf feature the rule form's
 * (kd.epm.eb.olap.service), as their callers compare them.
 */
public class RuleDto {

    /**
     * Every scalar stays null or false, but the collection fields are still non-null, because
     * field initializers run before any constructor body.
     */
    public RuleDto() {
    }

    /**
     * Sets only the three identifying fields; everything else keeps its default, so status is
     * false and the collections are empty.
     */
    public RuleDto(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }


    private Long bizCtrlRangeId;
    private Long dataSetId;
    private String formulaString;
    private Long id;
    /**
     * The type is written fully qualified because the import binds the simple name LeafFeature to
     * the kd.epm.eb.olap.service type, which newLeafFeature uses; the two fields hold different
     * types.
     */
    private kd.epm.eb.algo.olap.LeafFeature leafFeature;
    /**
     * RuleEnlargeEvaluator.openDims removes these keys from its dimension numbers, so any key here
     * marks that dimension as fixed for every right-side reference. The getter returns this same
     * map, so writes through it change the rule.
     */
    private Map<String,Set<String>> leftMembers = new LinkedHashMap<>();
    private Long mainDimensionId;
    private Long modelId;
    private String name;
    private LeafFeature newLeafFeature;
    private String number;
    /**
     * No setter exists, so entries are added through getOffsetMap(); the map starts empty rather
     * than null.
     */
    private Map<String,Integer> offsetMap = new LinkedHashMap<>();
    /**
     * Nested map that starts empty and is filled only through the live map getRightMembers()
     * returns; callers can read it without a null check unless they change it to hold nulls.
     */
    private Map<String,Map<String,Set<String>>> rightMembers = new LinkedHashMap<>();
    /**
     * Starts empty and is appended to through getRuleRightItemDto(); the list keeps the order of
     * the right-side terms as they are added.
     */
    private List<RuleRightItemDto> ruleRightItemDto = new ArrayList<>();
    /**
     * Defaults to false, so a rule built by either constructor is off until setStatus(true); its
     * getter is named getStatus rather than isStatus.
     */
    private boolean status;
    private String useScope;
    private Map<String,Long> viewMap = new LinkedHashMap<>();
    /**
     * Defaults to false and is set only through setLeftMainMemNotCalc; nothing in this class reads
     * it.
     */
    private boolean leftMainMemNotCalc;

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public Long getId() {
        return id;
    }

    public kd.epm.eb.algo.olap.LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public Map<String,Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }

    public LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public String getNumber() {
        return number;
    }

    public Map<String,Integer> getOffsetMap() {
        return offsetMap;
    }

    public Map<String,Map<String,Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public boolean getStatus() {
        return status;
    }

    public String getUseScope() {
        return useScope;
    }

    public Map<String,Long> getViewMap() {
        return viewMap;
    }

    public boolean isLeftMainMemNotCalc() {
        return leftMainMemNotCalc;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public void setLeafFeature(kd.epm.eb.algo.olap.LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public void setNewLeafFeature(LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public void setLeftMainMemNotCalc(boolean leftMainMemNotCalc) {
        this.leftMainMemNotCalc = leftMainMemNotCalc;
    }
}
