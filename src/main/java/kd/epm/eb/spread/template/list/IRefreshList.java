package kd.epm.eb.spread.template.list;

public interface IRefreshList {


}
