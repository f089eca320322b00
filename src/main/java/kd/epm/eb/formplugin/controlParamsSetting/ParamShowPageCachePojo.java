package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.Set;

/** What a parameter page keeps in its page cache: the keys of the parameters that changed. */
public class ParamShowPageCachePojo {
    private Set<String> propertyChangedKeyStringSet;

    public Set<String> getPropertyChangedKeyStringSet() {
        return propertyChangedKeyStringSet;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParamShowPageCachePojo setPropertyChangedKeyStringSet(Set propertyChangedKeyStringSet) {
        this.propertyChangedKeyStringSet = propertyChangedKeyStringSet;
        return this;
    }
}
