/*
 * Bundles three sets of Long ids and a list of data file URL strings into one mutable holder. The
 * no-argument constructor starts with empty collections, while the other constructor and the
 * setters store the caller's references.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataModelTableTuple {
    private Set<Long> idSet=new HashSet(16);
    private Set<Long> entryIdSet=new HashSet(16);
    private Set<Long> detailIdSet=new HashSet(16);
    private List<String> dataFileUrls = new ArrayList(10);

    public DataModelTableTuple() {
    }

    /**
     * Keeps the passed references rather than copies, so later changes by the caller show through
     * the getters, and a null argument replaces the empty default.
     */
    public DataModelTableTuple(Set<Long> idSet, Set<Long> entryIdSet, Set<Long> detailIdSet, List<String> dataFileUrls) {
        this.idSet = idSet;
        this.entryIdSet = entryIdSet;
        this.detailIdSet = detailIdSet;
        this.dataFileUrls = dataFileUrls;
    }

    /**
     * Getters return the live collections, so adding to a returned set changes this holder.
     */
    public Set<Long> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }

    public Set<Long> getEntryIdSet() {
        return entryIdSet;
    }

    public void setEntryIdSet(Set<Long> entryIdSet) {
        this.entryIdSet = entryIdSet;
    }

    public Set<Long> getDetailIdSet() {
        return detailIdSet;
    }

    public void setDetailIdSet(Set<Long> detailIdSet) {
        this.detailIdSet = detailIdSet;
    }

    public List<String> getDataFileUrls() {
        return dataFileUrls;
    }

    public void setDataFileUrls(List<String> dataFileUrls) {
        this.dataFileUrls = dataFileUrls;
    }
}
