package kd.epm.eb.formplugin.report.mob;

public class MobReportSettingPlugin {
}
