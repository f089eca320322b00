/*
 * Drives the page cache search form through Jobs.run, one job per test, and checks the entry rows
 * it prints. The first test stores a value in the shared cache through CacheServiceHelper, types
 * its key into the pageid field and clicks the EB cache search item. The second gives the job a
 * parent page with its own cache and clicks the plain search item.
 */
package kd.epm.eb.formplugin;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import kd.epm.eb.common.utils.CacheServiceHelper;

public class PageCacheSearchPluginTest {
    @Test
    public void ebCacheSearchShowsTheFirstHundredCharactersAndKeepsTheWholeValue() throws Exception {
        // 150 characters, 100 of "a" then 50 of "b", so the value is longer than the 100
        // characters the grid shows.
        String value = StringUtils.repeat("a", 100) + StringUtils.repeat("b", 50);
        CacheServiceHelper.put("pcs-key-4801", Collections.singletonMap("v", value));
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.PageCacheSearchPlugin','formId':'eb_pagecachesearch',"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'actions':[{'set':['pageid','pcs-key-4801']},{'itemClick':['toolbarap','searchebcache']}]}");
        // The stored map as JSON text, {"v":"…"}; its first 100 characters are the 6-character
        // opening plus 94 "a".
        String json = "{\"v\":\"" + value + "\"}";
        // The trailing comma pins the shown value to exactly those first 100 characters.
        assertTrue(out, out.contains("cachevalue=" + json.substring(0, 100) + ","));
        assertTrue(out, out.contains("cachevalue_tag=" + json));
        assertTrue(out, out.contains("cachekey=pcs-key-4801"));
    }

    /** A page's cache is kept in the shared region form-pagecache under its page id, where the search reads it. */
    @Test
    public void searchShowsTheCacheOfThePageOfTheIdTyped() throws Exception {
        // The id typed has spaces on both sides, yet the test expects the cache of page p27 to be
        // found.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.PageCacheSearchPlugin','formId':'eb_pagecachesearch',"
                + "'parentFormId':'eb_home','parentPageId':'p27','parentCache':{'model':'7','tab':'t1'},'controls':{'entryentity':'kd.bos.form.control.EntryGrid'},"
                + "'actions':[{'set':['pageid',' p27 ']},{'itemClick':['toolbarap','search']}]}");
        // The rows come tab first, then model, the reverse of how parentCache lists them.
        assertTrue(out, out.contains("entryentity=[{cachekey=tab, cachevalue=t1}, {cachekey=model, cachevalue=7}]"));
    }
}
