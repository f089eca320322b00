/*
 * Opens the total-row format setting of a fixed template for model 97328 with the dimensions
 * Entity and Account. It checks the dimension combo's items, the refusal of a repeated dimension,
 * and the format settings returned on OK.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgFixTemplateTotalRowFormatSettingTest {
    @Test
    public void listsTheDimensionsRefusesARepeatAndReturnsTheFormats() throws Exception {
        // dimNumbers is a JSON list kept in a single-quoted value, so its quotes are escaped as
        // \\' in Java. The first OK follows setting row 1 to Entity and is expected to fail as a
        // repeat. The second OK follows setting row 1 to Account and a prefix on row 0.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.BgFixTemplateTotalRowFormatSetting','formId':'eb_totalrowformat',"
                + "'params':{'modelid':97328,'dimNumbers':'[\\'Entity\\',\\'Account\\']','floatrange':'B5:B5','startPosition':'0:1','areaRange':'A1:D10'},"
                + "'controls':{'dimnumber':'kd.bos.form.field.ComboEdit'},'entries':{'entryentity':['dimnumber','format','muliprefix','mulisuffix']},"
                + "'fields':{'eb_totalrowformat':{'muliprefix':'lang','mulisuffix':'lang'}},"
                + "'data':{'epm_model':[{'id':97328,'number':'M','name':'M'}],"
                + "'epm_dimension':[{'id':9202,'model':97328,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'},"
                + "{'id':9203,'model':97328,'number':'Account','name':'科目','membermodel':'epm_accountmembertree'}]},"
                + "'actions':[{'set':['dimnumber','Entity',1]},{'click':'btn_ok'},{'set':['dimnumber','Account',1]},"
                + "{'set':['muliprefix','合计:',0]},{'click':'btn_ok'}]}");
        // The items are the model's dimensions, shown by number and name.
        assertTrue(out, out.contains("state: dimnumber.items = [Entity 组织, Account 科目]"));
        assertTrue(out, out.contains("error: 维度重复，请去除重复项，再重试。"));
        assertTrue(out, out.contains("returned: {\"formatInfo\":[{\"dimNumber\":\"Entity\",\"format\":\"\",\"suffix\":\"\"}],\"muliInfo\":[{\"arearange\":\"A1:D10\","
                + "\"colstart\":0,\"dimnumber\":\"Entity\",\"localeid\":\"en\",\"name\":\"合计:\",\"rowstart\":3,\"type\":\"2\"}]}"));
    }
}
