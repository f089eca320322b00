package kd.epm.eb.common.var;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dao.variable.VariableDto;

/** Report variables: members of a template that stand for a member chosen per task (e.g. the current year). */
public final class ReportVarUtil {

    private ReportVarUtil() {
    }

    /** The model's variables (eb_periodvariable), by number. */
    public static Map<String, VariableDto> queryAllVariable(Long modelId) {
        Map<String, VariableDto> variables = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_periodvariable", "id,number,name", new QFilter("model", "=", modelId).toArray())) {
            VariableDto dto = new VariableDto(row.getLong("id"), row.getString("number"), row.getString("name"));
            variables.put(dto.getNumber(), dto);
        }
        return variables;
    }
}
