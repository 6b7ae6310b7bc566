/*
 * Plain mutable holder for one data mapping: the xmlKey is fixed by the constructor, while the
 * response key, value, data-processor name and allowNull flag (false by default) are set
 * afterwards. Only getValue adds logic, by stripping a leading dollar sign.
 */
package com.me.itom.ndm.eum.protocol.restapi.config;

public class ApiDataConfig {

    private String responseKey;
    private String xmlKey;
    private String value;
    private String dataProcessor;
    private boolean allowNull = false;

    public ApiDataConfig(String xmlKey) {
        this.xmlKey = xmlKey;
    }

    public String getResponseKey() {
        return responseKey;
    }

    public void setResponseKey(String responseKey) {
        this.responseKey = responseKey;
    }

    public String getXmlKey() {
        return xmlKey;
    }

    public String getValue() {
        // The value must be set before this is called, because startsWith on a null value throws
        // NullPointerException. Only one leading dollar is removed: "$host" gives "host", "$$x"
        // gives "$x", and "host" comes back unchanged.
        if (value.startsWith("$")) {
            return value.substring(1);
        }
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDataProcessor() {
        return dataProcessor;
    }

    public void setDataProcessor(String dataProcessor) {
        this.dataProcessor = dataProcessor;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("ApiDataConfig{");
        strBuilder.append("responseKey='").append(responseKey);
        strBuilder.append("\', xmlKey='").append(xmlKey);
        // This prints the raw stored value, including any leading dollar sign that getValue would
        // strip.
        strBuilder.append("\', value='").append(value);
        strBuilder.append("\', dataProcessor='").append(dataProcessor);
        strBuilder.append("\', allowNull='").append(allowNull).append("'}");
        return strBuilder.toString();
    }

}
