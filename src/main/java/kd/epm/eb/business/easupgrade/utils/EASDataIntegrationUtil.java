package kd.epm.eb.business.easupgrade.utils;

public class EASDataIntegrationUtil {
}
