package kd.epm.eb.cube.dimension.ImportAndExport.Export;

public class AccountMemberExport {
}
