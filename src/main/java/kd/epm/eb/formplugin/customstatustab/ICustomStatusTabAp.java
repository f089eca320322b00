package kd.epm.eb.formplugin.customstatustab;

public interface ICustomStatusTabAp {
}
