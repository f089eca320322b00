package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

public class EbSpreadManager implements IEbSpreadManager {

    private Object alldimensionWithMembers;
    private Object areaInfoByRowCol;
    private Object busModelid;
    private Object colpartitionDimMems;
    private Object colpartitionDimMemsByCol;
    private List<String> colpartitionDims;
    private Object datasetid;
    private Object deleteSepar;
    private Object dimemsionViews;
    private IEBook ebook;
    private Object formulaMap;
    private Object isPreview;
    private Object metricDatatypeMap;
    private Object modelCacheHelper;
    private Object modelobj;
    private Object multiAreaManager;
    private Object outAreaHyperLink;
    private Object pageViewDims;
    private Long processId;
    private String processType;
    private Long reportProcessId;
    private Object rowpartitionDimMems;
    private Object rowpartitionDimMemsByRow;
    private List<String> rowpartitionDims;
    private Object toDeleteData;
    private boolean hasFloat;
    private Map<String,List<Long>> approveBillDimMembers;
    private boolean needCheckPerm;
    private boolean needHandleIndents;
    private boolean needMergeCells;
    private boolean showMetricNumber;
    private boolean showNumber;
    private Map<String,Set<String>> sysCurVarValueMap;
    private Map<String,Long> sysCurVarViewMap;
    private String varFlagStr;

    public Object buildReportManager(ITemplateModel arg0) {
        throw new UnsupportedOperationException("buildReportManager");
    }

    public Object collapseNode(int arg0, int arg1) {
        throw new UnsupportedOperationException("collapseNode");
    }

    public Map<String,Object> expandNode(int arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("expandNode");
    }

    public Object getAlldimensionWithMembers() {
        return alldimensionWithMembers;
    }

    public AreaInfo getAreaInfoByRowCol(int arg0, int arg1) {
        throw new UnsupportedOperationException("getAreaInfoByRowCol");
    }

    public Object getBusModelid() {
        return busModelid;
    }

    public Object getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public Object getColpartitionDimMemsByCol(int arg0) {
        throw new UnsupportedOperationException("getColpartitionDimMemsByCol");
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public Object getDatasetid() {
        return datasetid;
    }

    public Object getDeleteSepar() {
        return deleteSepar;
    }

    public Object getDimemsionViews() {
        return dimemsionViews;
    }

    public IEBook getEbook() {
        return ebook;
    }

    public Object getFormulaMap() {
        return formulaMap;
    }

    public Object getIsPreview() {
        return isPreview;
    }

    public Object getMetricDatatypeMap() {
        return metricDatatypeMap;
    }

    public Object getModelCacheHelper() {
        return modelCacheHelper;
    }

    public Object getModelobj() {
        return modelobj;
    }

    public Object getMultiAreaManager() {
        return multiAreaManager;
    }

    public Object getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    public Object getPageViewDims() {
        return pageViewDims;
    }

    public Long getProcessId() {
        return processId;
    }

    public String getProcessType() {
        return processType;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Object getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    public Object getRowpartitionDimMemsByRow(int arg0) {
        throw new UnsupportedOperationException("getRowpartitionDimMemsByRow");
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public Object getToDeleteData() {
        return toDeleteData;
    }

    public Object initModelObj(ITemplateModel arg0) {
        throw new UnsupportedOperationException("initModelObj");
    }

    public boolean isHasFloat() {
        return hasFloat;
    }

    public Map<String,Set<Member>> resolvePageMemberScope(ITemplateModel arg0) {
        throw new UnsupportedOperationException("resolvePageMemberScope");
    }

    public void setApproveBillDimMembers(Map<String,List<Long>> arg0) {
        this.approveBillDimMembers = arg0;
    }

    public void setEbook(IEBook arg0) {
        this.ebook = arg0;
    }

    public void setIsPreview(boolean arg0) {
        this.isPreview = arg0;
    }

    public void setNeedCheckPerm(boolean arg0) {
        this.needCheckPerm = arg0;
    }

    public void setNeedHandleIndents(boolean arg0) {
        this.needHandleIndents = arg0;
    }

    public void setNeedMergeCells(boolean arg0) {
        this.needMergeCells = arg0;
    }

    public void setOutAreaHyperLink(Map<String,Map<String,String>> arg0) {
        this.outAreaHyperLink = arg0;
    }

    public void setProcessId(Long arg0) {
        this.processId = arg0;
    }

    public void setProcessType(String arg0) {
        this.processType = arg0;
    }

    public void setShowMetricNumber(boolean arg0) {
        this.showMetricNumber = arg0;
    }

    public void setShowNumber(boolean arg0) {
        this.showNumber = arg0;
    }

    public void setSysCurVarValueMap(Map<String,Set<String>> arg0) {
        this.sysCurVarValueMap = arg0;
    }

    public void setSysCurVarViewMap(Map<String,Long> arg0) {
        this.sysCurVarViewMap = arg0;
    }

    public void setVarFlagStr(String arg0) {
        this.varFlagStr = arg0;
    }
}
