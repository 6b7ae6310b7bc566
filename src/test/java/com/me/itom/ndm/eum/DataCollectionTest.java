/*
 * Exercises DefaultRestApiDataCollector's single and grouped collection against the test device.
 * The tests pin down four behaviours: session reuse under an idle session timeout, one retry with
 * a fresh session after a token is rejected, a single request for an identical api shared by two
 * monitors, and execution-count running a monitor's apis once per row of a preloaded table. vms
 * builds the two-row table that the per-row tests pass in as preLoadDataProps.
 */
package com.me.itom.ndm.eum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DataCollectionTest extends RestApiTestSupport {

    /**
     * Used by the pooling and retry templates; with it, two collections in a row make just one
     * login.
     */
    private static final String SESSION_CONFIG = "<session-config session-timeout=\"30\" session-timeout-type=\"idle\"/>";

    private final DefaultRestApiDataCollector collector = new DefaultRestApiDataCollector();

    @Test
    void collectionsOnAnIdleTimeoutTemplateShareOnePooledSession() throws Exception {
        writeTemplate("CollectPooled", sessionTemplate("CollectPooled", SESSION_CONFIG, CPU_MONITOR));
        serveLogin("secret");
        device.on("/stats", "{\"data\":{\"cpu\":\"12\"}}");
        Hashtable config = config("CollectPooled", "7", "secret");

        for (int i = 0; i < 2; i++) {
            HashMap result = collector.collectData(monitorConfig(config, "Cpu"));
            assertEquals("2001", result.get("status"));
            assertTrue(((String) result.get("xmlResponse")).contains("<dc cpu=\"12\"/>"));
        }
        // One login for two collections, and the second /stats request still carries token-1, so
        // the pooled session was reused.
        assertEquals(1, device.requests("/login").size());
        assertEquals("token-1", device.requests("/stats").get(1).headers().getFirst("X-Auth-Token"));

        // A monitor name the template does not define yields status 6001 instead of an exception.
        assertEquals("6001", collector.collectData(monitorConfig(config, "Memory")).get("status"));
    }

    @Test
    void aSessionErrorReplacesTheSessionAndRetriesOnce() throws Exception {
        writeTemplate("CollectRetry", sessionTemplate("CollectRetry", SESSION_CONFIG, CPU_MONITOR));
        serveLogin("secret");
        // Any request carrying token-1 is refused with 401, so the first attempt fails and the
        // retry has to use a token from a second login.
        device.on("/stats", request -> "token-1".equals(request.headers().getFirst("X-Auth-Token"))
                ? new TestDevice.Reply(401, "{\"error\":\"Invalid or expired token\"}") : new TestDevice.Reply(200, "{\"data\":{\"cpu\":\"7\"}}"));

        HashMap result = collector.collectData(monitorConfig(config("CollectRetry", "7", "secret"), "Cpu"));
        assertEquals("2001", result.get("status"));
        assertTrue(((String) result.get("xmlResponse")).contains("<dc cpu=\"7\"/>"));
        // Two logins and a logout carrying token-1 show that the rejected session was ended before
        // it was replaced.
        assertEquals(2, device.requests("/login").size());
        assertEquals("token-1", device.requests("/logout").get(0).headers().getFirst("X-Auth-Token"));

        writeTemplate("CollectRetryPerVm", sessionTemplate("CollectRetryPerVm", SESSION_CONFIG, "<discovery><apis/></discovery><monitors>"
                + "<monitor name=\"VmState\" execution-count=\"#vms.vmid\"><apis>" + api("/vms/{vmid}", "", "data", "state") + "</apis></monitor></monitors>"));
        device.on("/vms/1", "{\"data\":{\"state\":\"on\"}}");
        // Only vm 2 requests carrying token-3 are refused, so the retry happens partway through
        // the rows.
        device.on("/vms/2", request -> "token-3".equals(request.headers().getFirst("X-Auth-Token"))
                ? new TestDevice.Reply(401, "{\"error\":\"Invalid or expired token\"}") : new TestDevice.Reply(200, "{\"data\":{\"state\":\"off\"}}"));
        Hashtable config = monitorConfig(config("CollectRetryPerVm", "7", "secret"), "VmState");
        config.put("preLoadDataProps", vms());

        String xml = (String) collector.collectData(config).get("xmlResponse");
        // Splitting on state=" and reading up to the next quote lists the state values in document
        // order; expecting on then off shows that the retry neither drops nor reorders rows.
        assertEquals(List.of("on", "off"), List.of(xml.split("state=\"")).stream().skip(1).map(part -> part.substring(0, part.indexOf('"'))).toList(), xml);
    }

    @Test
    void groupedCollectionSendsAnIdenticalRequestOnce() throws Exception {
        writeTemplate("CollectGrouped", apiKeyTemplate("CollectGrouped", "<discovery><apis/></discovery><monitors>"
                + "<monitor name=\"CpuA\"><apis>" + api("/stats", "", "data", "cpu") + "</apis></monitor>"
                + "<monitor name=\"CpuB\"><apis>" + api("/stats", "", "data", "cpu") + "</apis></monitor></monitors>"));
        device.on("/stats", "{\"data\":{\"cpu\":\"3\"}}");
        Hashtable config = config("CollectGrouped", "7", "");
        // Missing matches no monitor in the template; the overall status stays 2001, and 6001
        // appears only in Missing's own entry of monitorStatuses.
        config.put("monitorInfoList", List.of(monitorConfig(config, "CpuA"), monitorConfig(config, "CpuB"), monitorConfig(config, "Missing")));

        HashMap result = collector.collectGroupedData(config);
        assertEquals("2001", result.get("status"));
        assertEquals(Map.of("CpuA", "2001", "CpuB", "2001", "Missing", "6001"), result.get("monitorStatuses"));
        String xml = (String) result.get("xmlResponse");
        // Grouped rows are tagged with _monitorName, so the rows of each monitor can be told apart
        // within one xml.
        assertTrue(xml.contains("<dc _monitorName=\"CpuA\" cpu=\"3\"/>") && xml.contains("<dc _monitorName=\"CpuB\" cpu=\"3\"/>"), xml);
        // Both monitors define the same /stats request, yet the device receives it only once.
        assertEquals(1, device.requests("/stats").size());
    }

    @Test
    void executionCountRunsTheApisOncePerRowOfTheTable() throws Exception {
        writeTemplate("CollectPerVm", apiKeyTemplate("CollectPerVm", "<discovery><apis/></discovery><monitors>"
                + "<monitor name=\"VmState\" execution-count=\"#vms.vmid\"><apis>" + api("/vms/{vmid}", "", "data", "state")
                + "</apis></monitor></monitors>"));
        device.on("/vms/1", "{\"data\":{\"state\":\"on\"}}");
        device.on("/vms/2", "{\"data\":{\"state\":\"off\"}}");
        Hashtable config = monitorConfig(config("CollectPerVm", "7", ""), "VmState");
        // Replaces the empty preLoadDataProps with the vms table that execution-count #vms.vmid
        // refers to; each row's vmid fills {vmid} in the url.
        config.put("preLoadDataProps", vms());

        String xml = (String) collector.collectData(config).get("xmlResponse");
        assertTrue(xml.contains("<dc state=\"on\"/>") && xml.contains("<dc state=\"off\"/>"), xml);
        // Each row causes exactly one request, to its own vm path.
        assertEquals(1, device.requests("/vms/1").size());
        assertEquals(1, device.requests("/vms/2").size());
    }

    /**
     * A preloaded table vms with two rows, vmid 1 and 2.
     */
    private static Properties vms() {
        // Rows are keyed ROW_0 and ROW_1, the same nested Properties layout the response parser
        // produces.
        Properties vms = new Properties();
        for (int i = 0; i < 2; i++) {
            Properties row = new Properties();
            row.setProperty("vmid", String.valueOf(i + 1));
            vms.put("ROW_" + i, row);
        }
        // The table is wrapped under the name vms, the name the templates' execution-count
        // expression uses.
        Properties preLoadDataProps = new Properties();
        preLoadDataProps.put("vms", vms);
        return preLoadDataProps;
    }
}
