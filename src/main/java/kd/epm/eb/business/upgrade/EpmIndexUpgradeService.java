package kd.epm.eb.business.upgrade;

public class EpmIndexUpgradeService {
}
