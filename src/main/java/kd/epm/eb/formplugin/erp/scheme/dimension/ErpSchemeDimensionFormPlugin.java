/*
 * Backs the scheme step in which members are chosen per dimension. There is a dimension tree, a
 * view tree and a lazily expanded member tree, each with search, add and remove. Nearly every
 * event is handed to ErpSchemeDimensionHelper with this form as the argument, and the helper also
 * serves validation and storing into the scheme context. The form itself keeps two pieces of
 * state. One is the member F7 parameter, held in a field and cached in the page. The other is the
 * set of expanded member-tree node ids, serialized to Base64 in the page cache under "openIds" so
 * it can be rebuilt whenever the field is null. Data is loaded through an async task whose close
 * callback is routed back to the task helper.
 */
package kd.epm.eb.formplugin.erp.scheme.dimension;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.common.f7.IMyTreeViewListener;
import kd.epm.eb.common.f7.TreeViewListenerHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.erp.helper.ErpSchemeDimensionHelper;
import kd.epm.eb.formplugin.erp.scheme.AbstractErpBaseDataFormPlugin;
import kd.epm.eb.formplugin.memberf7.newf7.face.IBaseParam;
import kd.epm.epbs.common.bean.IContext;

import org.jetbrains.annotations.NotNull;

/**
 * 方案维度成员配置
 */
public class ErpSchemeDimensionFormPlugin extends AbstractErpBaseDataFormPlugin implements TreeNodeClickListener, IBaseParam,
        IMyTreeViewListener, IViewPluginAsyncTask {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnadd", "btnremove");

        TreeView dimTree = ErpSchemeDimensionHelper.getDimensionTreeView(this);
        dimTree.addTreeNodeClickListener(this);

        TreeView viewTreeView = ErpSchemeDimensionHelper.getViewTreeView(this);
        viewTreeView.addTreeNodeClickListener(this);

        TreeView memberTreeView = ErpSchemeDimensionHelper.getMemberTreeView(this);
        memberTreeView.addTreeNodeClickListener(this);
        // Child members are fetched only when a node is expanded, through the helper's query
        // handler.
        memberTreeView.addTreeNodeQueryListener(evt -> ErpSchemeDimensionHelper.queryChildNode(this, evt));
        // Folding notification plus registering this form as the tree listener lets expand and
        // collapse events reach changeFoldingStatus below.
        TreeViewListenerHelper.setNotifyFoldingStatus(memberTreeView, true);
        TreeViewListenerHelper.addListener(memberTreeView, this);

        Search search = ErpSchemeDimensionHelper.getDimensionSearch(this);
        search.addEnterListener(evt -> ErpSchemeDimensionHelper.searchDimension(this, evt));

        search = ErpSchemeDimensionHelper.getViewSearch(this);
        search.addEnterListener(evt -> ErpSchemeDimensionHelper.searchView(this, evt));

    }

    private MemberF7Parameter f7Parameter = null;
    /**
     * The parameter is read from the view and page cache once, then reused from the field until
     * cacheF7Parameter replaces it.
     */
    public MemberF7Parameter getF7Parameter() {
        if (f7Parameter == null) {
            f7Parameter = loadF7Parameter(getView(), getPageCache());
        }
        return f7Parameter;
    }

    @Override
    public void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull MemberF7Parameter f7Parameter) {
        // The field is updated as well as the page cache, so a later getF7Parameter returns the
        // new value without reloading.
        this.f7Parameter = f7Parameter;
        IBaseParam.super.cacheF7Parameter(pageCache, f7Parameter);
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        // One handler serves all three trees; the helper decides which tree the event came from.
        ErpSchemeDimensionHelper.treeNodeClick(this, evt);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 初始化节点
        ErpSchemeDimensionHelper.afterBindData(this);
    }

    /**
     * 加载数据
     */
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {

        // The action id and parameters are ignored; every run reloads the data through the helper
        // with the flag set to true.
        ErpSchemeDimensionHelper.loadData(this,true);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionIdString = closedCallBackEvent.getActionId();
        // Only the default async close callback is handled; results from any other action id are
        // dropped.
        switch (actionIdString) {
            case "DEFAULT_ASYNC_CLOSE_CALLBACK":
                ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getAlias();
        // Only a change to the field with alias "dimview" reaches the helper; other fields need
        // only the base handling.
        if ("dimview".equals(property)) {
            ErpSchemeDimensionHelper.propertyChanged_view(this, e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "btnadd":
                ErpSchemeDimensionHelper.addMember(this);
                break;
            case "btnremove":
                ErpSchemeDimensionHelper.removeMember(this);
                break;
        }
    }

    @Override
    protected boolean validate(IContext iContext) {
        return ErpSchemeDimensionHelper.validate(this, iContext);
    }

    @Override
    protected DisSchemeContext storeData(IContext iContext) {
        // The base class builds the scheme context first, and the helper then adds this step's
        // dimension settings to it and returns the result.
        DisSchemeContext schemeContext = super.storeData(iContext);
        return ErpSchemeDimensionHelper.storeData(this, schemeContext, iContext);
    }

    private static final String PAGE_OPEN_IDS = "openIds";
    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    // 成员树已展开节点
    private Set<String> openIds = null;
    /**
     * The field is loaded from the page cache on first use. A missing or empty cache entry, or one
     * that deserializes to null, gives a new empty set. The set returned is the live field, so any
     * change to it must be followed by writing the cache, as changeFoldingStatus does.
     */
    public Set<String> getOpenIds() {
        if (openIds == null) {
            String idsStr = getPageCache().get(PAGE_OPEN_IDS);
            if (StringUtils.isNotEmpty(idsStr)) {
                openIds = (Set<String>) SerializationUtils.deSerializeFromBase64(idsStr);
            }
            if (openIds == null) {
                openIds = new HashSet<>(1);
            }
        }
        return openIds;
    }
    // 清除已展开节点及其缓存
    public void resetOpenIds() {
        // Both the field and the cache entry are cleared; clearing only the field would let
        // getOpenIds reload the old ids.
        openIds = null;
        getPageCache().remove(PAGE_OPEN_IDS);
    }
    /**
     * Opened ids are added before closed ids are removed, so an id in both lists ends up closed.
     * For example, with {a} saved, opening [b] and closing [a] leaves {b}, which is written to the
     * cache; if the set becomes empty the cache key is removed instead of storing an empty set.
     */
    public void changeFoldingStatus(List<String> openIds, List<String> closeIds) {
        Set<String> ids = getOpenIds();
        if (openIds != null) {
            ids.addAll(openIds);
        }
        if (closeIds != null) {
            ids.removeAll(closeIds);
        }
        if (ids.isEmpty()) {
            getPageCache().remove(PAGE_OPEN_IDS);
        } else {
            getPageCache().put(PAGE_OPEN_IDS, SerializationUtils.serializeToBase64(ids));
        }
    }


}
