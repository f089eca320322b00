package kd.epm.eb.spread.baseplugin;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import org.apache.commons.lang3.tuple.Triple;

public abstract class AbstractReportPlugin {

    private List<Map<String,String>> allDimMemNumByRange = new ArrayList<>();
    private Map<String,String> cellMember = new LinkedHashMap<>();
    private String currentEntityNumber;
    private String currentEntityViewId;
    private Map<String,String> dimMapping = new LinkedHashMap<>();
    private List<Long> dimRelation = new ArrayList<>();
    private Map<String,Set<String>> dimRelationMap = new LinkedHashMap<>();
    private Map<String,Long> dimensionViewByPos = new LinkedHashMap<>();
    private Triple<Map<String,Long>,Map<String,Map<String,Long>>,Map<String,Map<String,Long>>> dimensionViewByRange;
    private FormShowParameter formShowParameterWithDim;
    private String memberDisplayType;
    private Long modelId;
    private IPageCache pageCache;
    private Set<String> pageDimRelationMemNum = new LinkedHashSet<>();
    private String pageMembersKey;
    private IFormPlugin parentPlugin;
    private Long processId;
    private String processType;
    private Map<String,String> rowMemberMapByCell = new LinkedHashMap<>();
    private ISpreadContainer spreadContainer;
    private IEbSpreadManager spreadManager;
    private Object spreadSelector;
    private Long taskProcessId;
    private ITemplateModel templateModel;
    private Object unitSetting;
    private IFormView view;
    private boolean modified;
    private String currentEntityLongNumber;
    private Map<String,Long> defaultDimMember = new LinkedHashMap<>();
    private Map<String,QFilter> extraQfilter = new LinkedHashMap<>();
    private Map relationGraphPointMemberMap;
    private long taskAttachementTag;
    private Long templateId;

    public void afterCreateNewData(Object arg0) {
        throw new UnsupportedOperationException("afterCreateNewData");
    }

    public void beginSaveReportData() {
        throw new UnsupportedOperationException("beginSaveReportData");
    }

    public void cachePageId(IPageCache arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("cachePageId");
    }

    public void cacheSpreadManager() {
        throw new UnsupportedOperationException("cacheSpreadManager");
    }

    public boolean checkDimNeedRelationFilter(String arg0) {
        throw new UnsupportedOperationException("checkDimNeedRelationFilter");
    }

    public static boolean checkDimensionisAll(ITemplateModel arg0) {
        throw new UnsupportedOperationException("checkDimensionisAll");
    }

    public void clearVersionConstrastResult() {
        throw new UnsupportedOperationException("clearVersionConstrastResult");
    }

    public void destory() {
        throw new UnsupportedOperationException("destory");
    }

    public void endSpreadProxy() {
        throw new UnsupportedOperationException("endSpreadProxy");
    }

    public List<Map<String,String>> getAllDimMemNumByRange(List<String> arg0) {
        throw new UnsupportedOperationException("getAllDimMemNumByRange");
    }

    public Map<String,String> getCellMember() {
        return cellMember;
    }

    public String getCurrentEntityNumber() {
        return currentEntityNumber;
    }

    public String getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public Map<String,String> getDimMapping() {
        return dimMapping;
    }

    public List<Long> getDimRelation() {
        return dimRelation;
    }

    public Map<String,Set<String>> getDimRelationMap() {
        return dimRelationMap;
    }

    public Map<String,Long> getDimensionViewByPos(Object arg0) {
        throw new UnsupportedOperationException("getDimensionViewByPos");
    }

    public Triple<Map<String,Long>,Map<String,Map<String,Long>>,Map<String,Map<String,Long>>> getDimensionViewByRange(List<String> arg0) {
        throw new UnsupportedOperationException("getDimensionViewByRange");
    }

    public FormShowParameter getFormShowParameterWithDim(Object arg0, String arg1) {
        throw new UnsupportedOperationException("getFormShowParameterWithDim");
    }

    public String getMemberDisplayType() {
        return memberDisplayType;
    }

    public Long getModelId() {
        return modelId;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public Set<String> getPageDimRelationMemNum(String arg0) {
        throw new UnsupportedOperationException("getPageDimRelationMemNum");
    }

    public String getPageMembersKey() {
        return pageMembersKey;
    }

    public IFormPlugin getParentPlugin() {
        return parentPlugin;
    }

    public Long getProcessId() {
        return processId;
    }

    public String getProcessType() {
        return processType;
    }

    public Map<String,String> getRowMemberMapByCell() {
        return rowMemberMapByCell;
    }

    public ISpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public IEbSpreadManager getSpreadManager() {
        return spreadManager;
    }

    public Object getSpreadSelector() {
        return spreadSelector;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public Object getUnitSetting() {
        return unitSetting;
    }

    public IFormView getView() {
        return view;
    }

    public ISpreadContainer getspreadContainer() {
        throw new UnsupportedOperationException("getspreadContainer");
    }

    public void initialize() {
        throw new UnsupportedOperationException("initialize");
    }

    public boolean isModified() {
        return modified;
    }

    public void refreCellTags(String arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("refreCellTags");
    }

    public void refreshSpreadStyle() {
        throw new UnsupportedOperationException("refreshSpreadStyle");
    }

    public void removeRemarkCol() {
        throw new UnsupportedOperationException("removeRemarkCol");
    }

    public void removeRemarkCol(String arg0, boolean arg1) {
        throw new UnsupportedOperationException("removeRemarkCol");
    }

    public void removeVersionMark() {
        throw new UnsupportedOperationException("removeVersionMark");
    }

    public void resetCellTags(List<Map<String,String>> arg0) {
        throw new UnsupportedOperationException("resetCellTags");
    }

    public void resolveSpreadLockController(List<ISpreadLockControl> arg0) {
        throw new UnsupportedOperationException("resolveSpreadLockController");
    }

    public boolean saveReportData() {
        throw new UnsupportedOperationException("saveReportData");
    }

    public void setCellMember(Map<String,String> arg0) {
        this.cellMember = arg0;
    }

    public void setCurrentEntityLongNumber(String arg0) {
        this.currentEntityLongNumber = arg0;
    }

    public void setCurrentEntityNumber(String arg0) {
        this.currentEntityNumber = arg0;
    }

    public void setCurrentEntityViewId(String arg0) {
        this.currentEntityViewId = arg0;
    }

    public void setDefaultDimMember(Map<String,Long> arg0) {
        this.defaultDimMember = arg0;
    }

    public void setExtraQfilter(Map<String,QFilter> arg0) {
        this.extraQfilter = arg0;
    }

    public void setModified(boolean arg0) {
        this.modified = arg0;
    }

    public void setProcessId(Long arg0) {
        this.processId = arg0;
    }

    public void setProcessType(String arg0) {
        this.processType = arg0;
    }

    public void setRelationGraphPointMemberMap(Map arg0) {
        this.relationGraphPointMemberMap = arg0;
    }

    public void setTaskAttachementTag(long arg0, String arg1) {
        throw new UnsupportedOperationException("setTaskAttachementTag");
    }

    public void setTaskProcessId(Long arg0) {
        this.taskProcessId = arg0;
    }

    public void setTemplateId(Long arg0) {
        this.templateId = arg0;
    }

    public void setTemplateModel(ITemplateModel arg0) {
        this.templateModel = arg0;
    }

    public void setView(IFormView arg0) {
        this.view = arg0;
    }
}
