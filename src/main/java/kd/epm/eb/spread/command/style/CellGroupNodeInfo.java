package kd.epm.eb.spread.command.style;

public class CellGroupNodeInfo {

    public static CellGroupNodeInfo ofSmallRadix(int arg0, int arg1, Integer arg2, Integer arg3) {
        throw new UnsupportedOperationException("ofSmallRadix");
    }

    public static CellGroupNodeInfo ofSmallRadix(int arg0, int arg1, Integer arg2, int arg3, boolean arg4) {
        throw new UnsupportedOperationException("ofSmallRadix");
    }
}
