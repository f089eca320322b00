package kd.epm.eb.common.lazytree.versionCopy;

public class VersionCopyUtils {

}
