package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exports the members of a dimension (or of one of its views) to a spreadsheet: number, name and
 * parent number, parents before children. The file is kept in the temporary file cache and its
 * address is returned.
 */
public class DimMemberExportBasePlugin {
    /** Seconds the exported file stays downloadable. */
    static final int FILE_TIMEOUT = 7200;

    protected final String memberEntity;
    protected final Long modelId;
    protected final Long dimensionId;
    protected final Long viewId;
    protected final String dimensionNumber;
    protected final Long datasetId;

    public DimMemberExportBasePlugin(String memberEntity, Long modelId, Long dimensionId, Long viewId, String dimensionNumber, Long datasetId) {
        this.memberEntity = memberEntity;
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.dimensionNumber = dimensionNumber;
        this.datasetId = datasetId;
    }

    /** The filters of the members to export. */
    protected List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dimension", "=", dimensionId));
        if (viewId != null && viewId != 0L) {
            filters.add(new QFilter("view", "=", viewId));
        }
        return filters;
    }

    /** The entity the members are read from: the view's members when a view is given. */
    protected String entity() {
        return viewId != null && viewId != 0L ? "eb_viewmember" : memberEntity;
    }

    /** Writes the file; returns its address, or null when there is nothing to export. */
    public String exportData() {
        List<DynamicObject> members = new ArrayList<>(QueryServiceHelper.query(entity(), "id,number,name,parent.number,level,dseq",
                filters().toArray(new QFilter[0]), "level,dseq"));
        if (members.isEmpty()) {
            return null;
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(dimensionNumber == null ? "members" : dimensionNumber);
            Row title = sheet.createRow(0);
            title.createCell(0).setCellValue(ResManager.loadKDString("编码", "DimMemberExportBasePlugin_0", "epm-eb-cube"));
            title.createCell(1).setCellValue(ResManager.loadKDString("名称", "DimMemberExportBasePlugin_1", "epm-eb-cube"));
            title.createCell(2).setCellValue(ResManager.loadKDString("上级编码", "DimMemberExportBasePlugin_2", "epm-eb-cube"));
            int index = 1;
            for (DynamicObject member : members) {
                Row row = sheet.createRow(index++);
                row.createCell(0).setCellValue(member.getString("number"));
                row.createCell(1).setCellValue(member.getString("name"));
                String parent = member.getString("parent.number");
                row.createCell(2).setCellValue(parent == null ? "" : parent);
            }
            workbook.write(out);
            String fileName = (dimensionNumber == null ? "members" : dimensionNumber) + ".xlsx";
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
