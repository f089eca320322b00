package kd.epm.eb.formplugin.versionconstrast;

public class VersionConstrastExportHelper {
}
