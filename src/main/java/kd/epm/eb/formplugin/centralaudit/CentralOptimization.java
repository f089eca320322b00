package kd.epm.eb.formplugin.centralaudit;

public class CentralOptimization {
}
