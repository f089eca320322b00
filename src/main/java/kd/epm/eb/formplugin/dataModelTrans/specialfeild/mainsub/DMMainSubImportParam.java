package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * How a model import of a main-sub model runs: the forms it leaves out, and whether only the forms
 * shared with sub models are synchronised.
 */
public class DMMainSubImportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> excludeImportFormIds = new HashSet<>(16);
    private Boolean subSync = Boolean.FALSE;

    public Set<String> getExcludeImportFormIds() {
        return excludeImportFormIds;
    }

    public void setExcludeImportFormIds(Set<String> excludeImportFormIds) {
        this.excludeImportFormIds = excludeImportFormIds;
    }

    public Boolean getSubSync() {
        return subSync;
    }

    public void setSubSync(Boolean subSync) {
        this.subSync = subSync;
    }
}
