package kd.epm.eb.formplugin.rollingbudget;

public class RollInitObject {
}
