package kd.epm.eb.common.model;

import java.util.List;

public class DynamicInfoCollection {
    private String name;
    private boolean empty;
    private List<String> props;

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEmpty() {
        return empty;
    }

    public List<String> getProps() {
        return props;
    }
}
