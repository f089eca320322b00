package kd.epm.eb.cube.dimension;

public class DimensionFactory {
}
