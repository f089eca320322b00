/*
 * Exercises the dimension-relation import form in two ways. The first test uploads a book of
 * member combinations for relation 50, presses OK, and checks what is saved, what goes to the
 * error book and what is returned to the parent page. The second downloads the template of
 * relation 51 and opens the workbook with POI. It reads back the drop-down list of the first data
 * validation, whether that list is given inline or as a cell range.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.formplugin.Jobs;

public class DimensionRelationUploadPluginTest {
    /** Relation 50 of model 9517 (Entity with Account, its entries of seq 1 and 2) that the relation page keeps; a book of combinations uploaded and imported. */
    @Test
    public void theValidCombinationsAreSavedOnceAndTheFaultyRowsGoToTheErrorBook() throws Exception {
        // The relation the parent page has cached under dimRelation. It is passed in serialized
        // through parentCache.
        DimRelation relation = new DimRelation(50L);
        // A LinkedHashMap keeps FDIMENSION1 before FDIMENSION2, the same order as the head param.
        Map<String, DimRelationEntry> dims = new LinkedHashMap<>();
        dims.put("FDIMENSION1", new DimRelationEntry(1L, 0L, 0L));
        dims.put("FDIMENSION2", new DimRelationEntry(2L, 0L, 0L));
        relation.setDimMap(dims);
        // After the title, the required-fields note and the header row come four data rows. E1/A1
        // is repeated, and A9 is not a member of the Account dimension in the data.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUploadPlugin',"
                + "'formId':'epm_dimrelationimport','parentFormId':'epm_dimensionrelation','parentCache':{'dimRelation':'"
                + SerializationUtils.serializeToBase64(relation) + "'},"
                + "'params':{'model':9517,'currentNodeId':'50','head':['FDIMENSION1','FDIMENSION2'],'property':{}},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},"
                + "'data':{'epm_model':[{'id':9517,'number':'M9517'}],"
                + "'epm_dimension':[{'id':1,'number':'Entity','name':'组织','model':9517,'membermodel':'epm_entitymembertree','dseq':1},"
                + "{'id':2,'number':'Account','name':'科目','model':9517,'membermodel':'epm_accountmembertree','dseq':2}],"
                + "'epm_entitymembertree':[{'id':10,'number':'Entity','name':'组织','model':9517,'dimension':1,'parent':0,'isleaf':false,'level':1,'longnumber':'Entity','dseq':1},"
                + "{'id':11,'number':'E1','name':'一','model':9517,'dimension':1,'parent':10,'isleaf':true,'level':2,'longnumber':'Entity!E1','dseq':1},"
                + "{'id':12,'number':'E2','name':'二','model':9517,'dimension':1,'parent':10,'isleaf':true,'level':2,'longnumber':'Entity!E2','dseq':2}],"
                + "'epm_accountmembertree':[{'id':20,'number':'Account','name':'科目','model':9517,'dimension':2,'parent':0,'isleaf':false,'level':1,'longnumber':'Account','dseq':1},"
                + "{'id':21,'number':'A1','name':'收入','model':9517,'dimension':2,'parent':20,'isleaf':true,'level':2,'longnumber':'Account!A1','dseq':1}],"
                + "'epm_dimensionrelation':[{'id':50,'number':'R1','model':9517,'entryentity':[{'dimension':1},{'dimension':2}]}]},"
                + "'actions':[{'upload':['attachmentpanelap',[{'name':'r.xlsx','rows':[['维度关系记录'],['红色*必填'],['*组织','*科目'],"
                + "['E1','A1'],['E2','A1'],['E1','A1'],['E2','A9']]}]]},{'click':'btnok'}]}");
        // The saved combinations are checked in the text Jobs.shown derives from the log.
        String shown = Jobs.shown(out);
        // E1 and A1 resolve to member ids 11 and 21; E2 resolves to 12 below.
        assertTrue(shown, shown.contains("relationid=50, dimension1=11, dimension2=21"));
        assertTrue(shown, shown.contains("relationid=50, dimension1=12, dimension2=21"));
        // The row with A9 is not saved, so that code never appears in the log.
        assertFalse(out, out.contains("A9"));
        // The faulty rows are offered as a download from the temp file cache.
        assertTrue(out, out.contains("download: tempfile/"));
        // Only two combinations are counted, because the duplicate E1/A1 row is saved once and
        // reported through repeat=true.
        assertTrue(out, out.contains("returned: {count=2, repeat=true}"));
    }

    /** The template of relation 51 (Entity by its property 类别, whose 40 values are together longer than 255 characters, one with a comma). */
    @Test
    public void theTemplatesDropDownOffersEveryValueOfTheProperty() throws Exception {
        // Builds the 40 values of property 60 in dseq order, together with their JSON records with
        // ids 601 to 640.
        List<String> values = new ArrayList<>();
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            // The first value has a comma, so it shows whether the drop-down splits a value at
            // commas. The rest run PV102 to PV140.
            values.add(i == 1 ? "P1,P2" : "PV" + (100 + i));
            // The first record gets no leading comma so that the JSON array stays valid.
            data.append(i == 1 ? "" : ",").append("{'id':").append(600 + i).append(",'number':'").append(values.get(i - 1)).append("','property':60,'dseq':").append(i).append("}");
        }
        // Relation 51 pairs dimension 1 with property 60, so the template's column takes its
        // choices from that property.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUploadPlugin',"
                + "'formId':'epm_dimrelationimport','params':{'model':9517,'currentNodeId':'51'},'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},"
                + "'data':{'epm_dimension':[{'id':1,'number':'Entity','name':'组织','model':9517}],'eb_customproperty':[{'id':60,'name':'类别'}],"
                + "'eb_custompropertyvalue':[" + data + "],'epm_dimensionrelation':[{'id':51,'number':'R2','model':9517,'entryentity':[{'dimension':1,'property':60}]}]},"
                + "'actions':[{'click':'btndownload'}]}");
        // The URL is the token after the 24-character prefix "client action: download ", up to the
        // next whitespace.
        String url = out.substring(out.indexOf("client action: download ") + 24).split("\\s")[0];
        // The book is read from the temp file cache under that URL, and try-with-resources closes
        // it.
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // Only the first validation on the first sheet is checked.
            DataValidationConstraint list = book.getSheetAt(0).getDataValidations().get(0).getValidationConstraint();
            // An inline list supplies its values directly. Otherwise the list starts empty and is
            // filled from the referenced cells below.
            List<String> offered = list.getExplicitListValues() == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list.getExplicitListValues()));
            // When the list is inline, the loop runs over an empty array. Otherwise it reads every
            // cell of the range given by formula1, on whatever sheet that range names.
            for (CellReference cell : list.getExplicitListValues() != null ? new CellReference[0] : new AreaReference(list.getFormula1(), book.getSpreadsheetVersion()).getAllReferencedCells()) {
                offered.add(book.getSheet(cell.getSheetName()).getRow(cell.getRow()).getCell(cell.getCol()).getStringCellValue());
            }
            // The comparison is exact and in order, so "P1,P2" must come back as one value and
            // every one of the 40 must be present.
            assertEquals(values, offered);
        }
    }
}
