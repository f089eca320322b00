package kd.epm.eb.business.ebupgrades.utils;

public class UpgradeHandler {
}
