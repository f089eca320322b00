package kd.epm.eb.formplugin.importplugin;

public class ImportContext {
}
