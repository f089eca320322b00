package kd.epm.eb.business.spi;

public class EbErpMcSnapshotService {
}
