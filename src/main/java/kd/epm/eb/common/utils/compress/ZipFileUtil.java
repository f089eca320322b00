package kd.epm.eb.common.utils.compress;

public class ZipFileUtil {
}
