/*
 * Builds, once in the constructor, a map from each rule number to the numbers of the rules that
 * read what it writes, by testing every ordered pair of distinct rules; the list and the map are
 * then handed out as they are.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The enabled rules of a business model, as cached, and which rules follow each rule (by number). */
public class RuleCacheContext {

    private final List<RuleDto> ruleDtoList;
    private final Map<String, Set<String>> offSuccessorMap = new LinkedHashMap<>();

    public RuleCacheContext(List<RuleDto> ruleDtoList) {
        // A null list becomes an empty one, so the loops and getRuleDtoList never see null.
        this.ruleDtoList = ruleDtoList == null ? new ArrayList<>() : ruleDtoList;
        // A rule follows another when it reads a member the other one writes (its target).
        for (RuleDto writer : this.ruleDtoList) {
            for (RuleDto reader : this.ruleDtoList) {
                if (writer != reader && writes(writer, reader)) {
                    offSuccessorMap.computeIfAbsent(writer.getNumber(), k -> new LinkedHashSet<>()).add(reader.getNumber());
                }
            }
        }
    }

    /**
     * Example: writer left {Account:[A1]}, reader right term "Account.A1,Period.P1" read as
     * {Account:[A1], Period:[P1]}; Account is present and holds A1, so true. Only one shared
     * dimension and member must match; the term's other dimensions are not compared.
     */
    private static boolean writes(RuleDto writer, RuleDto reader) {
        for (Map.Entry<String, Set<String>> left : writer.getLeftMembers().entrySet()) {
            for (Map<String, Set<String>> right : reader.getRightMembers().values()) {
                Set<String> read = right.get(left.getKey());
                if (read != null) {
                    for (String m : left.getValue()) {
                        if (read.contains(m)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }
}
