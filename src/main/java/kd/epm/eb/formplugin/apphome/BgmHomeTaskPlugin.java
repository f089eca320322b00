/*
 * Shows a home-page card with counts of the current user's budget tasks. After the card's data is
 * created, getmodelInfo picks the model the user last worked in, from those the user has rights
 * to. It also loads the remembered period and version choices and writes a model, version and
 * period caption. getTaskSize then counts the task processes assigned to the user, grouped by
 * state and filtered by those choices, and keeps the result in a one-minute cache for that user.
 * setData folds the per-state counts into three totals, which addKeyToMap and setLableValue write
 * to labels. A click on a count opens or re-activates the task execution form in a new main tab.
 */
package kd.epm.eb.formplugin.apphome;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.business.userselect.TaskExecuteUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;

public class BgmHomeTaskPlugin  extends AbstractFormPlugin
{
    private static final Log log = LogFactory.getLog(BgmHomeTaskPlugin.class);
    /**
     * 进行中及已完成任务数
     */
    private  int  task_submitnum = 0;
    /**
     * 未开始任务数
     */
    private  int  task_pendingnum = 0;
    /**
     * 全部任务数
     */
    private  int  task_allnum = 0;


    /**
     * Set by getmodelInfo; while it stays 0, getTaskSize leaves out the task and task-list joins
     * and the model filter, so tasks of all models are counted.
     */
    private Long modelId = 0L;
    /**
     * Budget period id from the remembered selection; 0 or null leaves the year condition out of
     * the count query.
     */
    private Long bperiod = 0L;
    /**
     * Version ids from the remembered selection; getmodelInfo replaces this set instead of adding
     * to it, and an empty set means no version condition.
     */
    private Set<Long> versions = new HashSet<>();

    /**
     * The user id is appended to build the cache key, so the cached counts are keyed by user only,
     * not by model, period or version.
     */
    private static final String EPM_TASK_HOME_KEY = "EPM_TASK_HOME_KEY_USER_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are both the Label control keys and the keys that setLableValue and click
        // work with.
        this.addClickListeners("submitnum", "pendingnum", "allnum");

