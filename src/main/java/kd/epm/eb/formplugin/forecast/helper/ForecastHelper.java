package kd.epm.eb.formplugin.forecast.helper;

public class ForecastHelper {
}
