package com.me.itom.ndm.eum.protocol.restapi.config;

/**
 * Holds the apis of one monitor configured in the template, keyed in the device config by the
 * monitor's name.
 */
public class ApiMonitorConfig extends AbstractApiDcConfig {

    private String monitorName;

    public ApiMonitorConfig(String monitorName) {
        this.monitorName = monitorName;
    }

    public String getMonitorName() {
        return monitorName;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("ApiMonitorConfig{");
        strBuilder.append("monitorName='").append(monitorName).append("\'");
        strBuilder.append(super.toString()).append("}");
        return strBuilder.toString();
    }

}
