package kd.epm.eb.business.dataintegration.service;

public class DataIntegrationService {
}
