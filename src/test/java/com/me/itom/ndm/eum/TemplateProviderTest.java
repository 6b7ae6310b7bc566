/*
 * Tests RestApiTemplateProvider on templates written into the template directory. First a table of
 * broken templates, each built from the support builders plus one fault, must each be refused with
 * EUMException, as must a path leaving the directory and a missing file. Then a loaded template
 * must survive both changes to the returned object and a rewrite of its file.
 */
package com.me.itom.ndm.eum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDeviceConfig;
import com.me.itom.ndm.eum.protocol.restapi.xmlparser.RestApiTemplateProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateProviderTest extends RestApiTestSupport {

    /**
     * One discovery api that reads the id of each row under data.[] from /nodes. The bad templates
     * below pair it with their one fault.
     */
    private static final String DISCOVERY = "<discovery><apis>" + api("/nodes", "", "data.[]", "id") + "</apis></discovery>";

    private final RestApiTemplateProvider provider = RestApiTemplateProvider.getInstance();

    /**
     * Adds to DISCOVERY a Cpu monitor whose single api gets the given attributes, so that an
     * attribute can be tried on a monitor api.
     */
    private static String monitor(String apiAttributes) {
        return DISCOVERY + "<monitors><monitor name=\"Cpu\"><apis>" + api("/cpu", apiAttributes, "data", "cpu") + "</apis></monitor></monitors>";
    }

    @Test
    void badTemplatesAreRefused() throws Exception {
        // The key is both the file name and the expected device type, and it is also the assertion
        // message, so a failure names the template that loaded. Insertion order fixes the order of
        // the checks.
        Map<String, String> badTemplates = new LinkedHashMap<>();
        // A type attribute unlike the requested type, then session configs with a keep-alive
        // timeout of 25 (SessionPoolTest loads 20 against the same 30), four sessions (two load),
        // no session-timeout, and a timeout type of sliding.
        badTemplates.put("BadType", sessionTemplate("SomeOtherType", "", DISCOVERY));
        badTemplates.put("BadKeepAlive", sessionTemplate("BadKeepAlive",
                "<session-config session-timeout=\"30\" session-keep-alive=\"true\" session-keep-alive-timeout=\"25\"/>", DISCOVERY));
        badTemplates.put("BadMaxSessions", sessionTemplate("BadMaxSessions", "<session-config session-timeout=\"30\" max-session-count=\"4\"/>", DISCOVERY));
        badTemplates.put("BadNoTimeout", sessionTemplate("BadNoTimeout", "<session-config max-session-count=\"2\"/>", DISCOVERY));
        badTemplates.put("BadTimeoutType", sessionTemplate("BadTimeoutType",
                "<session-config session-timeout=\"30\" session-timeout-type=\"sliding\"/>", DISCOVERY));
        // An unknown authentication type, no authentication element, and no discovery element.
        badTemplates.put("BadAuthType", apiKeyTemplate("BadAuthType", DISCOVERY).replace("api-based", "oauth"));
        badTemplates.put("BadNoAuth", "<dc-description type=\"BadNoAuth\">" + DISCOVERY + "</dc-description>");
        badTemplates.put("BadNoDiscovery", apiKeyTemplate("BadNoDiscovery", ""));
        // cache and on-demand-request-key are refused on a monitor api. On a discovery api,
        // expiry-time is refused without cache and also when it is 11 with cache.
        badTemplates.put("BadMonitorCache", apiKeyTemplate("BadMonitorCache", monitor("cache=\"true\"")));
        badTemplates.put("BadMonitorOnDemand", apiKeyTemplate("BadMonitorOnDemand", monitor("on-demand-request-key=\"cpu\"")));
        badTemplates.put("BadExpiryNoCache", apiKeyTemplate("BadExpiryNoCache", DISCOVERY.replace("method=\"GET\"", "method=\"GET\" expiry-time=\"2\"")));
        badTemplates.put("BadExpiryRange", apiKeyTemplate("BadExpiryRange",
                DISCOVERY.replace("method=\"GET\"", "method=\"GET\" cache=\"true\" expiry-time=\"11\"")));
        // One on-demand key on two apis, then an on-demand key on an api nested inside another
        // api.
        badTemplates.put("BadOnDemandTwice", apiKeyTemplate("BadOnDemandTwice", "<discovery><apis>"
                + api("/a", "on-demand-request-key=\"k\"", "data", "id") + api("/b", "on-demand-request-key=\"k\"", "data", "id") + "</apis></discovery>"));
        badTemplates.put("BadInnerOnDemand", apiKeyTemplate("BadInnerOnDemand", "<discovery><apis><api url=\"/a\" method=\"GET\"><apis>"
                + api("/b", "on-demand-request-key=\"k\"", "data", "id") + "</apis></api></apis></discovery>"));
        for (Map.Entry<String, String> badTemplate : badTemplates.entrySet()) {
            writeTemplate(badTemplate.getKey(), badTemplate.getValue());
            assertThrows(EUMException.class, () -> provider.getDeviceConfigMap(badTemplate.getKey(), badTemplate.getKey() + ".xml"), badTemplate.getKey());
        }

        // resolveSibling writes Escaped.xml beside the template directory, not inside it, so
        // ../Escaped.xml names a file that exists yet must still be refused. Missing.xml is never
        // written.
        Files.writeString(Paths.get(EUMConstants.REST_API_DC_TEMPLATE_PATH).resolveSibling("Escaped.xml"), apiKeyTemplate("Escaped", DISCOVERY));
        assertThrows(EUMException.class, () -> provider.getDeviceConfigMap("Escaped", "../Escaped.xml"));
        assertThrows(EUMException.class, () -> provider.getDeviceConfigMap("Missing", "Missing.xml"));
    }

    @Test
    void aLoadedTemplateIsKeptPerDeviceTypeAndHandedOutAsACopy() throws Exception {
        writeTemplate("Kept", sessionTemplate("Kept", "<session-config session-timeout=\"45\"/>", DISCOVERY));
        ApiDeviceConfig loaded = provider.getDeviceConfigMap("Kept", "Kept.xml");
        // Clearing the returned login apis and overwriting the file with non-XML must not affect
        // the next load. It still shows one login api and the 45 timeout, so the provider keeps
        // the parsed template per type and hands out a copy.
        loaded.getLoginApis().clear();
        writeTemplate("Kept", "not a template");

        ApiDeviceConfig again = provider.getDeviceConfigMap("Kept", "Kept.xml");
        assertEquals(1, again.getLoginApis().size());
        assertEquals(45, again.getSessionConfig().getSessionTimeout());

        // The replace puts an apis block inside the login api's closing tag, to check that a login
        // api keeps its inner apis.
        writeTemplate("LoginInner", sessionTemplate("LoginInner", "", DISCOVERY)
                .replace("</response-errors></api></apis></login>", "</response-errors><apis>" + api("/me", "", "data", "id") + "</apis></api></apis></login>"));
        assertEquals(1, provider.getDeviceConfigMap("LoginInner", "LoginInner.xml").getLoginApis().get(0).getInnerApis().size());
    }
}
