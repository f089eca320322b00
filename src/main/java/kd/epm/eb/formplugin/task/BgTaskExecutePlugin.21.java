package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {

    /**
     * Builds the query over t_eb_taskprocess as A. Only tables registered in tableFlag while
     * building the select and where parts are joined, so a field decides its own joins.
     */
    private SqlBuilder buildSql(String selectFields, QFilter[] filters, String orderBy, String groupBy, int top, Long queryId, String insertFields) {
        Map<String, String> tableFlag = new LinkedHashMap<>(16);
        tableFlag.put("t_eb_taskprocess", "A");
        Set<String> groupFields = new LinkedHashSet<>(16);
        addFields(groupFields, groupBy);
        Set<String> groupByTF = new LinkedHashSet<>(10);
        String fieldname = null;
        String fieldalias = null;
        //group by
        for (String g : groupFields) {
            // Only these four group keys map to columns; any other key is ignored.
            if ("task.tasklist.id".equals(g)) {
                // The task list id lives on the task table, so grouping by it registers that join.
                String flag = getTableAlias("t_eb_task", tableFlag);
                fieldname = flag + ".ftasklistid";
                groupByTF.add(fieldname);
            } else if ("org.id".equals(g)) {
                String flag = "A";
                fieldname = flag + ".forgid";
                groupByTF.add(fieldname);
            } else if ("template".equals(g)) {
                String flag = "A";
                fieldname = flag + ".ftemplateid";
                groupByTF.add(fieldname);
            } else if ("task.id".equals(g)) {
                String flag = "A";
                fieldname = flag + ".ftaskid";
                groupByTF.add(fieldname);
            }
        }
        //select
        Set<String> fields = new LinkedHashSet<>(16);
        addFields(fields, selectFields);
        StringBuilder select = new StringBuilder();
        List<Object> selectparams = new ArrayList<>(16);
        for (String field : fields) {
            if (select.length() > 0) {
                select.append(",");
            }
            // A bare ? column selects the query id as a bound parameter, adding one bind for each
            // occurrence.
            if ("?".equals(field)) {
                select.append(field);
                selectparams.add(queryId);

            } else if ("count(id)".equals(field)) {
                // With a group by, this column yields one representative id per group rather than
                // a count.
                if (groupFields.isEmpty()) {
                    select.append("count(A.fid)");
                } else {
                    select.append("min(A.fid)");
                }
            } else if ("orglongnumber".equals(field)) {
                String flag = getTableAlias("t_eb_viewmember", tableFlag);
                fieldname = parseGroup(groupByTF, flag + ".flongnumber");
                fieldalias = field;
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("task.tasklist.id as tasklistid".equals(field)) {
                String flag = getTableAlias("t_eb_task", tableFlag);
                fieldname = parseGroup(groupByTF, flag + ".ftasklistid");
                fieldalias = "tasklistid";
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("org.id as orgId".equals(field)) {
                fieldname = parseGroup(groupByTF, "A.forgid");
                fieldalias = "orgId";
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("task.id as taskId".equals(field)) {
                fieldname = parseGroup(groupByTF, "A.ftaskid");
                fieldalias = "taskId";
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("template".equals(field)) {
                fieldname = parseGroup(groupByTF, "A.ftemplateid");
                fieldalias = field;
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("ls_taskstate".equals(field)) {
                // Only the last alias is used, but all three tables are registered in this order.
                // Joins are emitted in tableFlag insertion order, and the report process join
                // refers to the task list alias, which in turn refers to the task alias.
                String tableAlias = getTableAlias("t_eb_task", tableFlag);
                tableAlias = getTableAlias("t_eb_tasklist", tableFlag);
                tableAlias = getTableAlias("t_eb_reportprocess", tableFlag);
                fieldname = parseGroup(groupByTF, tableAlias + ".fstatus");
                fieldalias = field;
                select.append(fieldname).append(" ").append(fieldalias);
            } else if ("task.deadline".equals(field)) {
                String tableAlias = getTableAlias("t_eb_task", tableFlag);
                fieldname = parseGroup(groupByTF, tableAlias + ".fdeadline");
                fieldalias = "taskdeadline";
                select.append(fieldname).append(" ").append(fieldalias);

            } else if ("ffinishedcount".equalsIgnoreCase(field) || "fnofinishedcount".equalsIgnoreCase(field)) {
                // registers the task table, which the task list join needs
                getTableAlias("t_eb_task", tableFlag);
                String taskListTable = getTableAlias("t_eb_tasklist", tableFlag);
                StringBuilder fn = new StringBuilder();
                // A correlated count of report processes with the same org, template, version,
                // data type, period and model. "=" counts completed ones for ffinishedcount and
                // "<>" counts the rest. The two binds added below match the two ? in this text, in
                // order.
                fn.append("(select count(1) from t_eb_reportprocess RP where RP.fentity = A.forgid and RP.ftemplate = A.ftemplateid and RP.fversion = ")
                        .append(taskListTable).append(".").append("fversionid").append(" and RP.fdatatype = ").append(taskListTable).append(".").append("fdatetypeid")
                        .append(" and RP.fperiod = ").append(taskListTable).append(".").append("fyearid").append(" and RP.fmodel = ? and fstatus ")
                        .append("ffinishedcount".equalsIgnoreCase(field) ? "=" : "<>").append(" ?) ");
                fieldname = fn.toString();
                fieldalias = field;
                selectparams.add(this.getModelId());
                selectparams.add(BgTaskStateEnum.COMPLETED.getNumber());
                select.append(fieldname).append(" ").append(fieldalias);

            } else {
                // Any other field is read as column "f" + field on A. For example, "status"
                // becomes A.fstatus.
                fieldname = parseGroup(groupByTF, "A." + "f" + field);
                fieldalias = field;
                select.append(fieldname).append(" ").append(fieldalias);
            }
        }
        SqlBuilder where = new SqlBuilder();
        StringBuilder names = new StringBuilder();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        List<QFilter> _fs = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            _fs.add(filter);
            if ("task.begintime".equalsIgnoreCase(filter.getProperty()) || "task.deadline".equalsIgnoreCase(filter.getProperty()) || "task.modifydate".equalsIgnoreCase(filter.getProperty())) {
                // The first nested filter on the same property is also queued as a filter of its
                // own.
                List<QFilter.QFilterNest> nest = filter.getNests(false);
                //a date range keeps its other bound in the first nested filter on the same property
                if (nest != null && !nest.isEmpty() && (nest.get(0).getFilter().getProperty().equals(filter.getProperty()))) {
                    _fs.add(nest.get(0).getFilter());
                }
            }
        }
        // Each later filter is ANDed inside parentheses so its own or-nests stay grouped.
        for (QFilter filter : _fs) {
            SqlBuilder subBuilder = getSqlBuilder(filter, tableFlag, entityType, names);
            if (subBuilder != null) {
                boolean isepmty = where.isEmpty();
                if (!isepmty) {
                    where.append(" and (");
                }
                where.appendSqlBuilder(subBuilder);
                if (!isepmty) {
                    where.append(")");
                }
            }
        }
        //插入时需要的条件
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(insertFields)) {
            Set<String> ifs = new LinkedHashSet<>();
            addFields(ifs, insertFields);
            String vmtable = getTableAlias("t_eb_viewmember", tableFlag);
            StringBuilder longwhere = new StringBuilder();
            longwhere.append(" and ").append(vmtable).append(".flongnumber = (select forglongnumber from t_eb_taskquerytemp where fqueryid = ?");
            for (String field : ifs) {
                longwhere.append(" and ");
                String tablealias = "A";
                if ("ftasklistid".equalsIgnoreCase(field)) {
                    tablealias = getTableAlias("t_eb_task", tableFlag);
                }
                longwhere.append(field).append(" = ").append(tablealias).append(".").append(field);
            }
            longwhere.append(")");
            where.append(longwhere.toString(), new Object[]{queryId});
        }
        SqlBuilder sql = new SqlBuilder();
        if (!selectparams.isEmpty()) {
            // A positive top adds a row limit. For example, top = 10 gives "select top 10 ...".
            sql.append("select " + (top > 0 ? "top " + top + " " : "") + select, selectparams);
        } else {
            sql.append("select " + (top > 0 ? "top " + top + " " : "") + select);
        }
        sql.append(" from t_eb_taskprocess A");
        // Joins follow insertion order. An unknown table name stops the query with a
        // KDBizException.
        for (String table : tableFlag.keySet()) {
            if ("t_eb_taskprocess".equals(table)) {
                continue;
            }
            String flag = getTableAlias(table, tableFlag);
            if ("t_eb_taskproces_executors".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_taskproces_executors " + flag + " on " + flag + ".fid = " + "A.fid");
            } else if ("t_eb_task".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_task " + flag + " on " + flag + ".fid = " + "A.ftaskid");
            } else if ("t_eb_tasklist".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_tasklist " + flag + " on " + flag + ".fid = " + getTableAlias("t_eb_task", tableFlag) + ".ftasklistid");
            } else if ("t_eb_viewmember".equalsIgnoreCase(table)) {
                Long defaultViewId = ModelCacheContext.getOrCreate(getModelId()).getDefaultViewIdOnDim(SysDimensionEnum.Entity.getNumber());
                // Rows whose forgviewid is 0 match the model's default view on the entity
                // dimension instead.
                sql.append(" inner join t_eb_viewmember " + flag + " on " + flag + ".fmemberid = " + "A.forgid and (" + flag + ".fviewid = " + "A.forgviewid or " + "(" + flag + ".fviewid = " + defaultViewId + " and A.forgviewid = 0))");
            } else if ("t_eb_reportprocess".equalsIgnoreCase(table)) {
                String tasklistflag = getTableAlias("t_eb_tasklist", tableFlag);
                // This join binds the model id. Because each append carries its own parameters,
                // the binds stay in text order: select binds, then this one, then the where binds.
                sql.append(" inner join t_eb_reportprocess " + flag + " on " + flag + ".fentity = " + "A.forgid and " + flag + ".ftemplate = " + "A.ftemplateid and " + flag + ".fversion = " + tasklistflag + ".fversionid and " + flag + ".fdatatype = " + tasklistflag + ".fdatetypeid and " + flag + ".fperiod = " + tasklistflag + ".fyearid and " + flag + ".fmodel = ?", this.getModelId());
            } else if ("t_eb_structofent".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_structofent " + flag + " on " + flag + ".fid = " + "A.forgid");
            } else if ("t_eb_template".equalsIgnoreCase(table)) {
                sql.append(" inner join t_eb_template " + flag + " on " + flag + ".fid = " + "A.ftemplateid");
            } else if (table.substring(table.length() - 2).equals("_l")) {
                String mainFlag = getTableAlias(table.substring(0, table.length() - 2), tableFlag);
                sql.append(" left join " + table + " " + flag + " on " + flag + ".fid = " + mainFlag + ".fid and " + flag + ".FLocaleId = '" + Lang.get().getLocale().toString() + "'");
            } else if ("t_eb_taskprosupervisor".equalsIgnoreCase(table)) {
                // Left joined so process rows without a supervisor are kept.
                sql.append(" left join t_eb_taskprosupervisor " + flag + " on " + flag + ".fid = " + "A.fid");
            } else {
                throw new KDBizException("table no found " + table);
            }
        }

        sql.append(" where ");
        sql.appendSqlBuilder(where);

        if (!groupByTF.isEmpty()) {
            sql.append(" group by " + kd.epm.eb.common.utils.StringUtils.join(groupByTF, ","));
        }
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(orderBy)) {
            sql.append(" order by " + orderBy);
        }
        return sql;
    }

    /**
     * Turns one filter and all of its nests into a single condition, joining each nest with its
     * own lower-cased operator.
     */
    private SqlBuilder getSqlBuilder(QFilter filter, Map<String, String> tableFlag, MainEntityType entityType, StringBuilder names) {
        SqlBuilder where = new SqlBuilder();
        getSqlBuilder(where, "", filter, tableFlag, entityType, names);
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests != null && !nests.isEmpty()) {
            for (QFilter.QFilterNest nest : nests) {
                getSqlBuilder(where, nest.getOp().toLowerCase(), nest.getFilter(), tableFlag, entityType, names);
            }
        }
        return where;
    }

    /**
     * Appends one filter's condition to where. The operator prefix is added only when where
     * already holds text.
     */
    private SqlBuilder getSqlBuilder(SqlBuilder where, String op, QFilter filter, Map<String, String> tableFlag, MainEntityType entityType, StringBuilder names) {
        String prop = filter.getProperty();
        String tablename = null;
        String tableField = null;
        Object value = filter.getValue();
        if (value instanceof MultiBaseDataFilterValue) {
            value = ((MultiBaseDataFilterValue) value).getValue();
        }
        //like查询特殊处理
        Object qFilterHint = filter.getQFilterHint();
        // A like filter without a hint is treated as contains.
        if (qFilterHint == null) {
            if ("like".equals(filter.getCP())) {
                qFilterHint = LikeHint.CONTAINS;
            }
        }
        if (value instanceof String) {
            // Any % typed by the user is stripped before the wildcards are added. For example, a
            // contains filter on "ab%c" becomes "%abc%", and a starts-with filter becomes "abc%".
            String v = ((String) value).replaceAll("%", "");
            if (ORMUtil.isContains((QFilterHint)qFilterHint) || ORMUtil.isNotContains((QFilterHint)qFilterHint)) {
                value = "%" + v + "%";
            } else if(ORMUtil.isStartWith((QFilterHint)qFilterHint)){
                value = v + "%";
            }else if (ORMUtil.isEndWith((QFilterHint)qFilterHint)){
                value = "%" + value;
            }
        }

        if ("task.id".equalsIgnoreCase(prop) || "template.id".equalsIgnoreCase(prop) || "org.id".equalsIgnoreCase(prop)) {
            if (value instanceof QEmptyValue || (value instanceof Number && ((Number) value).longValue() == 0)) {
                // an empty id is matched as 0
                value = 0;
                filter = new QFilter(prop, filter.getCP(), 0);
            }
        } else {
            // For other properties an empty value becomes "is null" when the comparator is "=",
            // and "is not null" for any other comparator.
            if (value instanceof QEmptyValue) {
                filter = new QFilter(prop, (filter.getCP().equals("=") ? "is null" : "is not null"), value);
            }
        }
        if ("task.tasktemplate.name".equals(prop)) {
            // The template table is registered before its _l table so the main join is emitted
            // before the language join that refers to its alias.
            tablename = getTableAlias("t_eb_template", tableFlag);
            tablename = getTableAlias("t_eb_template_l", tableFlag);
            tableField = "fname";
        } else if ("template".equals(prop)) {
            tablename = "A";
            tableField = "ftemplateid";
        } else if ("task".equalsIgnoreCase(prop)) {
            tablename = "A";
            tableField = "ftaskid";
        } else if ("entryentity.supervisor".equalsIgnoreCase(prop)) {
            tablename = getTableAlias("t_eb_taskprosupervisor", tableFlag);
            tableField = "fsupervisorid";
        } else if ("ls_taskstate".equalsIgnoreCase(prop) || "state".equalsIgnoreCase(prop)) {
            // Same registration order as the ls_taskstate select column, so each join comes after
            // the table it references.
            tablename = getTableAlias("t_eb_task", tableFlag);
            tablename = getTableAlias("t_eb_tasklist", tableFlag);
            tablename = getTableAlias("t_eb_reportprocess", tableFlag);
            tableField = "fstatus";
            //处理逾期
            if ("!=".equals(filter.getCP()) && ReportQueryStatusEnum.OVERDUE.getNumber().equals(value)) {
                String taskname = getTableAlias("t_eb_task", tableFlag);
                where.append(" " + op + " ((" + tablename + "." + tableField + " <> ? and " + tablename + "." + tableField + " <> ?) " +
                                "or (" + taskname + ".fdeadline is null or " + taskname + ".fdeadline >= ?))",
                        new Object[]{ReportQueryStatusEnum.NOTPREPARED.getNumber(), ReportQueryStatusEnum.PREPARED.getNumber(), new CalendarHelper().getStartDate(new Date())});
                return where;
            }
        } else {
            // names is shared across filters, so it is cleared before each field lookup.
            names.setLength(0);
            IDataEntityProperty property = BgRegisterUtils.getField(entityType, prop, names);
            // A simple property reads its column alias from the parent entity's table.
            // Multi-language text reads it from that table's _l companion.
            if (property instanceof DynamicSimpleProperty) {
                DynamicSimpleProperty bp = ((DynamicSimpleProperty) property);
                String tn = bp.getParent().getAlias();
                tableField = bp.getAlias();
                tablename = getTableAlias(tn, tableFlag);
                if (property instanceof MuliLangTextProp) {
                    tablename = getTableAlias(tn + "_l", tableFlag);
                }
            }
        }
        String w = (where.isEmpty() ? "" : " " + op + " ") + tablename + "." + tableField;
        if ("in".equals(filter.getCP())) {
            if (value instanceof java.util.Collection) {
                where.appendIn(w, ((java.util.Collection<?>) value).toArray());
            }
            if (value instanceof Object[]) {
                where.appendIn(w, (Object[]) value);
            }
        } else if ("not in".equals(filter.getCP())) {
            // w now ends in "not " so the in-list follows it.
            w += " not ";
            if (value instanceof java.util.Collection) {
                where.appendIn(w, ((java.util.Collection<?>) value).toArray());
            }
            if (value instanceof Object[]) {
                where.appendIn(w, (Object[]) value);
            }
        } else if ("is not null".equals(filter.getCP()) || "is null".equals(filter.getCP())) {
            where.append(w + " " + filter.getCP());
        } else {
            where.append(w + " " + filter.getCP() + " ?", value);
        }
        return where;
    }

    /**
     * A column text that exactly matches a group by entry is returned unchanged. With a group by,
     * "A.forgid" stays as it is while "A.fname" becomes "min(A.fname)". Without a group by every
     * field is returned as given.
     */
    private String parseGroup(Set<String> groupByTF, String field) {
        if (groupByTF != null && !groupByTF.isEmpty()) {
            //fields outside the group by are aggregated
            if (!groupByTF.contains(field)) {
                return "min(" + field + ")";
            }
        }
        return field;
    }

}
