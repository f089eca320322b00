package kd.epm.eb.formplugin.adjustrecord;

public class AdjustRecordHelper {
}
