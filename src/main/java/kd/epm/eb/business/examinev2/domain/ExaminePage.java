package kd.epm.eb.business.examinev2.domain;

/**
 * A page of the cross view of examine results: page number and size, row total, and the filter text.
 */
public class ExaminePage {

    private int currentPage;
    private int pageSize;
    private int total;
    private String filters;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }
}
