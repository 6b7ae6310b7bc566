/*
 * Checks the RESTAPI credential validator against the test device. A session template must log in
 * with a JSON body, then log out sending the X-Auth-Token token-1 and the Cookie SID=s1, and a
 * wrong password must change the status pair without another logout. An api-key template must
 * return the parsed login row under RESPONSE_PROPS. A config naming an unknown template or lacking
 * hostName must be refused with its own status code before any login request reaches the device.
 */
package com.me.itom.ndm.eum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.itom.ndm.eum.fw.CredentialValidator;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMFactory;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CredentialValidatorTest extends RestApiTestSupport {

    /**
     * Obtained through EUMFactory for the RESTAPI protocol, the same way the host example gets its
     * validator.
     */
    private final CredentialValidator validator = new EUMFactory(EUMConstants.PROTOCOL.RESTAPI).getCredentialsValidator();

    @Test
    void sessionCredentialLogsInThenOutWithTheLoginsTokenAndCookie() throws Exception {
        writeTemplate("ValidateSession", sessionTemplate("ValidateSession", "", "<discovery><apis/></discovery>"));
        serveLogin("secret");

        Properties result = validator.validateCredential(config("ValidateSession", "7", "secret"));
        assertEquals("1001", result.get("STATUS"));
        assertEquals("4001", result.get("STATUS_CODE"));
        // The login body is compared as an exact string, so the key order, password before
        // username, is part of the assertion.
        assertEquals("{\"password\":\"secret\",\"username\":\"admin\"}", device.requests("/login").get(0).body());
        TestDevice.Request logout = device.requests("/logout").get(0);
        assertEquals("token-1", logout.headers().getFirst("X-Auth-Token"));
        assertEquals("SID=s1", logout.headers().getFirst("Cookie"));

        // With a wrong password the pair becomes 1002 and 4002, and the count of /logout requests
        // stays at one, so no session was ended this time.
        result = validator.validateCredential(config("ValidateSession", "7", "wrong"));
        assertEquals("1002", result.get("STATUS"));
        assertEquals("4002", result.get("STATUS_CODE"));
        assertEquals(1, device.requests("/logout").size());
    }

    @Test
    void apiKeyCredentialReturnsTheLoginRow() throws Exception {
        writeTemplate("ValidateApiKey", "<dc-description type=\"ValidateApiKey\"><authentication type=\"api-based\"><login><apis>"
                + "<api url=\"/me\" method=\"GET\"><query-params><prop key=\"key\" value=\"$apiValue\"/></query-params>"
                + "<response type=\"JSON\"><traverse order=\"data\" type=\"RESPONSE\"><data response-key=\"user\" xml-key=\"user\"/></traverse>"
                + "</response><response-errors><error value=\"Invalid API key\"/></response-errors></api></apis></login></authentication>"
                + "<discovery><apis/></discovery></dc-description>");
        // Answers 200 only for the exact query key=good; any other query gets 403 with the error
        // text the template lists under response-errors.
        device.on("/me", request -> "key=good".equals(request.query()) ? new TestDevice.Reply(200, "{\"data\":{\"user\":\"svc\"}}")
                : new TestDevice.Reply(403, "{\"error\":\"Invalid API key\"}"));
        Hashtable config = config("ValidateApiKey", "8", "");
        Properties credentialDetails = (Properties) config.get("credentialDetails");
        // The Properties object fetched here is the one held inside config, so setting apiValue to
        // bad later reaches the same config without rebuilding it.
        credentialDetails.setProperty("apiValue", "good");

        Properties result = validator.validateCredential(config);
        assertEquals("1001", result.get("STATUS"));
        assertEquals("4001", result.get("STATUS_CODE"));
        // RESPONSE_PROPS holds the traversed rows keyed ROW_0, ROW_1 and so on; user comes from
        // data.user through the template's traverse.
        assertEquals("svc", ((Properties) ((Properties) result.get("RESPONSE_PROPS")).get("ROW_0")).get("user"));

        credentialDetails.setProperty("apiValue", "bad");
        assertEquals("4002", validator.validateCredential(config).get("STATUS_CODE"));
    }

    @Test
    void unknownTemplateOrMissingHostNameIsRefusedBeforeAnyCall() throws Exception {
        Hashtable config = config("NoSuchTemplate", "9", "secret");
        // No template named NoSuchTemplate is written, so validation ends with 5002.
        assertEquals("5002", validator.validateCredential(config).get("STATUS_CODE"));

        writeTemplate("ValidateNoHost", sessionTemplate("ValidateNoHost", "", "<discovery><apis/></discovery>"));
        config = config("ValidateNoHost", "9", "secret");
        // Without hostName the result is 5001, and the zero /login count shows that neither
        // refusal reached the device.
        config.remove("hostName");
        assertEquals("5001", validator.validateCredential(config).get("STATUS_CODE"));
        assertEquals(0, device.requests("/login").size());
    }
}
