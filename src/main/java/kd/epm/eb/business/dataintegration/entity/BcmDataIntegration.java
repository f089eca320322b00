package kd.epm.eb.business.dataintegration.entity;

/**
 * An integration scheme that exchanges data with the consolidation (BCM) system.
 */
public class BcmDataIntegration extends DataIntegration {
}
