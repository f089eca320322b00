package kd.epm.eb.business.dataintegration.entity;

public class DataIntegrationQuery {
}
