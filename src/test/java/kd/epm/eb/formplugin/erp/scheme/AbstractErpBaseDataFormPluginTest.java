/*
 * Checks the default answers a scheme base-data page gives to the host's messages: validate
 * passes, storeData hands back the scheme context, getSaveData gives an empty map, and an unknown
 * message gets null data. Each answer reports success.
 */
package kd.epm.eb.formplugin.erp.scheme;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/** A base-data page of the scheme answers the scheme host's messages. */
public class AbstractErpBaseDataFormPluginTest {
    @Test
    public void answersTheSchemeHostsMessages() throws Exception {
        // ErpSchemeJobs builds and base64-encodes the context of scheme 7001 of model 94700000007,
        // in the form the wizard passes it.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.AbstractErpBaseDataFormPlugin','formId':'eb_disscheme_base',"
                + "'params':{'schemeContext':'" + ErpSchemeJobs.encoded(ErpSchemeJobs.context(7001L, 94700000007L)) + "'},"
                + "'actions':[{'receiveMessage':'validate'},{'receiveMessage':'storeData'},{'receiveMessage':'getSaveData'},{'receiveMessage':'other'}]}");
        assertTrue(out, out.contains("answered validate: success, data true"));
        // Only the class name prefix is checked, because the default toString ends in a hash code
        // that varies.
        assertTrue(out, out.contains("answered storeData: success, data kd.epm.eb.business.erp.dto.DisSchemeContext@"));
        assertTrue(out, out.contains("answered getSaveData: success, data {}"));
        assertTrue(out, out.contains("answered other: success, data null"));
    }
}
