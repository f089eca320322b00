package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.spread.command.style.AreasStyle;

/**
 * 上报任务单据实现插件
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener,
        EBPermission, BgTaskExecuteConstant, HyperLinkClickListener,IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener,MainPage, ICustomStatusTabAp, ApproveBillEditSupport,
        IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {
    private static final Log log1 = LogFactory.getLog(BgTaskExecutePlugin.class);

    @Override //查询出符合条件的报表ID集合
    public List<Long> queryPks(QFBuilder builder, Set<String> fields, String orderBy, Object queryUtils) {
        //查询符合条件的报表ID集合
        List<Long> pkIds = new LinkedList<>();
        boolean isSupvervisor = isSupervisorView();
        String groupBy=null;
        Long queryId = 0L;
        String insertfields= null;
        if(isSupvervisor){
            //管理视图条件有所不同
            queryId = ID.genLongId();
            ListPanelDraw lv = null;
            if(queryUtils instanceof ListPanelDraw){
                lv = (ListPanelDraw)queryUtils;
            }else {
                lv = getListPanelDraw();
            }
            String countselect = null;
            String groupselect = null;
            // How fine the grouping is depends on the current selection: task list, org, task and
            // template when a task is chosen; org, task and template when only an org is chosen;
            // otherwise task and template.
            if(lv.getTaskId()!=null){
                groupBy = "task.tasklist.id,org.id,task.id,template";
                countselect =  "task.tasklist.id as tasklistid,org.id as orgId,task.id as taskId,template";
                groupselect =  "tasklistid,orgId,taskid,template";
                insertfields = "ftasklistid,forgid,ftaskid,ftemplateid";
            }else if(lv.getOrgId()!=null){
                groupBy = "org.id,task.id,template";
                countselect =  "org.id as orgId,task.id as taskId,template";
                groupselect =  "orgId,taskId,template";
                insertfields = "forgid,ftaskid,ftemplateid";
            }else{
                groupBy = "task.id,template";
                countselect =  "task.id as taskId,template";
                groupselect =  "taskId,template";
                insertfields = "ftaskid,ftemplateid";
            }
            QFBuilder listBuillder = lv.getTaskProcessListQFBuilder();
            //将符合条件的分组组织插入到数据库
            SqlBuilder sql = buildSql(countselect+",orglongnumber,?", listBuillder.toArray(), null, groupBy, -1, queryId, null);

            SqlBuilder insert=new SqlBuilder();
            // 将数据插入到临时表
            insert.append("insert into t_eb_taskquerytemp(" + insertfields + ",forglongnumber,fqueryid) ");
            insert.appendSqlBuilder(sql);
            DB.execute(BgBaseConstant.epm, insert);

            countselect = countselect  + ",id,ffinishedcount,fnofinishedcount";
            // 执行查询进行统计
            sql = buildSql(countselect, listBuillder.toArray(), null, null, -1, null, null);
            //统计
            SqlBuilder countsql = new SqlBuilder();
            // Finished and unfinished counts are summed for each group, using the same columns as
            // the temp table.
            countsql.append("select "+groupselect+",sum(ffinishedcount) ffinishedcount, "
                    + "sum(fnofinishedcount) fnofinishedcount from (",new Object[0]);
            countsql.appendSqlBuilder(sql);
            countsql.append(") ttt group by " + groupselect,new Object[0]);
            StringBuilder key = new StringBuilder();
            Set<String> gfs = new LinkedHashSet<>();
            addFields(gfs, groupselect);
            Map<String,Integer> finishedMap = new HashMap<>(16);
            Map<String,Integer> nofinishedMap = new HashMap<>(16);
            try(
                    DataSet ds = DB.queryDataSet("queryfinishedCount", BgBaseConstant.epm, countsql)
            ){
                Row row;
                while(ds!=null && ds.hasNext()){
                    row = ds.next();
                    // The key joins the group values with "_" in groupselect order, for example
                    // "11_22_33_44" for tasklistid, orgId, taskid and template. Any reader of the
                    // cached maps must build keys the same way.
                    key.setLength(0);
                    for(String f : gfs){
                        if(key.length()>0){
                            key.append("_");
                        }
                        key.append(row.getLong(f));
                    }
                    finishedMap.put(key.toString(), row.getInteger("ffinishedcount"));
                    nofinishedMap.put(key.toString(), row.getInteger("fnofinishedcount"));
                }
            }catch(Throwable e){
                log1.error(e);
            }
            getPageCache().put("ffinishedcount", JSONUtils.toString(finishedMap));
            getPageCache().put("fnofinishedcount", JSONUtils.toString(nofinishedMap));

        }

        // Outside the supervisor view, queryId stays 0 and insertfields stays null, so no temp
        // table rows are involved.
        try(DataSet ds = queryBySql(kd.epm.eb.common.utils.StringUtils.join(fields, ","), builder.toArray(), orderBy, null, -1, false, queryId, insertfields);){
            while(ds!=null && ds.hasNext()){
                pkIds.add(ds.next().getLong(0));
            }
        }catch(Throwable e){
            log1.error(e);
        }

        if(isSupvervisor){//查询各状态的计数
            //------------------------------- 计算各状态数量 -------------------------------------
            String lblKey = getPageCache().get("curstatuslab");
            List<Long> allPkIds = new LinkedList<>(pkIds);
            // When a status tab is selected, pkIds is already narrowed to that status. Counts are
            // then taken from a second query built with getQFBuilder(true), which leaves out the
            // tab filter, so every tab shows its full count.
            if (lblKey != null) {
                allPkIds.clear();
                try (DataSet ds = queryBySql(kd.epm.eb.common.utils.StringUtils.join(fields, ","), getQFBuilder(true).toArray(), orderBy, null, -1, false, queryId, insertfields);){
                    while (ds != null && ds.hasNext()) {
                        allPkIds.add(ds.next().getLong(0));
                    }
                } catch (Throwable e) {
                    log1.error(e);
                }
            }
            QFBuilder qfbuilder = new QFBuilder(getPkField(), "in", allPkIds);

            innerQueryStatueCount(qfbuilder, queryUtils, pkIds.size());
        }
        // This removes only this query's rows from the shared temp table. It runs after both
        // queries that read them.
        if(IDUtils.isNotNull(queryId)){
            DB.execute(BgBaseConstant.epm, "delete from t_eb_taskquerytemp where fqueryid = ?", new Object[]{queryId});
        }
        return pkIds;
    }

    @Override
    public DataSet queryPageData(String algoKey, QFBuilder qfbuilder, String orderBy, int top, Set<String> fields) {
        // The supervisor flag lets queryBySql use the management-view conditions for page data
        // too.
        return  queryBySql(kd.epm.eb.common.utils.StringUtils.join(fields, ","), qfbuilder.toArray(), orderBy, null, top, isSupervisorView());
    }

    /**
     * 启用高版本列表查询
     */
    @Override
    public Object getQueryUtils() {
        return getListPanelDraw();
    }

    @Override
    public QFBuilder getQFBuilder() {
        return getQFBuilder(false);
    }

    /**
     * 汇总【TaskProcessList】查询的条件
     */
    public QFBuilder getQFBuilder(boolean isQueryStatusCount) {
        //获取列表面板的条件
        QFBuilder builder = getListPanelDraw().getTaskProcessListQFBuilder();

        // 零散条件
        List<QFilter> qFilters = new ArrayList<>(10);
        // 构造条件
        String qFilterStr = getPageCache().get("qFilters");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(qFilterStr)) {
            qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);

        }
        Optional<QFilter> optional = qFilters.stream().filter(qFilter ->
                "state".equals(qFilter.getProperty())
                        || "ls_taskstate".equals(qFilter.getProperty())).findAny();
        boolean containState = optional.isPresent();
        // The default state range is added only when neither "state" nor "ls_taskstate" is
        // filtered already, so a state chosen by the user is never narrowed further.
        if (!containState && ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
            // 未指定状态时按默认状态过滤，其它状态手动选择
            qFilters.add(new QFilter("state", "in", ReportSubmitRangeController.RPTFILTERSTATUS));
        }
        // 快捷条件
        String fastFilterStr = getPageCache().get("fastFilters");
        List<List<QFilter>> fastFilters = new ArrayList<>(16);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fastFilterStr)) {
            fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);

        }

        if (qFilters != null && !qFilters.isEmpty()) {
            builder.add(qFilters);
        }
        if (fastFilters != null && !fastFilters.isEmpty()) {
            //满足其中一个即可
            QFBuilder builder1 = null;
            // Every filter from every fast-filter group is joined with OR into one condition,
            // which is then ANDed with the rest.
            for (List<QFilter> fs : fastFilters) {
                for (QFilter f : fs) {
                    if (builder1 == null) {
                        builder1 = new QFBuilder(f);
                    } else {
                        builder1.or(f);
                    }
                }
            }
            if (builder1 != null) {
                builder.add(builder1.toFilter());
            }
        }
        //--------------------状态 开始 -------------------

        // 查询状态
        String lblKey = getPageCache().get("curstatuslab");
        boolean hasEquasoverduetype = false;
        if (lblKey != null && !isQueryStatusCount) {
            // Overdue means not prepared or prepared, with a deadline before the start of today. A
            // task due yesterday counts; one due today does not.
            if (ReportQueryStatusEnum.OVERDUE.getKey().equals(lblKey)) {
                // This flag prevents the same overdue conditions from being added again when
                // overduetype is "=".
                hasEquasoverduetype = true;
                Set<String> stats = Sets.newHashSet(ReportQueryStatusEnum.NOTPREPARED.getNumber(), ReportQueryStatusEnum.PREPARED.getNumber());
                builder.add("ls_taskstate", "in", stats);
                builder.add("task.deadline", "<", new CalendarHelper().getStartDate(new Date()));
            } else {
                ReportQueryStatusEnum status = ReportQueryStatusEnum.getEnumByKey(lblKey);
                if (status != null) {
                    builder.add("ls_taskstate", "=", status.getNumber());
                }
            }
        }

        String overduetype = getPageCache().get("overduetype");
        if ("=".equals(overduetype)) {
            if (!hasEquasoverduetype) {
                Set<String> stats = Sets.newHashSet(ReportQueryStatusEnum.NOTPREPARED.getNumber(), ReportQueryStatusEnum.PREPARED.getNumber());
                builder.add("ls_taskstate", "in", stats);
                builder.add("task.deadline", "<", new CalendarHelper().getStartDate(new Date()));
            }
        } else if ("!=".equals(overduetype)) {
            // This excludes rows whose stored state is the OVERDUE number. It does not apply the
            // date-based overdue rule.
            builder.add("ls_taskstate", "!=", ReportQueryStatusEnum.OVERDUE.getNumber());
        }
        //--------------------状态 结束 -------------------

        return builder;
    }

    @Override
    public String getSelectFields() {
        //包含实例状态
        return "id,state,org.id as orgId,task.id as taskId,template";
    }

    @Override//组织构建需要展示的数据
    public Object afterQueryData(List<Map<String, Object>> rowDatas) {
        if (rowDatas != null && !rowDatas.isEmpty()) {
            ListPanelDraw draw = getListPanelDraw();
            draw.queryListData(rowDatas);
            return draw;
        }
        return null;
    }

    /**
     * 忽略大小写替换首个匹配的内容
     */
    public String replaceIgnoreCase(String source, String match, String replace) {
        // Indexes found in the lower-cased copy are applied to source, which holds only while
        // lower-casing keeps the length. For example, ("Select a", "select", "x") gives "x a".
        String lowercase = source.toLowerCase();
        int index = lowercase.indexOf(match.toLowerCase());
        if (index < 0) {
            return source;
        }
        if (index == 0) {
            return replace + source.substring(match.length());
        }
        return source.substring(0, index) + replace + source.substring(index + match.length());
    }

    /**
     * 处理保存上报单回调方法
     */
    private void handleSaveTaskCallBack(ClosedCallBackEvent event) {
        ViewPluginTaskHelper.callBack(event.getReturnData(), getView());
        // Save, import and export stay available only while the approve bill is rejected, saved or
        // submitted; any other status hides them.
        if(isApproveBill()){
            removeAuditId(getProcessIdStr());
            String billStatus =getBillStatus();
            if(!StringUtil.equals(billStatus,ApproveBillStatus.REJECT.getNumber()) &&
                    !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber()) &&
                    !StringUtil.equals(billStatus,ApproveBillStatus.SUBMIT.getNumber())){
                getView().setVisible(false,"save","btn_import_data","btn_export_template");
            }
        }
        //更新审批驳回 意见 状态
        ApproveUtils.getInstance().updateRejectOpinionStatus(getReportProcessId(),getApproveBillId());
        // Remark cell styles cached for the current report process are reapplied to the spread
        // after saving.
        if(getView().getPageCache().get("remarkAdjrecord"+getCurrentReportProcessId())!=null){
            List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils
                    .deSerializeFromBase64(getView().getPageCache().get("remarkAdjrecord"+getCurrentReportProcessId()));
            if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
            }
        }
    }
}