        // Stores the hosting app page id in the page cache under appPageId; this call expects the
        // card to be embedded in a parent view.
        String parentPage = getView().getParentView().getPageId();
        getPageCache().put("appPageId", parentPage);

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: getmodelInfo fills modelId, bperiod and versions, which getTaskSize
        // reads. Any failure skips the remaining steps and is only logged, so the card still
        // opens.
        try {
            getmodelInfo();
            setData(this.getTaskSize());
            Map<String, Integer> taskMap = this.addKeyToMap();
            this.setLableValue(taskMap);
        }catch (Exception e1){
            log.error("get-task-amount-error", e1);
        }

    }
    /**
     * Each map key is used as a control key and cast to Label, so every key must name a label on
     * this form.
     */
    private void setLableValue(Map<String, Integer> taskMap) {
        for (Map.Entry<String, Integer> entry : taskMap.entrySet()) {
            ((Label)this.getControl(entry.getKey())).setText(entry.getValue().toString());
        }
    }
    /**
     * The totals are reset first so that a second call does not add to old values. For example,
     * {UNSTARTED: 2, UNDERWAY: 3, COMPLETED: 4, any other state: 1} gives pending 2, submitted 7
     * and all 10. States outside the three named ones still count toward the overall total.
     */
    private void setData(Map<String, Integer> taskSizeMap) {
        this.task_allnum = 0;
        this.task_submitnum = 0;
        this.task_pendingnum = 0;
        for (Map.Entry<String, Integer> entry : taskSizeMap.entrySet()) {

            if (StringUtils.equals(BgTaskStateEnum.UNSTARTED.getNumber(), entry.getKey())) {
                task_pendingnum = entry.getValue();
            }else if (StringUtils.equals(BgTaskStateEnum.UNDERWAY.getNumber(), entry.getKey())||
                    StringUtils.equals(BgTaskStateEnum.COMPLETED.getNumber(), entry.getKey())) {
                task_submitnum = task_submitnum + entry.getValue();
            }
            task_allnum = task_allnum + entry.getValue();
        }
    }
    /**
     * Returns a map from state number to count. The cache is tried first, so the counts can lag
     * behind the database by up to the one-minute expiry.
     */
    private Map<String, Integer> getTaskSize() {
        Map<String, Integer> taskSizeMap = Maps.newHashMapWithExpectedSize(16);
        Long userId = UserUtils.getUserId();

        String taskKey = EPM_TASK_HOME_KEY + userId;
        ICache cache = Cache.get();

        String cacheData = cache.get(taskKey);
        if (StringUtils.isNotEmpty(cacheData)) {
            taskSizeMap = JSONUtils.parse(cacheData, Map.class);
        } else {
            StringBuilder sql = new StringBuilder();
            List<Object> sqlParams = new ArrayList<>();

            // The user id has to be the first parameter because the e.fbasedataid placeholder
            // comes before every optional condition. Later parameters are added in the same order
            // as their placeholders.
            sqlParams.add(UserUtils.getUserId());
            sql.append("select t.fstate, count(t.fid) as fcount from t_eb_taskprocess t ")
                    .append("inner join t_eb_taskproces_executors e on e.fid=t.fid ");

            // The alias l, which the period and version conditions use, exists only when this join
            // is added.
            if (modelId != null && modelId != 0L) {
                sql.append(" inner join t_eb_task k on k.fid = t.ftaskid ")
                        .append("inner join t_eb_tasklist l on l.fid = k.ftasklistid ");
            }

            sql.append(" where e.fbasedataid = ? ");

            if (modelId != null && modelId != 0L) {
                sql.append(" and k.fmodelid = ? ");
                sqlParams.add(modelId);
            }

            if (bperiod != null && bperiod != 0L) {
                sql.append(" and l.fyearid = ? ");
                sqlParams.add(bperiod);
            }

            // Adds one placeholder per version. For versions {11, 12} the query gets "in (?,?)"
            // and the parameters 11 and 12, in the set's iteration order.
            if (versions!=null&&versions.size()>0) {
                sql.append(" and l.fversionid in (");

                for (Long version : versions) {
                    sql.append("?,");
                    sqlParams.add(version);
                }

                // Removes the comma left after the last placeholder.
                sql.deleteCharAt(sql.length() - 1);
                sql.append(") ");
            }

            // One row comes back per state, holding the number of processes in that state.
            sql.append("group by t.fstate");

            try (DataSet ds = DB.queryDataSet("queryTaskSize", BgBaseConstant.epm, sql.toString(),
                    sqlParams.toArray(new Object[0]))) {
                for (Row row : ds) {
                    // The keys are the raw state strings, which setData compares with
                    // BgTaskStateEnum numbers.
                    taskSizeMap.put(row.getString("fstate"), row.getInteger("fcount"));
                }
            }

            // The result is stored even when the query found no rows, so repeated loads within the
            // minute do not query again.
            cache.set(taskKey,JSONUtils.toString(taskSizeMap),1, TimeUnit.MINUTES);
        }
        return taskSizeMap;
    }

    private Map<String, Integer> addKeyToMap() {
        Map<String, Integer> taskMap = new HashMap<>(16);
        taskMap.put("submitnum", this.task_submitnum);
        taskMap.put("pendingnum", this.task_pendingnum);
        taskMap.put("allnum", this.task_allnum);
        return taskMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Every handled key is passed unchanged to showForm, which uses it in the page id and in
        // the isFormBegin parameter.
        switch (control.getKey()) {

            case "submitnum"://进行中及已完成
                this.showForm(control.getKey());
                break;
            case "comingovernum"://3日内逾期
                this.showForm(control.getKey());
                break;
            case "donenum"://已完成
                this.showForm(control.getKey());
                break;
            case "pendingnum"://未开始
                this.showForm(control.getKey());
                break;
            case "overnum"://逾期
                this.showForm(control.getKey());
                break;
            case "allnum"://全部任务
                this.showForm(control.getKey());
                break;
        }
    }






    /**
     * Opens eb_executetask in a new main tab and passes the clicked key as isFormBegin.
     */
    private void showForm(String key) {
        FormShowParameter param = new FormShowParameter();
        // getFormId is read before setFormId, so the page id is built from whatever the id is at
        // that point. The clicked key is part of the page id, so the same key maps to one reusable
        // tab per home page.
        param.setPageId(org.apache.commons.lang3.StringUtils.join(new String[] { param.getFormId(), "_", key, "_", getView().getPageId() }));
        param.setCustomParam("formid", "eb_executetask");
        param.setCustomParam("showtype", "10");

        param.setCustomParam("isFormBegin", key);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("eb_executetask");
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            param.setParentPageId(parentView.getPageId());
        }
        // If a tab with the same page id is already open, it is activated and sent a form action
        // instead of being opened a second time.
        IFormView childFormView = getView().getView(param.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            getView().showForm(param);
        }
    }


    /**
     * Picks the first selection record whose model the user may access. If none is found, modelId,
     * bperiod and versions keep their defaults.
     */
    private void getmodelInfo(){

        // Selection records from these four budget application types are all considered.
        List<String> appIds =  Arrays.asList(ApplicationTypeEnum.BGMD.getIndex(),
                ApplicationTypeEnum.BGM.getIndex(),
                ApplicationTypeEnum.BGBD.getIndex(),
                ApplicationTypeEnum.BGC.getIndex());

        // Only this user's records that have a date are read; no sort order is requested, so the
        // first permitted record in the returned order wins.
        DynamicObjectCollection dynamicObjec =  UserSelectServiceHelperNew.queryUserSelectBys("id,model,application,entity,period,currency," +
                        "modifier,onlymodel,formid,date,version,bizmodel,modeltype",
                new QFilter[] {new QFilter("modifier", "=", UserUtils.getUserId()),
                        new QFilter("application", "in", appIds),
                        new QFilter("date", "is not null", "")
                });

        // The permitted models are the union of the user's limited models and the models where
        // eb_executetask is granted.
        Set<Long> permIdSet = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGM);

        Set<Long> haspermids = FunPermissionHelper
                .getEffectiveByPermModel("eb_executetask", ApplicationTypeEnum.BGM);

        permIdSet.addAll(haspermids);
        UserSelectModel userSelectModel=null;

        for (DynamicObject dynamicObject : dynamicObjec){
            if (permIdSet.contains(dynamicObject.getLong("model"))) {
                //获取用户选择记录对象
                userSelectModel = UserSelectServiceHelperNew.transformDynamicObjectToUserSelect(dynamicObject);
                break;
            }
        }
        if (userSelectModel!=null){
            modelId = userSelectModel.getModel();
            //application`bizModel`modelId
            String keyGroup = ApplicationTypeEnum.BGM.getIndex() + "`" + "eb_executetask" + "`" + modelId;
            UserRememberEntity userRememberEntity = UserRememberService.
                    getInstance().getUserRemember(UserUtils.getUserId() + "WholeUserSelect", keyGroup);
            // Without a remembered value, the model filter still applies, but period and versions
            // stay empty and no caption is written.
            if (userRememberEntity.getValue() == null) {
                return  ;
            }
            TaskExecuteUserSelect taskExecuteUserSelect = SerializationUtils.fromJsonString(userRememberEntity.getValue(), TaskExecuteUserSelect.class);

            bperiod = taskExecuteUserSelect.getPeriodId();
            versions = taskExecuteUserSelect.getVersionIds();

            Label countLabel = (Label) getControl("modelinfo");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Period and version names come from the model cache; a missing period or an empty
            // version list drops that part of the caption.
            Member bgPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bperiod);
            List<Member> bgVersionMembers = modelCache.getMembers(SysDimensionEnum.Version.getNumber(), null, new ArrayList<>(versions));
            // The caption reads, for example, "体系：M；版本：V1，V2；期间：P；", with version names joined by
            // a full-width comma.
            StringBuilder labelText = new StringBuilder(ResManager.loadKDString("体系：%1$s；",
                    "BgmHomeTaskPlugin_1", "epm-eb-formplugin",
                    new Object[] { modelCache.getModelobj().getName() }));
            if(bgVersionMembers != null && !bgVersionMembers.isEmpty()){
                labelText.append(ResManager.loadKDString("版本：%1$s；",
                        "BgmHomeTaskPlugin_2", "epm-eb-formplugin",
                        new Object[] {bgVersionMembers.stream().map(Member::getName)
                                .collect(Collectors.joining("，"))
                        }));
            }
            if(bgPeriodMember!=null){
                labelText.append(ResManager.loadKDString("期间：%1$s；",
                        "BgmHomeTaskPlugin_3", "epm-eb-formplugin",
                        new Object[] {bgPeriodMember.getName()}));
            }
            countLabel.setText(labelText.toString());
        }

    }
}
