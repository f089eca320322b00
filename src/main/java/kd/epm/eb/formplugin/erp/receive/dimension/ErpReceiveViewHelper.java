/*
 * Fills the receive page's entry grid with the upstream dimension views received in the current
 * batch. queryMappings loads those records and gives each record that is not yet received a target
 * number that does not collide with local numbers, marking it as marked-new. afterBindData sorts
 * the records, writes one grid row per record in init mode, refreshes the grid and then calls
 * setLock to grey and lock rows already received. All methods read from the plugin's scheme
 * context (batch, tenant, target model, dimension mappings) and the entry named entryentity.
 * Pressing barok closes the view.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 维度视图接收页面
 */
public class ErpReceiveViewHelper {

    /**
     * Field keys of the entryentity grid; COL_tips holds the receive status value, which drives
     * both the operate column and row locking.
     */
    private static final String COL_disid = "disid";
    private static final String COL_disname = "disname";
    private static final String COL_disnumber = "disnumber";
    private static final String COL_receivename = "receivename";
    private static final String COL_receivenumber = "receivenumber";
    private static final String COL_receiveid = "receiveid";
    private static final String COL_operate = "operate";
    private static final String COL_tips = "tips";
    private static final String COL_modifyer = "modifyer";
    private static final String COL_modifytime = "modifytime";
    private static final String COL_creator = "creator";
    private static final String COL_createtime = "createtime";
    private static final String ENTRY_entryentity = "entryentity";

