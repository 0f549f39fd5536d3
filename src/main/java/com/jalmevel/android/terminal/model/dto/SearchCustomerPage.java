/*
 * Immutable page of customer search results: the page number, row count, total pages and total
 * count, together with that page's customers as an ArrayList of CustomerDetails. Values are set in
 * the constructor and only read afterwards; getCustomers returns the stored list itself.
 */
package com.jalmevel.android.terminal.model.dto;

import com.jalmevel.android.common.model.dto.CustomerDetails;

import java.util.ArrayList;

public class SearchCustomerPage {
    private int page;
    private int numRows;
    private int totalPages;
    private int totalCount;
    private ArrayList<CustomerDetails> customers;

    public SearchCustomerPage(int page, int numRows, int totalPages, int totalCount, ArrayList<CustomerDetails> customers) {
        this.page = page;
        this.numRows = numRows;
        this.totalPages = totalPages;
        this.totalCount = totalCount;
        this.customers = customers;
    }

    public int getPage() {
        return page;
    }

    public int getNumRows() {
        return numRows;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public ArrayList<CustomerDetails> getCustomers() {
        return customers;
    }
}
