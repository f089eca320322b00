package kd.epm.eb.business.versioncopy;

public class VersionCopySchemeExecuteEntity {
}
