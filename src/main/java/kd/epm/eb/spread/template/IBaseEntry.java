package kd.epm.eb.spread.template;

public interface IBaseEntry {


}
