/*
 * Checks the regulatory report scheme form for scheme 801. The mapping action matches the scheme's
 * three stored sheets to templates of the same name and fills their float ranges from the template
 * data. Saving checks the characters of the number, and because a mapping file was uploaded, it
 * asks for confirmation before it saves with the file's hash.
 */
package kd.epm.eb.formplugin.regularreport;

import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RegReportSchemePluginTest {
    @Test
    public void mappingMatchesSheetsToTemplatesByNameWithTheirFloatsAndSavingChecksTheNumber() throws Exception {
        String m = "94000000003";
        // Template data is JSON whose single quotes are escaped to survive inside the job string.
        // One area, A1:D9, carries two float blocks, which the expected mapping turns into two
        // ranges, A3:A4 and A6:A7, named F_1 and F_2. Both templates share this data.
        String tdata = "{\\'areaRanges\\':[{\\'@type\\':\\'kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting\\',"
                + "\\'areaRange\\':\\'A1:D9\\',\\'startPosition\\':\\'0:1\\',\\'rowdims\\':[\\'Account\\'],"
                + "\\'floatInfos\\':[{\\'row_offset\\':1,\\'rowEnd_offset\\':2},{\\'row_offset\\':4,\\'rowEnd_offset\\':5}]}]}";
        // Action trace: run mapping, set the number to R-1, upload the mapping file, then save,
        // which is cancelled because of the hyphen. Then set R_1, save again and answer Yes to the
        // prompt about the updated mapping file.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.regularreport.RegReportSchemePlugin','formId':'eb_integration_regrpt',"
                + "'pkId':801,'params':{'KEY_MODEL_ID':" + m + "},'operations':{'savescheme':'save'},"
                + "'controls':{'tabap':'kd.bos.form.container.Tab','attachmentpanelap':'kd.bos.form.control.AttachmentPanel','iniclick':'kd.bos.form.control.Label',"
                + "'filenameclick':'kd.bos.form.control.Label','reportnameclick':'kd.bos.form.control.Label','sheetentry':'kd.bos.form.control.EntryGrid'},"
                + "'fields':{'eb_integration_regrpt':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel','template':'ref:eb_templateentity',"
                + "'entitymember':'ref:epm_entitymembertree','check':'ref:eb_examine','period':'ref:epm_periodmembertree','checktemplate':'ref:eb_templateentity'}},"
                + "'entries':{'sheetentry':['sheetmappingid','sheetname','jqsheetname','template','sheetmappingtype','floatmapping','jqrange','jqdbffile'],"
                + "'orgmappingentity':['entitymember'],'periodentity':['period'],'checkentity':['check','checktemplate']},"
                + "'data':{'epm_model':[{'id':" + m + ",'number':'M1','name':'体系'}],'eb_businessmodel':[{'id':51,'model':" + m + ",'number':'B1'}],"
                + "'eb_integration_regrpt':[{'id':801,'number':'R1','name':'监管报表','model':{'id':" + m + "},'bizmodel':{'id':51},'status':'draft'}],"
                + "'eb_templateentity':[{'id':701,'model':" + m + ",'number':'T1','name':'资产负债表','templatetype':'4','data':'" + tdata + "'},"
                + "{'id':702,'model':" + m + ",'number':'T2','name':'利润表','templatetype':'4','data':'" + tdata + "'}],"
                + "'eb_rpa_integration_sheet':[{'id':61,'rpainte':801,'number':'Sheet1','name':'资产负债表','mappingtype':'0','seq':1},"
                + "{'id':62,'rpainte':801,'number':'Sheet2','name':'利润表','mappingtype':'0','seq':2},"
                + "{'id':63,'rpainte':801,'number':'Sheet3','name':'现金流量表','mappingtype':'0','seq':3}]},"
                + "'actions':[{'itemClick':['advcontoolbarap1','mapping']},{'set':['number','R-1']},"
                + "{'upload':['attachmentpanelap',[{'name':'映射.xlsx','rows':[['资产负债表'],['A1','100']]}]]},{'operate':'savescheme'},"
                + "{'set':['number','R_1']},{'operate':'savescheme'},{'confirm':{'callBackId':'savescheme','result':'Yes'}}]}");
        // Sheet1 and Sheet2 find templates 701 and 702 by their names and take both float ranges.
        assertTrue(out, out.contains("sheetname=Sheet1, jqsheetname=资产负债表, sheetmappingtype=1, floatmapping=A3:A4;A6:A7, jqrange=F_1;F_2, template=701"));
        assertTrue(out, out.contains("sheetname=Sheet2, jqsheetname=利润表, sheetmappingtype=1, floatmapping=A3:A4;A6:A7, jqrange=F_1;F_2, template=702"));
        // No template is named 现金流量表, so Sheet3 is still marked type 1 but gets empty float and
        // range values.
        assertTrue(out, out.contains("sheetname=Sheet3, jqsheetname=现金流量表, sheetmappingtype=1, floatmapping=, jqrange="));
        // The three lines must follow each other: the number check rejects R-1 and cancels that
        // save, and the next save asks first.
        assertTrue(out, out.contains("tip: 编码只能由数字、字母和下划线组成。\noperation cancelled: savescheme\nconfirm [savescheme]: 检测到映射文件已更新"));
        assertTrue(out, out.contains("saved: eb_integration_regrpt {number=R_1"));
        // The saved scheme records the uploaded file's hash as 32 lowercase hex digits, the length
        // of an MD5 hex digest.
        assertTrue(out, Pattern.compile("excelmd5=[0-9a-f]{32}").matcher(out).find());
    }
}
