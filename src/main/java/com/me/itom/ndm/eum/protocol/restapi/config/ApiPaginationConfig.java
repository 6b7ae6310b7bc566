/*
 * Tracks offset-based paging across repeated API calls through a start index, a page size, a total
 * row count and a page number, which the getters return as strings. Three raw string values are
 * also stored by key name through setProperties. needLoop moves to the next page and reports
 * whether another call is needed, and reset restores the starting counters.
 */
package com.me.itom.ndm.eum.protocol.restapi.config;

public class ApiPaginationConfig implements Cloneable {

    /**
     * These are the only keys that setProperties recognises. Matching is exact and case-sensitive.
     */
    public static final String START_INDEX = "startIndex";
    public static final String ROWS_PER_API = "rowsPerAPI";
    public static final String PAGE_NUMBER = "pageNumber";

    private long startIndex = 0;
    private long rowsPerAPI = 50;
    /**
     * A new instance starts with 50 total rows, but reset sets the total to 0. In both cases
     * needLoop returns false after the first page until setTotalRowsInAPI supplies the real count,
     * because 50 < 50 and 50 < 0 are both false.
     */
    private long totalRowsInAPI = 50;
    private long pageNumber = 1;
    /**
     * The three string fields are stored as given. Nothing in this class parses them or links them
     * to the numeric counters.
     */
    private String startIndexVal;
    private String rowsPerAPIVal;
    private String currentPageNumberVal;

    public void setStartIndex(long startIndex) {
        this.startIndex = startIndex;
    }

    public String getStartIndex() {
        return String.valueOf(startIndex);
    }

    public void setCurrentPageNumberVal(String currentPageNumberVal) {
        this.currentPageNumberVal = currentPageNumberVal;
    }

    public String getCurrentPageNumberVal() {
        return currentPageNumberVal;
    }

    public String getPageNumber() {
        return String.valueOf(pageNumber);
    }

    public void setRowsPerAPI(long rowsPerAPI) {
        this.rowsPerAPI = rowsPerAPI;
    }

    public String getRowsPerAPI() {
        return String.valueOf(rowsPerAPI);
    }

    public void setTotalRowsInAPI(long totalRowsInAPI) {
        this.totalRowsInAPI = totalRowsInAPI;
    }

    public long getTotalRowsInAPI() {
        return totalRowsInAPI;
    }

    public void setStartIndexVal(String startIndexVal) {
        this.startIndexVal = startIndexVal;
    }

    public String getStartIndexVal() {
        return startIndexVal;
    }

    public void setRowsPerAPIVal(String rowsPerAPIVal) {
        this.rowsPerAPIVal = rowsPerAPIVal;
    }

    public String getRowsPerAPIVal() {
        return rowsPerAPIVal;
    }

    /**
     * Keys other than the three constants are ignored without any error.
     */
    public void setProperties(String key, String value) {
        if (START_INDEX.equals(key)) {
            setStartIndexVal(value);
        } else if (ROWS_PER_API.equals(key)) {
            setRowsPerAPIVal(value);
        } else if (PAGE_NUMBER.equals(key)) {
            setCurrentPageNumberVal(value);
        }
    }

    /**
     * Each call changes state, so call it exactly once per finished page. With 50 rows per page
     * and 120 total rows, the start index goes 0→50 (true), 50→100 (true), then 100→150 (false),
     * and the page number goes 1→2→3→4. That covers three fetches at offsets 0, 50 and 100. The
     * final false call leaves the counters past the end, so call reset before reusing the
     * instance.
     */
    public boolean needLoop() {
        startIndex += rowsPerAPI;
        pageNumber++;
        return (startIndex < totalRowsInAPI);
    }

    /**
     * reset leaves the three string values untouched and sets the total to 0 rather than the
     * constructor default of 50.
     */
    public void reset() {
        startIndex = 0;
        rowsPerAPI = 50;
        totalRowsInAPI = 0;
        pageNumber = 1;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("ApiPaginationConfig{");
        strBuilder.append("startIndex='").append(startIndex);
        strBuilder.append("\', rowsPerAPI='").append(rowsPerAPI);
        strBuilder.append("\', totalRowsInAPI='").append(totalRowsInAPI);
        strBuilder.append("\', pageNumber='").append(pageNumber);
        strBuilder.append("\', startIndexVal='").append(startIndexVal);
        strBuilder.append("\', rowsPerAPIVal='").append(rowsPerAPIVal);
        strBuilder.append("\', currentPageNumberVal='").append(currentPageNumberVal).append("'}");
        return strBuilder.toString();
    }

    @Override
    public ApiPaginationConfig clone() {
        // Every field is a primitive or an immutable string, so copying the fields directly fully
        // separates the clone from the source.
        ApiPaginationConfig cloned = new ApiPaginationConfig();
        
        cloned.startIndex = startIndex;
        cloned.rowsPerAPI = rowsPerAPI;
        cloned.totalRowsInAPI = totalRowsInAPI;
        cloned.pageNumber = pageNumber;
        cloned.startIndexVal = startIndexVal;
        cloned.rowsPerAPIVal = rowsPerAPIVal;
        cloned.currentPageNumberVal = currentPageNumberVal;

        return cloned;
    }
}
