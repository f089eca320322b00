package kd.epm.eb.formplugin.control;

public interface AllotOrg {
}
