package kd.epm.eb.ebBusiness.model.excel;

public class ApiResponseModel {
}
