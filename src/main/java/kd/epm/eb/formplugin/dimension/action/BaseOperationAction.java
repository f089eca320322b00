package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;

/**
 * Base of the actions of the dimension pages: the page (view, plug-in, model, page cache) and the
 * dimension, view and member it works on, the flags that carry the action from beforeAction to
 * doAction and afterAction, and the shared checks and log.
 */
public abstract class BaseOperationAction implements IAction {
    protected static final Log log = LogFactory.getLog(BaseOperationAction.class);

    /** The plug-in's entity when the action is called from the open API (no page to show messages). */
    protected static final String OPEN_API = "openapi";

    private final IFormView view;
    private final IFormPlugin plugin;
    private final IDataModel dataModel;
    private final IPageCache pageCache;
    private final DimManagerInfo dimInfo;
    private String actionKey;
    private Object[] actionParams;
    private String permKey;
    private LogStats stats;
    private boolean beforeAction = true;
    private boolean doAction = true;
    private boolean afterAction = true;
    private String result = "";

    public BaseOperationAction(IFormView view, IFormPlugin plugin, IDataModel dataModel, IPageCache pageCache,
            DimManagerInfo dimInfo) {
        this.view = view;
        this.plugin = plugin;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
        this.dimInfo = dimInfo;
    }

    public IFormView getView() {
        return view;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public IDataModel getModel() {
        return dataModel;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    /** The app of the page. */
    public String getBizAppId() {
        if (plugin instanceof AbstractFormPlugin) {
            return ((AbstractFormPlugin) plugin).getBizAppId();
        }
        return view == null ? null : view.getFormShowParameter().getAppId();
    }

    /** The entity of the page ("openapi" when the open API calls). */
    public String getBizEntityNumber() {
        if (plugin instanceof AbstractFormPlugin) {
            return ((AbstractFormPlugin) plugin).getBizEntityNumber();
        }
        return view == null ? OPEN_API : view.getEntityId();
    }

    /** The entity of the members worked on: the view's members (eb_viewmember) or the dimension's. */
    protected String getMemberModel(DimManagerInfo info) {
        Long viewId = info.getViewId();
        if (viewId != null && viewId != 0L) {
            return "eb_viewmember";
        }
        return info.getDimension() == null ? null : info.getDimension().getMembermodel();
    }

    public IModelCacheHelper getModelCache(long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public String getActionKey() {
        return actionKey;
    }

    @Override
    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public Object[] getActionParams() {
        return actionParams;
    }

    @Override
    public void setActionParams(Object... actionParams) {
        this.actionParams = actionParams;
    }

    public String getPermKey() {
        return permKey;
    }

    @Override
    public void setPermKey(String permKey) {
        this.permKey = permKey;
    }

    public LogStats getStats() {
        if (stats == null) {
            stats = new LogStats("budget-log : ");
        }
        return stats;
    }

    @Override
    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    @Override
    public boolean isBeforeAction() {
        return beforeAction;
    }

    public void setBeforeAction(boolean beforeAction) {
        this.beforeAction = beforeAction;
    }

    public boolean isDoAction() {
        return doAction;
    }

    public void setDoAction(boolean doAction) {
        this.doAction = doAction;
    }

    public boolean isAfterAction() {
        return afterAction;
    }

    public void setAfterAction(boolean afterAction) {
        this.afterAction = afterAction;
    }

    @Override
    public boolean isCallBack() {
        return false;
    }

    @Override
    public String getResult() {
        return result;
    }

    /** The check the action makes before it runs; none by default. */
    public IVerification getVerification() {
        return null;
    }

    @Override
    public void beforeAction() {
        setBeforeAction(true);
    }

    @Override
    public void doAction() {
        setDoAction(true);
    }

    @Override
    public void afterAction() {
    }

    /** Reports an error: thrown to the open API, shown on a page; it is also the action's result. */
    protected void dealError(String message) {
        result = message;
        if (OPEN_API.equals(getBizEntityNumber()) || view == null) {
            throw new KDBizException(message);
        }
        view.showErrorNotification(message);
    }

    /** Writes the operation log of the action on the data with the number (the description's arguments, or one detail). */
    protected void writeLog(String number, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription,
            String... opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), number, opKey, opName, opDescription,
                opDescArgs == null ? new String[0] : opDescArgs);
    }

    /**
     * A modal form on the dimension worked on: its model, dimension (id, number, name), member
     * entity and view as the dimension forms read them; the plug-in is called back with the id when
     * the form closes.
     */
    protected FormShowParameter getDimFormParameter(String formId, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("model", dimInfo.getModelId());
        if (dimInfo.getDimension() != null) {
            showParameter.setCustomParam("dimensionId", dimInfo.getDimensionId());
            showParameter.setCustomParam("dimensionNumber", dimInfo.getDimension().getNumber());
            showParameter.setCustomParam("dimensionName", dimInfo.getDimension().getName());
            showParameter.setCustomParam("memberKey", dimInfo.getDimension().getMembermodel());
        }
        showParameter.setCustomParam("viewId", dimInfo.getViewId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        return showParameter;
    }

    /** Whether the member is preset (a preset source, or the dimension's root) and so may not be changed. */
    public static boolean checkPresetSource(boolean hasView, String dimShortNumber, String memberModel, String number,
            String memberSource) {
        if (number != null && number.equals(dimShortNumber)) {
            return true;
        }
        return hasView ? ViewMemberSourceEnum.PRESET.getIndex().equals(memberSource)
                : MemberSourceEnum.PRESET.getIndex().equals(memberSource);
    }

    /** Whether the view member refers to a member (inside or outside the view group). */
    public static boolean checkRefSource(boolean hasView, String memberSource) {
        return hasView && (ViewMemberSourceEnum.INNER_REF.getIndex().equals(memberSource)
                || ViewMemberSourceEnum.OUTER_REF.getIndex().equals(memberSource));
    }

    /** Whether the view member refers to a member of the same view group. */
    public static boolean checkInnerRefSource(boolean hasView, String memberSource) {
        return hasView && ViewMemberSourceEnum.INNER_REF.getIndex().equals(memberSource);
    }
}
