package kd.epm.eb.formplugin.report.reportview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.launcher.Launcher;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;

public class FixReportProcessTest {

    /**
     * A fixed template of a model: page Entity E1 (and the metric, when one is given), one area
     * from B2 (Account down its first column, V1 of Version across its first row).
     */
    public static String template(long modelId, String metric, String... accounts) {
        return titled(modelId, metric, "V1", accounts);
    }

    /** The same with the version given (a variable's name as its own, and the title "Plan " and its member above it). */
    public static String titled(long modelId, String metric, String version, String... accounts) {
        ESheet sheet = new ESheet();
        sheet.getECell(0, 1).setUserObject("number", version);
        sheet.getECell(0, 1).setUserObject("name", version);
        sheet.getECell(0, 1).setUserObject("dimnumber", "Version");
        for (int i = 0; i < accounts.length; i++) {
            sheet.getECell(i + 1, 0).setUserObject("number", accounts[i]);
            sheet.getECell(i + 1, 0).setUserObject("dimnumber", "Account");
        }
        JSONObject area = new JSONObject(true);
        area.put("@type", MultiAreaSetting.class.getName());
        area.put("areaRange", "B2:C" + (accounts.length + 2));
        area.put("startPosition", "0:0");
        area.put("rowdims", Collections.singletonList("Account"));
        area.put("coldims", Collections.singletonList("Version"));
        area.put("rowHeaders", Collections.singletonList(new HeaderInfo("Dimension", "Account")));
        area.put("colHeaders", Collections.singletonList(new HeaderInfo("Dimension", "Version")));
        area.put("areaSheet", sheet);
        if (version.startsWith("@")) {
            FixTemplateDynTitle title = new FixTemplateDynTitle();
            title.setTitleDimension("Version");
            title.setTitleStartPosition("1:-1");
            title.setTitleEndPosition("1:-1");
            title.setTitleRange("C1:C1");
            title.setTitlePrefix("Plan ");
            title.setTitleSplitType("1");
            area.put("fixTemplateDynTitle", Collections.singletonList(title));
        }
        ParserConfig config = new ParserConfig();
        config.addAccept("kd.epm.eb.spread.");
        FixTemplateModel template = new FixTemplateModel();
        template.setModelId(modelId);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(2L, "Entity", "Entity", 1));
        page.addOneMember(new DefaultDimMember(3L, "E1", "E1", 10));
        template.addPagemembentry(page);
        if (metric != null) {
            DefaultPageDimensionEntry metricPage = new DefaultPageDimensionEntry();
            metricPage.setDimension(new DefaultDimension(4L, "Metric", "Metric", 1));
            metricPage.addOneMember(new DefaultDimMember(5L, metric, metric, 10));
            template.addPagemembentry(metricPage);
        }
        template.addAreaRange((MultiAreaSetting) JSON.parseObject(JSON.toJSONString(area, SerializerFeature.WriteClassName,
                SerializerFeature.NotWriteRootClassName), Object.class, config, Feature.SupportAutoType, Feature.SupportNonPublicField));
        return TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
    }

    static String base() {
        BgTemplate base = new BgTemplate();
        base.setId(99400000005L);
        base.setModelID(97031L);
        base.setDatasetID(0L);
        base.setBizModel(99400000006L);
        base.setVirtualModeSwitch(true);
        return ObjectSerialUtil.toByteSerialized(base);
    }

    /** The cube of model 97031: a figure for each account of E1, V1. */
    static String facts(String... accountValues) {
        StringBuilder sql = new StringBuilder("'create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, "
                + "fmemberkey varchar(4000) not null, fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))'");
        for (int i = 0; i < accountValues.length; i += 2) {
            sql.append(",'merge into t_eb_olapfact key (fmodelid, fdatasetid, fmemberkey) values (97031, 0, \\u0027Account=")
                    .append(accountValues[i]).append("|Entity=E1|Metric=Money|Version=V1\\u0027, ").append(accountValues[i + 1]).append(", null)'");
        }
        return sql.toString();
    }

    @Test
    public void theFixedReportShowsTheCubeFiguresInItsAreaCellsInTheUnitChosen() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.FixReportProcess','formId':'eb_report_fix',"
                + "'controls':{'statusbar':'kd.bos.form.control.Label'},'params':{'KEY_MODEL_ID':97031,'TemplateModel':'" + template(97031L, "Money", "A1", "A2") + "','bgtemplate_info':'" + base() + "'},"
                + "'data':{'epm_model':[{'id':97031,'number':'M1','name':'M1'}]},"
                + "'sql':[" + facts("A1", "100", "A2", "250") + "],'actions':[{'itemClick':['toolbarap','btn_unit0']},{'itemClick':['toolbarap','btn_unit2']}]}");
        assertTrue(out, out.contains("report.updateCellValue[[{r=1, c=1, v=100}, {r=2, c=1, v=250}]]"));
        // The unit in force (yuan) chosen again changes nothing; hundreds rescale the area's cells.
        assertTrue(out, out.contains("report.updateCellValue[[{r=1, c=1, v=1}, {r=2, c=1, v=2.5}]]")
                && out.split("report.updateCellValue\\[").length == 3);
    }

    /** The fixed report of A1, A2 (100, 250 in the cube) with the actions done; the cube's figures after them. */
    private static String[] save(String actions) throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.FixReportProcess','formId':'eb_report_fix',"
                + "'controls':{'statusbar':'kd.bos.form.control.Label','report':'kd.bos.form.spread.Spread'},'params':{'KEY_MODEL_ID':97031,'TemplateModel':'" + template(97031L, "Money", "A1", "A2") + "','bgtemplate_info':'" + base() + "'},"
                + "'data':{'epm_model':[{'id':97031,'number':'M1','name':'M1'}],'epm_dimension':[{'id':4,'number':'Metric','name':'Metric','model':97031,'membermodel':'epm_metricmembertree','dseq':1}],"
                + "'epm_metricmembertree':[{'id':5,'number':'Money','name':'Money','model':97031,'dimension':4,'datatype':'1'}]},"
                + "'sql':[" + facts("A1", "100", "A2", "250") + "],'actions':[" + actions + ",{'itemClick':['toolbarap','btn_save']}]}");
        StringBuilder facts = new StringBuilder();
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement()
                .executeQuery("select fmemberkey, fvalue from t_eb_olapfact where fmodelid = 97031 order by fmemberkey")) {
            while (rows.next()) {
                facts.append(rows.getString(1)).append('=').append(rows.getBigDecimal(2).stripTrailingZeros().toPlainString()).append(' ');
            }
        }
        return new String[] {out, facts.toString()};
    }

    @Test
    public void theSaveInHundredsWritesTheFiguresOfTheMetricPageMemberBackInYuan() throws Exception {
        String[] saved = save("{'itemClick':['toolbarap','btn_unit2']}");
        assertTrue(saved[0], saved[0].contains("report.updateCellValue[[{r=1, c=1, v=1}, {r=2, c=1, v=2.5}]]") && saved[0].contains("success: 保存成功。"));
        assertEquals("Account=A1|Entity=E1|Metric=Money|Version=V1=100 Account=A2|Entity=E1|Metric=Money|Version=V1=250 ", saved[1]);
        // a whole number typed into a cell (past the int range) is rescaled as the figures are
        saved = save("{'spreadEvent':['report','updateCellValue',[{'r':1,'c':1,'v':12345678900}]]},{'itemClick':['toolbarap','btn_unit2']}");
        assertTrue(saved[0], saved[0].contains("report.updateCellValue[[{r=1, c=1, v=123456789}, {r=2, c=1, v=2.5}]]") && saved[0].contains("success: 保存成功。"));
        assertEquals("Account=A1|Entity=E1|Metric=Money|Version=V1=12345678900 Account=A2|Entity=E1|Metric=Money|Version=V1=250 ", saved[1]);
    }

    @Test
    public void figuresTypedIntoTheAreasCellsAreSaved() throws Exception {
        String[] saved = save("{'spreadEvent':['report','updateCellValue',[{'r':1,'c':1,'v':95},{'r':2,'c':1,'v':1.5}]]}");
        assertTrue(saved[0], saved[0].contains("success: 保存成功。"));
        assertEquals("Account=A1|Entity=E1|Metric=Money|Version=V1=95 Account=A2|Entity=E1|Metric=Money|Version=V1=1.5 ", saved[1]);
    }

    @Test
    public void anEnumNameTypedIntoAnAreasCellIsSaved() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.FixReportProcess','formId':'eb_report_fix',"
                + "'controls':{'statusbar':'kd.bos.form.control.Label','report':'kd.bos.form.spread.Spread'},'params':{'KEY_MODEL_ID':97031,'TemplateModel':'" + template(97031L, "Colour", "A1") + "','bgtemplate_info':'" + base() + "'},"
                + "'data':{'epm_model':[{'id':97031,'number':'M1','name':'M1'}],'epm_dimension':[{'id':4,'number':'Metric','name':'Metric','model':97031,'membermodel':'epm_metricmembertree','dseq':1}],"
                + "'epm_metricmembertree':[{'id':6,'number':'Colour','name':'Colour','model':97031,'dimension':4,'datatype':'4'}],"
                + "'eb_enumvalue':[{'id':6,'model':97031,'entryentity':[{'enumnumber':'R','enumname':'Red','textfield1':'1'}]}]},"
                + "'sql':[" + facts() + "],'actions':[{'spreadEvent':['report','updateCellValue',[{'r':1,'c':1,'v':'Red'}]]},{'itemClick':['toolbarap','btn_save']}]}");
        assertTrue(out, out.contains("success: 保存成功。"));
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement()
                .executeQuery("select ftext from t_eb_olapfact where fmemberkey = 'Account=A1|Entity=E1|Metric=Colour|Version=V1'")) {
            assertTrue(rows.next() && "Red".equals(rows.getString(1)));
        }
    }
}
