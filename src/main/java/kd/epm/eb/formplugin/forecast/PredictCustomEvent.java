package kd.epm.eb.formplugin.forecast;

public class PredictCustomEvent {
}
