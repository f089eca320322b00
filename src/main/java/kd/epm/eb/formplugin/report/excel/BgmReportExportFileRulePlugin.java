package kd.epm.eb.formplugin.report.excel;

import java.io.Serializable;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The plug-in of the form (bgm_filesheetnamerule) where the user composes the name of an exported
 * file or sheet from fields; the chosen fields travel (serialized) as a list of FiledMember.
 */
public class BgmReportExportFileRulePlugin extends AbstractFormPlugin {

    /** A field a name is made of: its number (e.g. entity.name, or fixvalue), its name, whether chosen. */
    public static class FiledMember implements Serializable {
        private static final long serialVersionUID = 1L;

        private String filedNumber;
        private String filedName;
        private boolean selected;

        public FiledMember(String filedNumber, String filedName, boolean selected) {
            this.filedNumber = filedNumber;
            this.filedName = filedName;
            this.selected = selected;
        }

        public String getFiledNumber() {
            return filedNumber;
        }

        public void setFiledNumber(String filedNumber) {
            this.filedNumber = filedNumber;
        }

        public String getFiledName() {
            return filedName;
        }
    }
}
