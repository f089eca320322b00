package kd.epm.eb.business.dimRelation;

public class DimRelationWriter {
}