    /**
     * 绑定数据，将映射数据填充到分录entryentity。
     *
     * @param erpReceiveDimensionPlugin
     */
    public static void afterBindData(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        // 查询数据
        DynamicObjectCollection mappings = queryMappings(erpReceiveDimensionPlugin);
        // With nothing received, the method returns before any model call, so rows already in the
        // grid are left as they are rather than cleared.
        if (mappings == null || mappings.isEmpty()) {
            return;
        }
        ReceiveSchemeContext scheme = erpReceiveDimensionPlugin.getSchemeContext();
        //按顺序排序，维度的排序再映射关系字段的排序
        List<EbReceiveData> dimensionList = EbReceiveDataService.getInstance().queryEbReceiveDataList(scheme.getMcSchemeNoticeBean().getBatchId(), scheme.getTenant(), BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), "originbizid,origindataname,origindatanumber,originseq");
        // Keyed by the upstream dimension id (originbizid), so each mapping can find its dimension
        // through its origindimensionnid value.
        Map<Long, EbReceiveData> dimMap = new HashMap<>(dimensionList.size());
        if (dimensionList != null)
            dimensionList.forEach(f -> dimMap.put(f.getOriginbizidLong(), f));
        // Orders by the dimension's originseq, then by the view's own originseq; for example, a
        // view under dimension seq 1 comes before any view under dimension seq 2. Views whose
        // dimension is not in dimMap count as seq 0 and sort first.
        mappings.sort((o1, o2) -> {
            EbReceiveData d1 = dimMap.get(o1.getLong("origindimensionnid"));
            EbReceiveData d2 = dimMap.get(o2.getLong("origindimensionnid"));
            int dseq1 = d1 == null ? 0 : d1.getOriginseqLong().intValue();
            int dseq2 = d2 == null ? 0 : d2.getOriginseqLong().intValue();
            int r = Integer.compare(dseq1, dseq2);
            if (r == 0) r = Integer.compare(o1.getInt("originseq"), o2.getInt("originseq"));
            return r;
        });
        // Rows are deleted and exactly mappings.size() new rows are created, so grid row i always
        // corresponds to mappings.get(i) in the loop below.
        erpReceiveDimensionPlugin.getModel().beginInit();
        //先清空的分录
        erpReceiveDimensionPlugin.getModel().deleteEntryData(ENTRY_entryentity);
        erpReceiveDimensionPlugin.getModel().batchCreateNewEntryRow(ENTRY_entryentity, mappings.size());
        // 查询模型下的维度视图
        QFBuilder builder = new QFBuilder("model", "=", getReceiveModelId(erpReceiveDimensionPlugin));
        // Local views of the target model keyed by id, so the local view id stored in
        // mappingrelation can be resolved to its name and number.
        Map<Object, DynamicObject> views = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id,number,name", builder.toArray());
        Map<Long, DynamicObject> viewMap = new HashMap<>(views.size());
        views.values().forEach(f -> viewMap.put(f.getLong("id"), f));
        // The localized "add new" label is loaded once before the loop, not once per row.
        final String addnew = ResManager.loadKDString("新增", "ErpReceiveDimensionHelper_1", "epm-eb-formplugin", new Object[0]);
        for (int i = 0; i < mappings.size(); i++) {
            DynamicObject entry = erpReceiveDimensionPlugin.getModel().getEntryRowEntity(ENTRY_entryentity, i);
            DynamicObject mapping = mappings.get(i);
            //设置原始记录ID
            entry.set("id", mapping.get("id"));
            //设置维度
            EbReceiveData dimension = dimMap.get(mapping.getLong("origindimensionnid"));
            if (dimension != null) {
                // 设置维度 name
                entry.set("disdimname", dimension.getOrigindatanameString());
                // 设置维度number
                entry.set("disdimnumber", dimension.getOrigindatanumberString());
            }
            //设置上游维度视图
            // 上游维度视图ID
            entry.set(COL_disid, mapping.get("originbizid"));
            // 上游维度视图名称
            entry.set(COL_disname, mapping.get("origindataname"));
            // 上游维度视图编码
            entry.set(COL_disnumber, mapping.get("origindatanumber"));
            //设置接收到的数据
            DynamicObject dimObj = viewMap.get(mapping.getLong("mappingrelation"));
            // Rows whose mappingrelation matches no local view keep empty receive name and number
            // unless the marked-new branch below fills them.
            if (dimObj != null) {
                entry.set(COL_receivename, dimObj.getLocaleString("name"));
                entry.set(COL_receivenumber, dimObj.getString("number"));
                entry.set(COL_receiveid, dimObj.getString("number"));
            }
            // 按接收状态设置操作列
            ReceiveTypeEnum type = ReceiveTypeEnum.getByValue(mapping.getString(COL_tips));
            // A missing or unknown status is treated as NEEDNEW, and this normalized value is
            // written back into tips, so the grid only holds recognised statuses.
            if (type == null) type = ReceiveTypeEnum.NEEDNEW;
            // Only NEEDNEW rows get the operate label. MARKEDNEW rows replace the local view's
            // name and number with the upstream name and the target number computed in
            // queryMappings. Every other status keeps the values taken from the local view.
            if (ReceiveTypeEnum.NEEDNEW == type) {
                entry.set(COL_operate, addnew);
            } else if (ReceiveTypeEnum.MARKEDNEW == type) {
                // 已标记新增的，使用上游名称和计算出的目标编码
                entry.set(COL_receivename, mapping.get("origindataname"));
                entry.set(COL_receivenumber, mapping.get("targetbiznumber"));
            }
            entry.set(COL_tips, type.getValue());
            //设置修改人信息
            // 修改人
            entry.set(COL_modifyer, mapping.get("modifier"));
            // 修改时间
            entry.set(COL_modifytime, mapping.get("modifytime"));

        }
        // The grid is refreshed before setLock runs because setLock reads the rows from the grid
        // control's entry data.
        erpReceiveDimensionPlugin.getModel().endInit();
        erpReceiveDimensionPlugin.getView().updateView(ENTRY_entryentity);
        // 设置已接收的行锁
        setLock(erpReceiveDimensionPlugin);
    }

    /**
     * 设置已接收的行锁
     *
     * @param erpReceiveDimensionPlugin
     */
    public static void setLock(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        // The tips column is both the status column that is checked and one of the three locked
        // columns, together with the receive name and number.
        ErpReceiveViewHelper.setLock(getEntryGrid(erpReceiveDimensionPlugin), COL_tips, COL_receivename, COL_receivenumber, "tips");
    }

    /**
     * 设置已接收的行锁
     *
     * @param entryGrid
     * @param tipsCol   状态列
     * @param cols      需要锁的列
     */
    public static void setLock(EntryGrid entryGrid, String tipsCol, String... cols) {
        // Returns without styling anything when the grid, the status column or the column list is
        // missing.
        if (entryGrid == null || StringUtils.isEmpty(tipsCol) || cols == null || cols.length == 0) return;
        List<CellStyle> styles = new ArrayList<>(16);
        // 需要锁定的行
        List<Integer> lockRows = new ArrayList<>(16);
        // 找出已接收的行
        for (int i = 0; i < entryGrid.getEntryData().getDataEntitys().length; i++) {
            DynamicObject entry = entryGrid.getEntryData().getDataEntitys()[i];
            if (ReceiveTypeEnum.RECEIVED.getValue().equals(entry.get(tipsCol))) {
                lockRows.add(i);
            }
        }
        // When no row is received, no styles are sent and no rows are locked.
        if (lockRows.isEmpty()) return;
        // One grey style per row and column pair; for example, 2 received rows with 3 columns give
        // 6 CellStyle entries in a single setCellStyle call.
        for (Integer row : lockRows) {
            for (String col : cols) {
                CellStyle style = new CellStyle();
                style.setFieldKey(col);
                // 设置前景色为灰色
                style.setForeColor("#999999");
                style.setRow(row);
                styles.add(style);
            }
        }
        entryGrid.setCellStyle(styles);
        // 设置已接收的行为行锁
        int[] rows = new int[lockRows.size()];
        for (int i = 0; i < lockRows.size(); i++) {
            rows[i] = lockRows.get(i);
        }
        entryGrid.setRowLock(true, rows);
    }

    /**
     * 查询映射数据
     *
     * @param erpReceiveDimensionPlugin
     * @return
     */
    public static DynamicObjectCollection queryMappings(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        // Returned as is when nothing was received; otherwise it holds the same record objects,
        // changed in place below.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // 查询映射关系
        DynamicObjectCollection receiveViewGroups = EbReceiveDataService.getInstance().queryDynamicObjectCollection(erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getBatchId(), erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getTenantinfo(), BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), "id,modifier,modifytime,tips,origindatanumber,origindataname,entitynumber,originbizid,originseq,mappingrelation,origindimensionnid,targetbiznumber");

        // An empty result makes afterBindData return early.
        if (receiveViewGroups == null || receiveViewGroups.size() == 0) return collection;

        // 查询本端已有的维度视图
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,number,name,dimension.id,viewgroup.id", new QFilter("model", "=", getReceiveModelId(erpReceiveDimensionPlugin)).toArray(), null);
        // 按维度分组的已有编码
        Map<Long, Set<String>> hasNumbers = new HashMap<>(16);
        for (DynamicObject view : views) {
            // 维度视图编码
            hasNumbers.computeIfAbsent(view.getLong("dimension.id"), k -> new HashSet<>(2)).add(view.getString("number"));
        }
        ReceiveSchemeContext schemeContext = erpReceiveDimensionPlugin.getSchemeContext();
        //上游维度与映射到本地的维度的映射
        Map<Long, Long> dimMapping = (Map) schemeContext.getMappings().get(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
        if (dimMapping == null) dimMapping = new HashMap<>(1);
        // 增加已存在的视图
        for (DynamicObject view : receiveViewGroups) {
            collection.add(view);
            Long originBizId = view.getLong("originbizid");
            //  未接收的设置上游同步的原始编码
            String tips = view.getString("tips");
            // Every record not yet received becomes MARKEDNEW, whatever its earlier status.
            // Received records keep their status and stored target number.
            if (!ReceiveTypeEnum.RECEIVED.getValue().equals(tips)) {
                // 根据上游原编码计算目标编码，避免与本端已有编码重复
                Long dimId = view.getLong("origindimensionnid");//上游维度
                Long tarDimId = IDUtils.toLong(dimMapping.get(dimId));//本端维度
                Set<String> numbers = hasNumbers.computeIfAbsent(tarDimId, k -> new HashSet<>(2));
                // The number is built from the upstream number so that it avoids the numbers
                // already in the set. Adding the result back to the set means two upstream views
                // with the same number under one local dimension get different target numbers.
                String number = ErpCommonHelper.buildNumber(view.getString("origindatanumber"), numbers, 50);
                numbers.add(number);
                // 设置目标编码
                view.set("targetbiznumber", number);
                // 设置维度视图状态为标记新增
                view.set(COL_tips, ReceiveTypeEnum.MARKEDNEW.getValue());
            }
        }
        return collection;
    }


    /**
     * 接收模型
     */
    public static Long getReceiveModelId(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        // The target model id from the notice bean; both view queries filter on it.
        return erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getTarModelId();
    }

    /**
     * 接收业务模型
     */
    public static Long getReceiveBizModelId(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        // The target business model id, read from the same notice bean as the model id.
        return erpReceiveDimensionPlugin.getSchemeContext().getMcSchemeNoticeBean().getTarBizModelId();
    }

    /**
     * 注册事件
     *
     * @param erpReceiveDimensionPlugin
     */
    public static void registerListener(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        // Registers barok so that its clicks reach click.
        erpReceiveDimensionPlugin.addClickListeners("barok");
    }


    /**
     * 获取分录列表控件
     *
     * @param erpReceiveDimensionPlugin
     * @return
     */
    public static EntryGrid getEntryGrid(ErpReceiveViewPlugin erpReceiveDimensionPlugin) {
        return erpReceiveDimensionPlugin.getView().getControl(ENTRY_entryentity);
    }


    public static void click(ErpReceiveViewPlugin erpReceiveDimensionPlugin, EventObject evt) {
        if (erpReceiveDimensionPlugin == null || evt == null) return;
        // The event source is cast to Control to read its key.
        String key = ((Control) evt.getSource()).getKey();
        // Only barok is handled, and it closes the view; any other key does nothing.
        if ("barok".equals(key)) {
            erpReceiveDimensionPlugin.getView().close();
        }
    }
}
