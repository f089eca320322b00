package kd.epm.eb.spread.template;

/** Something of a template that has an id, a number and a name (a dimension member, ...). */
public interface IBaseEntry {

    Long getId();

    String getNumber();

    String getName();
}
