package kd.epm.eb.formplugin.batchmodify;

public class BatchModifyUtils {
}
