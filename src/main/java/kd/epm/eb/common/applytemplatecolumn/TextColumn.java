package kd.epm.eb.common.applytemplatecolumn;

/** A column of text. */
public class TextColumn extends BaseColumn {
}
