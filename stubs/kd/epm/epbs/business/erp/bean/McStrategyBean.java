// Stand-in for the suite's shared services: a distribution strategy of a model (what kind of data a scheme sends).
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McStrategyBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;

    public McStrategyBean(Long id, String number) {
        this.id = id;
        this.number = number;
    }
}
