package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The model (epm_model) a dimension manager works in.
 */
public class ModelInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Report type of the models of this application (epm_model.reporttype). */
    static final String EB_REPORT_TYPE = "6";

    private Long id;
    private String number;
    private String name;
    private boolean eb;
    private List<String> periodStatus = new ArrayList<>();

    public ModelInfo(Long id) {
        this.id = id;
        DynamicObject model = id == null ? null
                : QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype,periodstatus", new QFilter("id", "=", id).toArray());
        if (model != null) {
            this.number = model.getString("number");
            this.name = model.getString("name");
            this.eb = EB_REPORT_TYPE.equals(model.getString("reporttype"));
            String status = model.getString("periodstatus");
            if (status != null) {
                for (String item : status.split(",")) {
                    if (!item.trim().isEmpty()) {
                        periodStatus.add(item.trim());
                    }
                }
            }
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isEb() {
        return eb;
    }

    /**
     * The kinds of period the model's period dimension can still be given (epm_model.periodstatus,
     * the values of a multi-value combo joined by ","): the add-period dialog offers them, and takes
     * those it added off this list.
     */
    public List<String> getPeriodStatus() {
        return periodStatus;
    }
}
