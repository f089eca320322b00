package kd.epm.eb.spread.template.spreadmanager;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

public class EbSpreadManager implements IEbSpreadManager {

    private Map<String,Set<String>> alldimensionWithMembers = new LinkedHashMap<>();
    private AreaInfo areaInfoByRowCol;
    private Long busModelid;
    private Object colpartitionDimMems;
    private Map<String,CellDimMember> colpartitionDimMemsByCol = new LinkedHashMap<>();
    private List<String> colpartitionDims = new ArrayList<>();
    private Long datasetid;
    private Object deleteSepar;
    private Map<String,Long> dimemsionViews = new LinkedHashMap<>();
    private IEBook ebook;
    private Map<String,Map<String,String>> formulaMap = new LinkedHashMap<>();
    private boolean isPreview;
    private Integer metricColIndex;
    private Map<String,Integer> metricDatatypeMap = new LinkedHashMap<>();
    private Integer metricRowIndex;
    private Object modelobj;
    private List<MultiAreaManager> multiAreaManager = new ArrayList<>();
    private Map<String,Map<String,String>> outAreaHyperLink = new LinkedHashMap<>();
    private Map<String,PageViewDimMember> pageViewDims = new LinkedHashMap<>();
    private Long processId;
    private String processType;
    private Long reportProcessId;
    private Object rowpartitionDimMems;
    private Map<String,CellDimMember> rowpartitionDimMemsByRow = new LinkedHashMap<>();
    private List<String> rowpartitionDims = new ArrayList<>();
    private Object toDeleteData;
    private boolean hasFloat;
    private Map<String,List<Long>> approveBillDimMembers = new LinkedHashMap<>();
    private int maxSize;
    private boolean needCheckPerm;
    private boolean needHandleIndents;
    private boolean needMergeCells;
    private boolean showMetricNumber;
    private boolean showNumber;
    private Map<String,Set<String>> sysCurVarValueMap = new LinkedHashMap<>();
    private Map<String,Long> sysCurVarViewMap = new LinkedHashMap<>();
    private String varFlagStr;

    public Object buildReportManager(ITemplateModel arg0) {
        throw new UnsupportedOperationException("buildReportManager");
    }

    public Map<String,Object> collapseNode(int arg0, int arg1) {
        throw new UnsupportedOperationException("collapseNode");
    }

    public Map<String,Object> expandNode(int arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("expandNode");
    }

    public Map<String,Set<String>> getAlldimensionWithMembers() {
        return alldimensionWithMembers;
    }

    public AreaInfo getAreaInfoByRowCol(int arg0, int arg1) {
        throw new UnsupportedOperationException("getAreaInfoByRowCol");
    }

    public Long getBusModelid() {
        return busModelid;
    }

    public Object getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public Map<String,CellDimMember> getColpartitionDimMemsByCol(int arg0) {
        throw new UnsupportedOperationException("getColpartitionDimMemsByCol");
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public Long getDatasetid() {
        return datasetid;
    }

    public Object getDeleteSepar() {
        return deleteSepar;
    }

    public Map<String,Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public IEBook getEbook() {
        return ebook;
    }

    public Map<String,Map<String,String>> getFormulaMap() {
        return formulaMap;
    }

    public boolean getIsPreview() {
        return isPreview;
    }

    public Integer getMetricColIndex() {
        return metricColIndex;
    }

    public Map<String,Integer> getMetricDatatypeMap() {
        return metricDatatypeMap;
    }

    public Integer getMetricRowIndex() {
        return metricRowIndex;
    }

    public Object getModelobj() {
        return modelobj;
    }

    public List<MultiAreaManager> getMultiAreaManager() {
        return multiAreaManager;
    }

    public Map<String,Map<String,String>> getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    public Map<String,PageViewDimMember> getPageViewDims() {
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

    public Map<String,CellDimMember> getRowpartitionDimMemsByRow(int arg0) {
        throw new UnsupportedOperationException("getRowpartitionDimMemsByRow");
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public Object getToDeleteData() {
        return toDeleteData;
    }

    public void initModelObj(ITemplateModel arg0) {
        throw new UnsupportedOperationException("initModelObj");
    }

    public boolean isHasFloat() {
        return hasFloat;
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

    public void setMaxSize(int arg0) {
        this.maxSize = arg0;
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
