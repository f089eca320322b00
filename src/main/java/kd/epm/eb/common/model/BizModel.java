package kd.epm.eb.common.model;

import kd.epm.eb.common.enums.SysDimensionEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * A model (epm_model) as budget control sees it: its dimensions, and for a model that is not an
 * EB model, the business model whose control dimensions apply.
 */
public class BizModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** reporttype of an EB model. */
    private static final String EB = ApplicationTypeEnum.EB.getIndex();
    /** reporttype of the new EB (budget by business model) model. */
    private static final String NEW_EB = ApplicationTypeEnum.BGBD.getIndex();

    private Long id;
    private String name;
    private boolean eBByModel;
    private Long controlBusModelId;
    private Collection<Long> controlDims;
    private List<Dimension> dimension;

    public BizModel(DynamicObject model) {
        if (model != null) {
            this.id = model.getLong("id");
            this.name = model.containsProperty("name") ? model.getString("name") : null;
            this.eBByModel = isEBByModel(model);
        }
    }

    public static boolean isEBByModel(DynamicObject model) {
        return model != null && EB.equals(model.getString("reporttype"));
    }

    public static boolean isNewEBByModel(DynamicObject model) {
        return model != null && NEW_EB.equals(model.getString("reporttype"));
    }

    public Long getId() {
        return id;
    }

    /** The model's name (read from the store when the record it was made of had none). */
    public String getName() {
        if (name == null && id != null) {
            DynamicObject row = QueryServiceHelper.queryOne("epm_model", "name", new QFilter("id", "=", id).toArray());
            name = row == null ? null : row.getString("name");
        }
        return name;
    }

    /** The model's custom dimensions (members kept in the user-defined member tree). */
    public List<Dimension> getUserDefinedDimensions() {
        List<Dimension> list = new ArrayList<>();
        List<Dimension> dims = getDimensions();
        if (dims != null) {
            for (Dimension d : dims) {
                if (SysDimensionEnum.Project.getMemberTreemodel().equals(d.getMemberModel())) {
                    list.add(d);
                }
            }
        }
        return list;
    }

    public boolean isEBByModel() {
        return eBByModel;
    }

    /** The business model whose control records and dimensions apply (a model that is not an EB model). */
    public Long getControlBusModelId() {
        return controlBusModelId;
    }

    public void setControlBusModelId(Long controlBusModelId) {
        this.controlBusModelId = controlBusModelId;
    }

    /** The ids of the control dimensions of the business model; null when none are set. */
    public Collection<Long> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Collection<Long> controlDims) {
        this.controlDims = controlDims;
    }

    public void setDimension(List<Dimension> dimension) {
        this.dimension = dimension;
    }

    /** The model's dimensions: those set, else those of the model in the store. */
    public List<Dimension> getDimensions() {
        if (dimension == null && id != null) {
            List<Dimension> list = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel",
                    new QFilter("model", "=", id).toArray())) {
                list.add(new Dimension(row));
            }
            dimension = list;
        }
        return dimension;
    }

    /** The model's dimension of the number, or null. */
    public Dimension getDimension(String number) {
        List<Dimension> dims = getDimensions();
        if (dims != null && number != null) {
            for (Dimension d : dims) {
                if (number.equals(d.getNumber())) {
                    return d;
                }
            }
        }
        return null;
    }

    /** The dimensions among the given ones that are control dimensions of the business model (all of them when none are set). */
    public List<Dimension> filterControlDims(List<Dimension> dims) {
        if (controlDims == null || dims == null) {
            return dims;
        }
        List<Dimension> result = new ArrayList<>(dims.size());
        for (Dimension d : dims) {
            if (controlDims.contains(d.getId())) {
                result.add(d);
            }
        }
        return result;
    }
}
