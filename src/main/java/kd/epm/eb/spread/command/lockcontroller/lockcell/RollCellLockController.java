package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Locks the cells of rolled (closed) periods of a rolling budget. A rolling scheme (eb_rollconfig:
 * model, rolltemplate the templates, rollversion the version rolled into, startdate the period the
 * roll starts from) fills the periods before its start period (same level, same year, smaller long
 * number) with the actual data: in a report of one of its templates, the cells of those periods in
 * its roll version are closed.
 */
public class RollCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        ITemplateModel templateModel = context.getTemplateModel();
        IEbSpreadManager manager = context.getEbSpreadManager();
        if (templateModel == null || templateModel.getTemplateBaseInfo() == null || manager == null) {
            return;
        }
        Map<String, Set<String>> closedPeriodsByVersion = closedPeriods(templateModel.getModelId(), templateModel.getTemplateBaseInfo().getId());
        if (closedPeriodsByVersion.isEmpty()) {
            return;
        }
        Map<String, String> pageMembers = new HashMap<>();
        if (manager.getPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> page : manager.getPageViewDims().entrySet()) {
                if (page.getValue() != null) {
                    pageMembers.put(page.getKey(), page.getValue().getNumber());
                }
            }
        }
        LockCells.lockWhere(context, (row, col) -> {
            Map<String, String> members = new HashMap<>(pageMembers);
            put(members, manager.getRowpartitionDimMemsByRow(row));
            put(members, manager.getColpartitionDimMemsByCol(col));
            Set<String> closed = closedPeriodsByVersion.get(members.get(SysDimensionEnum.Version.getNumber()));
            return closed != null && closed.contains(members.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        });
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "RollCellLockController";
    }

    private static void put(Map<String, String> members, Map<String, CellDimMember> cellMembers) {
        if (cellMembers != null) {
            cellMembers.forEach((dimNumber, member) -> members.put(dimNumber, member.getDimMemberNumber()));
        }
    }

    /** The closed periods (numbers) of the template's rolling schemes, by the number of their roll version. */
    private static Map<String, Set<String>> closedPeriods(Long modelId, Long templateId) {
        Map<String, Set<String>> closed = new HashMap<>();
        String periodEntity = SysDimensionEnum.BudgetPeriod.getMemberTreemodel();
        for (DynamicObject scheme : QueryServiceHelper.query("eb_rollconfig", "rollversion.number,startdate",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("rolltemplate.fbasedataid", "=", templateId)})) {
            DynamicObject start = QueryServiceHelper.queryOne(periodEntity, "number,longnumber,level",
                    new QFilter("id", "=", scheme.getLong("startdate")).toArray());
            if (start == null) {
                continue;
            }
            Set<String> periods = closed.computeIfAbsent(scheme.getString("rollversion.number"), version -> new HashSet<>());
            for (DynamicObject period : QueryServiceHelper.query(periodEntity, "number", new QFilter[] {new QFilter("model", "=", modelId),
                    new QFilter("level", "=", start.getInt("level")), new QFilter("number", "like", start.getString("number").split("\\.")[0] + "%"),
                    new QFilter("longnumber", "<", start.getString("longnumber"))})) {
                periods.add(period.getString("number"));
            }
        }
        return closed;
    }
}
