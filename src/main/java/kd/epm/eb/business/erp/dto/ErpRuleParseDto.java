/*
 * Carries the results of rule parsing from one step to the next as plain mutable fields with no
 * logic of their own. Each field stays null until its setter runs. Getters return the stored
 * collection itself, not a copy, so a caller that changes what it gets also changes this object.
 */
package kd.epm.eb.business.erp.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What parsing the rules of a distribution gives: the rules bound to the templates, the rules reached through the dependency graph (before and after the filters), the kept rules, and the members their scopes and formulas use (dimension number to view id to member ids).
 */
public class ErpRuleParseDto {

    /**
     * A Set, so each template-bound rule id appears at most once; any order comes from the Set
     * passed in.
     */
    private Set<Long> templateBindRuleIdLongSet;
    private Set<Long> afterFilterTemplateBindRuleIdLongSet;
    /**
     * Rules reached through the dependency graph are held in a List, which keeps the order the
     * setter was given.
     */
    private List<Long> relationGraphRuleIdLongList;
    private List<Long> afterFilterRelationGraphRuleIdList;
    private Map<String, Map<Long, Set<Long>>> formulaMemberMap;
    private Map<String, Map<Long, Set<Long>>> scopeMemberMap;
    /**
     * Keyed by rule id; each value has the same dimension-number, view-id, member-ids shape as the
     * two member maps above.
     */
    private Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleMap;

    public Set<Long> getTemplateBindRuleIdLongSet() {
        return templateBindRuleIdLongSet;
    }

    public void setTemplateBindRuleIdLongSet(Set<Long> templateBindRuleIdLongSet) {
        this.templateBindRuleIdLongSet = templateBindRuleIdLongSet;
    }

    public Set<Long> getAfterFilterTemplateBindRuleIdLongSet() {
        return afterFilterTemplateBindRuleIdLongSet;
    }

    public void setAfterFilterTemplateBindRuleIdLongSet(Set<Long> afterFilterTemplateBindRuleIdLongSet) {
        this.afterFilterTemplateBindRuleIdLongSet = afterFilterTemplateBindRuleIdLongSet;
    }

    public List<Long> getRelationGraphRuleIdLongList() {
        return relationGraphRuleIdLongList;
    }

    public void setRelationGraphRuleIdLongList(List<Long> relationGraphRuleIdLongList) {
        this.relationGraphRuleIdLongList = relationGraphRuleIdLongList;
    }

    public List<Long> getAfterFilterRelationGraphRuleIdList() {
        return afterFilterRelationGraphRuleIdList;
    }

    public void setAfterFilterRelationGraphRuleIdList(List<Long> afterFilterRelationGraphRuleIdList) {
        this.afterFilterRelationGraphRuleIdList = afterFilterRelationGraphRuleIdList;
    }

    public Map<String, Map<Long, Set<Long>>> getFormulaMemberMap() {
        return formulaMemberMap;
    }

    public void setFormulaMemberMap(Map<String, Map<Long, Set<Long>>> formulaMemberMap) {
        this.formulaMemberMap = formulaMemberMap;
    }

    public Map<String, Map<Long, Set<Long>>> getScopeMemberMap() {
        return scopeMemberMap;
    }

    public void setScopeMemberMap(Map<String, Map<Long, Set<Long>>> scopeMemberMap) {
        this.scopeMemberMap = scopeMemberMap;
    }

    public Map<Long, Map<String, Map<Long, Set<Long>>>> getAbsentMemberRuleMap() {
        return absentMemberRuleMap;
    }

    public void setAbsentMemberRuleMap(Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleMap) {
        this.absentMemberRuleMap = absentMemberRuleMap;
    }

    /** The kept rules by id (id, number, name of each). */
    private Map<Long, ?> afterPredicateRuleSimpleObjectMap;

    /**
     * The cast is unchecked: the caller's context picks T, and nothing checks the stored values
     * against it.
     */
    @SuppressWarnings("unchecked")
    public <T> Map<Long, T> getAfterPredicateRuleSimpleObjectMap() {
        // If T does not match what was stored, a ClassCastException is thrown where the caller
        // reads a value, not here.
        return (Map<Long, T>) afterPredicateRuleSimpleObjectMap;
    }

    public void setAfterPredicateRuleSimpleObjectMap(Map<Long, ?> afterPredicateRuleSimpleObjectMap) {
        this.afterPredicateRuleSimpleObjectMap = afterPredicateRuleSimpleObjectMap;
    }
}
