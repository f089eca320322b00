package kd.epm.eb.business.dataintegration;

public class DataIntegrationStart {
}
