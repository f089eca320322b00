/*
 * Runs the helper form's toolbar commands. click types text into the input field and clicks one
 * toolbar item. The thread command lists every thread pool's configured and live sizes. The
 * manifest command reads key=value lines naming a class and prints the manifest of that class's
 * jar, with its path when showpath is true.
 */
package kd.epm.eb.formplugin.others;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EpmHelperPluginTest {
    private static String click(String input, String toolbar, String item) throws Exception {
        // input is placed inside single quotes in the job. A \\n in the Java source becomes a \n
        // escape in the job, so the command gets one key=value pair per line.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.others.EpmHelperPlugin','formId':'epm_helper',"
                + "'actions':[{'set':['input_largetextfield','" + input + "']},{'itemClick':['" + toolbar + "','" + item + "']}]}");
    }

    @Test
    public void threadInfoListsEachPoolsConfiguredAndLiveSizes() throws Exception {
        // The thread command takes no input.
        String out = click("", "output_advcontoolbarap", "btn_threadinfo");
        // Each pool's line starts with the pool name followed by corePoolSize, and the pools are
        // on separate lines.
        assertTrue(out, out.contains("output_largetextfield=epm-eb-common --- ThreadPool --- corePoolSize = "));
        assertTrue(out, out.contains("\nepm-eb-comm-execute --- ThreadPool --- corePoolSize = "));
    }

    @Test
    public void manifestWithKeyValueLinesReadsTheClassesJarAndShowsItsPath() throws Exception {
        // The class key names a class from Apache Commons Lang, and showpath=true asks for the
        // jar's location.
        String out = click("class=org.apache.commons.lang3.StringUtils\\nshowpath=true", "toolbarap", "btn_manifest");
        // The manifest's Implementation-Title line is printed as it is in the jar.
        assertTrue(out, out.contains("\nImplementation-Title: Apache Commons Lang\n"));
        // The path is printed as a jar:file: URL.
        assertTrue(out, out.contains("\nshowpath: jar:file:"));
    }
}
