/*
 * Tests for saving a matching-rule group on its form, reached through Jobs.behindGate with the
 * form eb_adddimmaterule. Three helpers build spec fragments: dims builds the model's dimensions,
 * card builds one rule card, and edits builds the base-data edit controls. The case saves once,
 * selects the second card, sets its business field and saves again. It then checks the refusal,
 * the saved account field and the card priorities.
 */
package kd.epm.eb.formplugin.materule;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AddDimmateRuleNewTest {
    /** Behind the licence gate: a rule group whose second card lacks the account field is refused; once it is chosen there, the group is saved. */
    @Test
    public void aCardWithoutItsAccountFieldIsRefusedThenSaved() throws Exception {
        // Four registered fields of bill unit 501 are typed org, account, currency and period.
        // Card 11 gets account 82 and card 12 none. Setting servicecol to 82 on showcard row 1
        // fills the gap.
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.materule.AddDimmateRuleNew','formId':'eb_adddimmaterule','appId':'bgc','base':true,'pkId':1,"
                + "'data':{'epm_model':[{'id':97004,'number':'M1','name':'体系一','reporttype':'6'}],'epm_dimension':[" + dims("Entity", "Account", "BudgetPeriod", "Currency", "Metric", "ChangeType") + "],"
                + "'eb_bgcontrolbizreg':[{'id':81,'number':'org','type':'org','bizunitid':501},{'id':82,'number':'account','type':'account','bizunitid':501},"
                + "{'id':83,'number':'currency','type':'currency','bizunitid':501},{'id':84,'number':'bizdate','type':'period','bizunitid':501}],"
                + "'eb_adddimmaterule':[{'id':1,'number':'R1','name':'付款规则','status':true,'bill':{'id':501,'number':'cas_paybill'},"
                + "'cardentity':[" + card(11, "华东", "'accountfield':{'id':82,'number':'account'},") + "," + card(12, "华南", "") + "]}]},"
                + "'fields':{'eb_adddimmaterule':{'showtitle':'lang','name':'lang','servicecol':'ref:eb_bgcontrolbizreg'},'cardentity':{'title':'lang'}},"
                + "'entries':{'showcard':['showcardtitle','showcardcondition','showcardpriority','realseq'],'showdimmateruleentity':['dimension','dimnumber','servicecol','extservicecol','membermapping']},"
                + "'controls':{'showcard':'kd.bos.form.cardentry.CardEntry','filtergridap':'kd.bos.form.control.FilterGrid'," + edits() + "},"
                + "'actions':[{'operate':'save'},{'rowClick':['showcard',1]},{'set':['servicecol',82,1]},{'operate':'save'}]}", "eb_adddimmaterule");
        // Cards are listed in stored order; priority and realseq follow it as 1 and 2.
        assertTrue(out, out.contains("showcard=[{showcardtitle=华东, showcardcondition=适用条件：-, showcardpriority=优先级：1, realseq=1")
                && out.contains("{showcardtitle=华南, showcardcondition=适用条件：-, showcardpriority=优先级：2, realseq=2"));
        // The tip counts cards from 1, so row index 1 is the second card. The cancelled save is
        // followed directly by the next save operation.
        assertTrue(out, out.contains("tip: 第2页签的科目业务字段不能为空。\noperation cancelled: save\noperation: save\n"));
        // The first saved record is cut out and searched only from card 12 onward, so the account
        // found belongs to that card.
        String saved = out.substring(out.indexOf("saved: eb_adddimmaterule "));
        assertTrue(out, saved.substring(saved.indexOf("id=12, title=华南")).contains("accountfield=82, accountfield.number=account"));
        // the cards' priorities follow their stored rows' sequence (1, 2)
        saved = out.substring(out.lastIndexOf("saved: eb_adddimmaterule "));
        // lastIndexOf picks the final save, so the priorities are checked on the record last
        // written.
        assertTrue(out, saved.contains("id=11, title=华东, priority=1,") && saved.contains("id=12, title=华南, priority=2,"));
    }

    /**
     * Builds comma-joined dimension rows, each in model 97004 and marked as a system dimension,
     * with ids from 201 and dseq from 1. For example, dims("Entity", "Account") gives ids 201 and
     * 202 with dseq 1 and 2.
     */
    private static String dims(String... numbers) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            sb.append(i == 0 ? "" : ",").append("{'id':").append(201 + i).append(",'model':97004,'number':'").append(numbers[i])
                    .append("','name':'").append(numbers[i]).append("','dseq':").append(i + 1).append(",'issysdimension':true}");
        }
        return sb.toString();
    }

    /**
     * Priority is id minus 10, so card 11 gets 1 and card 12 gets 2. account is spliced between
     * entityfield and currencyfield, so it must be empty or a complete entry ending in a comma.
     */
    private static String card(int id, String title, String account) {
        return "{'id':" + id + ",'title':'" + title + "','priority':" + (id - 10) + ",'model':{'id':97004,'number':'M1'},'effectivetime':'2026-01-01',"
                + "'entityfield':{'id':81,'number':'org'}," + account + "'currencyfield':{'id':83,'number':'currency'},'yearfield':{'id':84,'number':'bizdate'}}";
    }

    /**
     * Maps each key to the BasedataEdit control class for splicing into the controls map. The
     * length check keeps a comma off the front.
     */
    private static String edits() {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[] {"showmodel", "showbusinessmodel", "bill", "servicecol", "extservicecol",
                "membermapping", "controlprocess", "showwriteoffscheme", "sourcegroup"}) {
            sb.append(sb.length() == 0 ? "" : ",").append('\'').append(key).append("':'kd.bos.form.field.BasedataEdit'");
        }
        return sb.toString();
    }
}
