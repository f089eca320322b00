package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mobile display settings of a template (kept as JSON): the members (dimension number to
 * member numbers) the mobile report shows.
 */
public class MobReportDisplayConfig {

    private Map<String, List<String>> dimMembers = new LinkedHashMap<>();

    public Map<String, List<String>> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, List<String>> dimMembers) {
        this.dimMembers = dimMembers == null ? new LinkedHashMap<>() : dimMembers;
    }

    /** The members the settings name, by dimension number (a copy). */
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> members = new LinkedHashMap<>();
        dimMembers.forEach((dim, numbers) -> members.put(dim, new ArrayList<>(numbers)));
        return members;
    }
}
