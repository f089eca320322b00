package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/** Lays a template out on the spread and tells which members each cell stands for. */
public interface IEbSpreadManager {

    void buildReportManager(ITemplateModel templateModel);

    Map<String,Set<String>> getAlldimensionWithMembers();

    AreaInfo getAreaInfoByRowCol(int row, int col);

    Long getBusModelid();

    List<List<CellDimMember>> getColpartitionDimMems();

    Map<String,CellDimMember> getColpartitionDimMemsByCol(int col);

    List<String> getColpartitionDims();

    Long getDatasetid();

    String getDeleteSepar();

    Map<String,Long> getDimemsionViews();

    IEBook getEbook();

    Map<String,Map<String,String>> getFormulaMap();

    void setFormulaMap(Map<String, Map<String, String>> formulaMap);

    boolean getIsPreview();

    Integer getMetricColIndex();

    Map<String,Integer> getMetricDatatypeMap();

    Integer getMetricRowIndex();


    List<MultiAreaManager> getMultiAreaManager();

    Map<String,Map<String,String>> getOutAreaHyperLink();

    Map<String,PageViewDimMember> getPageViewDims();

    Long getProcessId();

    String getProcessType();

    Long getReportProcessId();

    List<List<CellDimMember>> getRowpartitionDimMems();

    Map<String,CellDimMember> getRowpartitionDimMemsByRow(int row);

    List<String> getRowpartitionDims();

    Set<String> getToDeleteData();

    void initModelObj(ITemplateModel templateModel);

    boolean isHasFloat();

    void setEbook(IEBook ebook);

    void setIsPreview(boolean isPreview);

    void setMaxSize(int maxSize);

    void setNeedCheckPerm(boolean needCheckPerm);

    void setOutAreaHyperLink(Map<String,Map<String,String>> outAreaHyperLink);

    void setProcessId(Long processId);

    void setProcessType(String processType);

    void setShowMetricNumber(boolean showMetricNumber);

    void setShowNumber(boolean showNumber);

    void setSysCurVarValueMap(Map<String,Set<String>> sysCurVarValueMap);

    void setSysCurVarViewMap(Map<String,Long> sysCurVarViewMap);

    void setVarFlagStr(String varFlagStr);

    /** The model cache of the report's model. */
    IModelCacheHelper getModelCacheHelper();

    /** The report's model. */
    Model getModelobj();

    /** The members of each page dimension of the template, with their ranges (scope) resolved. */
    Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel);

    /** The members of a row or column entry's ranges (scope resolved, excluded ranges taken out), in the entry's view; for a float range of an area. */
    Set<Member> resolveScopeByDimensionEntry(IRowColDimensionEntry dimensionEntry, String areaIndex, Integer floatSeq);
}
