package kd.epm.eb.olap.service.request;

public class QueryRequest {


}
