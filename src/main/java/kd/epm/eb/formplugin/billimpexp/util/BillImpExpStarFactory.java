package kd.epm.eb.formplugin.billimpexp.util;

public class BillImpExpStarFactory {
}
