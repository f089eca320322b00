/*
 * Shows a read-only grid whose columns are built at runtime from the header map of a
 * DynamicEntryEntityPojo passed as JSON in the form's custom parameters. Three hooks each decode
 * that parameter on their own. getEntityType adds a text property per header key to a clone of the
 * entry type, and loadCustomControlMetas sends the matching column layout to the client.
 * afterCreateNewData attaches runtime column controls, sets buttons and multi-select, and fills
 * rows limited to header keys, since only those have properties. Other events call the superclass
 * first and then a DynamicEntryEntityAction created on first use.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.action.DynamicEntryEntityAction;

import org.apache.commons.collections4.CollectionUtils;

public class DynamicEntryEntityPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(DynamicEntryEntityPlugin.class);

    public static final String eb_dynamic_entry_entity = "eb_dynamic_entry_entity";
    public static final String btnok = "btnok";
    public static final String btncancel = "btncancel";
    public static final String btnclose = "btnclose";

    /**
     * Built once on first use and shared by every delegated event of this plugin instance.
     */
    private DynamicEntryEntityAction dynamicEntryEntityAction;

    private DynamicEntryEntityAction getAction() {
        if (dynamicEntryEntityAction == null) {
            dynamicEntryEntityAction = new DynamicEntryEntityAction(this);
        }
        return dynamicEntryEntityAction;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        getAction().preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getAction().registerListener(e, this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        getAction().click(evt);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getAction().afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            String contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
            //获取传递过来的数据，见DynamicEntryEntityUtils.openDynamicEntryEntity
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(contentString,
                    DynamicEntryEntityPojo.class);
            // The pojo is cached before the grid is built, so it is stored even when there are no
            // rows.
            CacheUtils.put(this.getPageCache(), dynamicEntryEntityPojo);

            //删除默认动态分录的行
            this.getModel().deleteEntryData("entryentity");


            EntryGrid entryGrid = this.getControl("entryentity");
            EntryAp entryAp = DynamicUtils.getEntryAp(dynamicEntryEntityPojo, "entryentity");
            // Runtime controls built from the pojo's EntryAp are bound to this view and added to
            // the grid. The server-side grid then carries the same dynamic columns that
            // loadCustomControlMetas describes to the client.
            Container container = (Container) entryAp.buildRuntimeControl();
            List<Control> controlList = container.getItems();
            for (Control control : controlList) {
                control.setView(this.getView());//绑定当前视图
                entryGrid.getItems().add(control);
            }
            // The whole entry is disabled, so its cells cannot be edited.
            this.getView().setEnable(false, new String[]{"entryentity"});

            // Boolean.TRUE.equals treats a null flag as false, so by default OK and Cancel stay
            // and only Close is hidden.
            if (Boolean.TRUE.equals(dynamicEntryEntityPojo.getOnlyCloseButtonBoolean())) {
                this.getView().setVisible(false, new String[]{btnok, btncancel});
            } else {
                this.getView().setVisible(false, new String[]{btnclose});
            }
            //设置是否允许多选
            DynamicUtils.setMultiBoolean(this.getView(), "entryentity", Boolean.TRUE.equals(dynamicEntryEntityPojo.getMultiBoolean()));


            Map<String, String> headerMap = dynamicEntryEntityPojo.getHeaderMap();//返回数据指标动态列map
            List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();//返回数据指标动态数据map
            // With no rows the grid keeps its columns and settings but stays empty.
            if (CollectionUtils.isEmpty(rowMapList)) {
                return;
            }

            //设置数据
            this.getModel().beginInit();
            //批量创建entryentity新行
            int[] batchCreateNewEntryRowIntArray = this.getModel().batchCreateNewEntryRow("entryentity", rowMapList.size());
            for (int rowIndexInt : batchCreateNewEntryRowIntArray) {
                Map<String, String> rowMap = rowMapList.get(rowIndexInt);
                // Keys outside headerMap have no property registered in getEntityType, so they are
                // skipped rather than set.
                rowMap.forEach((keyString, valueString) -> {
                    if (headerMap.containsKey(keyString)) {//只设置存在于动态列头的指标值
                        this.getModel().setValue(keyString, valueString, rowIndexInt);
                    }
                });
            }
            // endInit closes the block opened by beginInit, and updateView then sends the filled
            // entry to the client.
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        try {
            super.loadCustomControlMetas(e);
            // Here the pojo is read from the event's FormShowParameter source instead of through
            // getView.
            FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

            String contentString = formShowParameter.getCustomParam(DynamicEntryEntityPojo.class.getName());
            //获取传递过来的数据，见DynamicEntryEntityUtils.openDynamicEntryEntity
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(contentString,
                    DynamicEntryEntityPojo.class);

            List<Map<String, Object>> mapList = e.getItems();
            EntryAp entryAp = DynamicUtils.getEntryAp(dynamicEntryEntityPojo, "entryentity");
            // The sequence column is turned on in the EntryAp whose columns are sent to the
            // client.
            entryAp.setShowSeq(true);//显示序号列

            //将分录的列信息加入自定义控件元数据
            Map<String, Object> mapEntry = new HashMap<>(2);
            // The map is added to the list before it is filled. The list holds the same map
            // object, so the id and columns set below still appear in it.
            mapList.add(mapEntry);
            mapEntry.put("id", entryAp.getKey());
            // The columns come from the control map that createControl builds, and the id is the
            // EntryAp key that ties them to the grid.
            mapEntry.put("columns", entryAp.createControl().get("columns"));
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#loadCustomControlMetas", ex);
        }
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            super.getEntityType(e);
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType;
            try {
                // The clone is changed instead of the original, so the added properties live only
                // in the copy handed back through setNewEntityType.
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException exp) {
                // A clone failure is rethrown as a KDException, which the outer catch then hands
                // to the shared handler.
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }

            String contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
            //获取传递过来的数据，见DynamicEntryEntityUtils.openDynamicEntryEntity
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(contentString, DynamicEntryEntityPojo.class);


            EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
            //填充动态加载的数据，new一个TextProp文本对象，设置相关属性
            dynamicEntryEntityPojo.getHeaderMap().forEach((keyString, valueString) -> entryType.registerSimpleProperty(getTextProp(keyString, valueString)));

            e.setNewEntityType(newMainType);
        } catch (Exception ex) {
            // On any failure here no new entity type is set, and the exception goes to the shared
            // handler.
            CommonServiceHelper.dealException(this, "DynamicEntryEntityPlugin#getEntityType", ex);
        }
    }


    /**
     * Text property for one dynamic column: its name is the header key used by setValue and its
     * display name is the header text. setDbIgnore(true) keeps it out of database mapping, so the
     * column exists only in the form model.
     */
    private TextProp getTextProp(String keyString, String valueString) {
        TextProp textProp = new TextProp();
        textProp.setName(keyString);
        textProp.setDisplayName(new LocaleString(valueString));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        getAction().hyperLinkClick(hyperLinkClickEvent);
    }


}
