package kd.epm.eb.business.erp.templateparse;

import java.util.List;

import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * Receives each member a template uses while the template is walked.
 */
public interface IErpSchemeTemplateParser {

    /**
     * One member of a dimension at a place of the template (the area, the index of a data area,
     * the position); returns false to stop the walk.
     */
    boolean parse(RangeF7PropertyCataEnum kind, TemplateAreaEnum area, String areaIndex, String dimNumber,
                  IDimensionMember member, int index, String type);

    /** The members of a dimension at a place of the template, each sorted by its kind (member, property, variable). */
    void parse(TemplateAreaEnum area, String areaIndex, String dimNumber, List<? extends IDimensionMember> members,
               int index, String type);
}
