package com.me.itom.ndm.eum;

import com.me.itom.ndm.eum.fw.EUMConstants;

import host.HostUtilityService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Plays the host for the tests: writes templates into the template directory, records devices with
 * the host stand-in and builds the config Hashtable the library is called with.
 */
public abstract class RestApiTestSupport {

    private static final AtomicLong NEXT_DEVICE_ID = new AtomicLong(1000);
    private static final Map<String, Long> DEVICE_IDS = new ConcurrentHashMap<>();

    /**
     * No discovery apis and one monitor, Cpu, that reads data.cpu from GET /stats.
     */
    protected static final String CPU_MONITOR = "<discovery><apis/></discovery><monitors><monitor name=\"Cpu\"><apis>"
            + api("/stats", "", "data", "cpu") + "</apis></monitor></monitors>";

    protected TestDevice device;

    @BeforeEach
    void startDevice() throws IOException {
        device = new TestDevice();
    }

    @AfterEach
    void stopDevice() {
        device.stop();
    }

    protected static void writeTemplate(String deviceType, String xml) throws IOException {
        Path templateDir = Paths.get(EUMConstants.REST_API_DC_TEMPLATE_PATH);
        Files.createDirectories(templateDir);
        Files.writeString(templateDir.resolve(deviceType + ".xml"), xml);
    }

    /**
     * A session-based template: login posts the credentials and keeps the token as X-Auth-Token,
     * which logout, keep-alive and (as a global header) every other api send back.
     */
    protected static String sessionTemplate(String deviceType, String sessionConfig, String discoveryAndMonitors) {
        return "<dc-description type=\"" + deviceType + "\"><authentication type=\"session-based\">" + sessionConfig
                + "<login><apis><api url=\"/login\" method=\"POST\"><body><jsonmap><prop key=\"username\" value=\"$username\"/>"
                + "<prop key=\"password\" value=\"$password\"/></jsonmap></body>"
                + "<response type=\"JSON\"><traverse order=\"data\" type=\"RESPONSE\"><data response-key=\"token\" xml-key=\"X-Auth-Token\"/>"
                + "</traverse></response><response-errors><error value=\"Invalid credentials\"/></response-errors></api></apis></login>"
                + "<logout><apis><api url=\"/logout\" method=\"POST\"><headers><prop key=\"X-Auth-Token\" value=\"$\"/></headers></api></apis></logout>"
                + "<keep-alive><apis><api url=\"/keepalive\" method=\"GET\"><headers><prop key=\"X-Auth-Token\" value=\"$\"/></headers>"
                + "</api></apis></keep-alive></authentication>"
                + "<global-header><prop name=\"X-Auth-Token\" value=\"$\"/></global-header>" + discoveryAndMonitors + "</dc-description>";
    }

    /**
     * An api-based template: no login, every api sends the credential's key as X-Api-Key.
     */
    protected static String apiKeyTemplate(String deviceType, String discoveryAndMonitors) {
        return "<dc-description type=\"" + deviceType + "\"><authentication type=\"api-based\"/>"
                + "<global-header><prop name=\"X-Api-Key\" value=\"$\"/></global-header>" + discoveryAndMonitors + "</dc-description>";
    }

    /**
     * A GET api whose response rows are read along order, each field kept under its own name.
     */
    protected static String api(String url, String attributes, String order, String... fields) {
        StringBuilder api = new StringBuilder("<api url=\"" + url + "\" method=\"GET\" " + attributes + "><response type=\"JSON\">"
                + "<traverse order=\"" + order + "\" type=\"RESPONSE\">");
        for (String field : fields) {
            api.append("<data response-key=\"").append(field).append("\" xml-key=\"").append(field).append("\"/>");
        }
        return api + "</traverse></response><response-errors><error value=\"expired token\"/></response-errors></api>";
    }

    /**
     * Login answers token-1, token-2, ... (with a session cookie) to the right password and
     * "Invalid credentials" otherwise; logout and keep-alive answer an empty object.
     */
    protected void serveLogin(String password) {
        AtomicInteger logins = new AtomicInteger();
        device.on("/login", request -> {
            if (!password.equals(new JSONObject(request.body()).optString("password"))) {
                return new TestDevice.Reply(401, "{\"error\":\"Invalid credentials\"}");
            }
            int login = logins.incrementAndGet();
            return new TestDevice.Reply(200, "{\"data\":{\"token\":\"token-" + login + "\"}}", Map.of("Set-Cookie", "SID=s" + login));
        });
        device.on("/logout", "{}");
        device.on("/keepalive", "{}");
    }

    /**
     * The config the host builds for a device of this type (template deviceType.xml), recorded
     * with the host stand-in under the name deviceType-host, which keeps one id.
     */
    protected Hashtable config(String deviceType, String credentialId, String password) {
        Properties credentialDetails = new Properties();
        credentialDetails.setProperty("credentialId", credentialId);
        credentialDetails.setProperty("hostName", "127.0.0.1");
        credentialDetails.setProperty("port", String.valueOf(device.port()));
        credentialDetails.setProperty("protocol", "http");
        credentialDetails.setProperty("timeout", "5");
        credentialDetails.setProperty("username", "admin");
        credentialDetails.setProperty("password", password);
        credentialDetails.setProperty("apiKey", "X-Api-Key");
        credentialDetails.setProperty("apiValue", "key-1");

        Hashtable config = new Hashtable();
        config.put("deviceType", deviceType);
        config.put("dcXML", deviceType + ".xml");
        config.put("credentialDetails", credentialDetails);
        config.put("credentialName", "credential-" + credentialId);
        config.put("hostName", "127.0.0.1");
        config.put("parentObj", deviceType + "-host");
        config.put("preLoadDataProps", new Properties());
        long deviceUniqueId = DEVICE_IDS.computeIfAbsent(deviceType + "-host", deviceName -> NEXT_DEVICE_ID.incrementAndGet());
        HostUtilityService.addDevice(deviceType + "-host", deviceUniqueId, config);
        return config;
    }

    protected static Hashtable monitorConfig(Hashtable config, String monitorName) {
        Hashtable monitorConfig = (Hashtable) config.clone();
        monitorConfig.put("monitorName", monitorName);
        return monitorConfig;
    }
}
