/*
 * Tree node that describes how to walk a response. The order and type strings are fixed at
 * construction, and the node holds a list of data mappings plus nested child nodes of the same
 * type, so configurations can nest to any depth.
 */
package com.me.itom.ndm.eum.protocol.restapi.config;

import java.util.ArrayList;
import java.util.List;

public class ApiTraverseConfig {

    private String traverseOrder;
    private String type;
    private List<ApiDataConfig> dataList = new ArrayList<>();
    /**
     * Each child is a full subtree. toString descends into it through the list's own toString.
     */
    private List<ApiTraverseConfig> traverseList = new ArrayList<>();

    public ApiTraverseConfig(String traverseOrder, String type) {
        this.traverseOrder = traverseOrder;
        this.type = type;
    }

    public String getTraverseOrder() {
        return traverseOrder;
    }

    public String getType() {
        return type;
    }

    /**
     * Both getters return the live lists, so adding to them changes this node directly, just as
     * the add methods do.
     */
    public List<ApiDataConfig> getDataList() {
        return dataList;
    }

    public List<ApiTraverseConfig> getTraverseList() {
        return traverseList;
    }

    public void addResponseData(ApiDataConfig data) {
        this.dataList.add(data);
    }

    public void addTraverseData(ApiTraverseConfig traverse) {
        this.traverseList.add(traverse);
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("ApiTraverseConfig{");
        strBuilder.append("traverseOrder='").append(traverseOrder);
        strBuilder.append("\', type='").append(type);
        strBuilder.append("\', dataList='").append(dataList);
        // The nested output recurses through every child, so the tree must not contain a cycle. A
        // node added into its own subtree would recurse without end.
        strBuilder.append("\', traverseList='").append(traverseList).append("'}");
        return strBuilder.toString();
    }
}
