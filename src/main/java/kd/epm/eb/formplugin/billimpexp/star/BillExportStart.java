package kd.epm.eb.formplugin.billimpexp.star;

public class BillExportStart {
}
