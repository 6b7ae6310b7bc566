/*
 * Covers DefaultRestApiDataCollector.discover and asyncDiscover against the test device. The tests
 * cover parsed rows and the ending of the temporary session, on-demand selection of apis by
 * request key, and async results handed to a notifier. They also cover the response cache,
 * pagination, inner apis run once per outer row, and a request assembled from template and props.
 * Each test writes its own template and registers device routes, runs discovery, then checks both
 * the returned status and xmlResponse and the requests the device recorded.
 */
package com.me.itom.ndm.eum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.eum.fw.EUMNotifier;
import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DiscoveryTest extends RestApiTestSupport {

    /**
     * Two elements under data; templates that traverse data.[] turn each one into a dc row.
     */
    private static final String NODES = "{\"data\":[{\"id\":\"n1\",\"name\":\"one\"},{\"id\":\"n2\",\"name\":\"two\"}]}";

    private final DefaultRestApiDataCollector collector = new DefaultRestApiDataCollector();

    @Test
    void discoveryReturnsTheRowsAndEndsItsTemporarySession() throws Exception {
        writeTemplate("DiscoverNodes", sessionTemplate("DiscoverNodes", "",
                "<discovery><apis>" + api("/nodes", "", "data.[]", "id", "name") + "</apis></discovery>"));
        serveLogin("secret");
        device.on("/nodes", NODES);

        HashMap result = collector.discover(config("DiscoverNodes", "7", "secret"));
        assertEquals("2001", result.get("status"));
        String xml = (String) result.get("xmlResponse");
        assertTrue(xml.contains("<dc id=\"n1\" name=\"one\"/>") && xml.contains("<dc id=\"n2\" name=\"two\"/>"), xml);
        // Both the /nodes call and the logout carry token-1, so discovery used the session it
        // opened and then ended it.
        assertEquals("token-1", device.requests("/nodes").get(0).headers().getFirst("X-Auth-Token"));
        assertEquals("token-1", device.requests("/logout").get(0).headers().getFirst("X-Auth-Token"));

        // A wrong password gives 4002 and stops before /nodes, whose count stays at one.
        result = collector.discover(config("DiscoverNodes", "7", "wrong"));
        assertEquals("4002", result.get("status"));
        assertEquals(1, device.requests("/nodes").size());
    }

    @Test
    void onDemandDiscoveryCallsOnlyTheNamedApi() throws Exception {
        writeTemplate("DiscoverOnDemand", apiKeyTemplate("DiscoverOnDemand", "<discovery><apis>"
                + api("/nodes", "on-demand-request-key=\"nodes\"", "data.[]", "id")
                + api("/vms", "on-demand-request-key=\"vms\"", "data.[]", "vm") + "</apis></discovery>"));
        device.on("/nodes", NODES);
        device.on("/vms", "{\"data\":[{\"vm\":\"vm1\"}]}");
        Hashtable config = config("DiscoverOnDemand", "7", "");
        // Only apis whose on-demand-request-key appears in this list run: vms is called and nodes
        // is not.
        config.put("onDemandApiRequestKeys", List.of("vms"));

        HashMap result = collector.discover(config);
        assertEquals("2001", result.get("status"));
        assertTrue(((String) result.get("xmlResponse")).contains("<dc vm=\"vm1\"/>"));
        assertEquals(1, device.requests("/vms").size());
        assertEquals(0, device.requests("/nodes").size());

        // A key that no api declares leaves nothing to run, and the status is 2002.
        config.put("onDemandApiRequestKeys", List.of("disks"));
        assertEquals("2002", collector.discover(config).get("status"));
    }

    @Test
    void asyncDiscoveryHandsItsResultToTheNotifier() throws Exception {
        writeTemplate("DiscoverAsync", apiKeyTemplate("DiscoverAsync", "<discovery><apis>" + api("/nodes", "", "data.[]", "id") + "</apis></discovery>"));
        device.on("/nodes", NODES);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        CompletableFuture<Object[]> notified = new CompletableFuture<>();
        Hashtable config = config("DiscoverAsync", "7", "");
        config.put("executorService", executorService);
        // The notifier completes the future with the output map and the rediscovery flag, and the
        // test waits up to ten seconds for it.
        config.put("notifier", (EUMNotifier) (output, asyncConfig, isRediscovery) -> notified.complete(new Object[]{output, isRediscovery}));

        // The extra true argument arrives at the notifier as isRediscovery; the immediate reply is
        // 2003, while the notifier later receives 2001.
        assertEquals("2003", collector.asyncDiscover(config, true).get("status"));
        Object[] notification = notified.get(10, TimeUnit.SECONDS);
        executorService.shutdown();
        assertEquals("2001", ((HashMap) notification[0]).get("status"));
        assertTrue(((String) ((HashMap) notification[0]).get("xmlResponse")).contains("id=\"n2\""));
        assertEquals(Boolean.TRUE, notification[1]);

        CompletableFuture<HashMap> failed = new CompletableFuture<>();
        config = config("DiscoverAsyncMissing", "7", "");
        // A new executor is needed because the first one was already shut down; no template exists
        // for DiscoverAsyncMissing, so the failure status 2002 also arrives only through the
        // notifier.
        config.put("executorService", executorService = Executors.newSingleThreadExecutor());
        config.put("notifier", (EUMNotifier) (output, asyncConfig, isRediscovery) -> failed.complete(output));
        assertEquals("2003", collector.asyncDiscover(config).get("status"));
        assertEquals("2002", failed.get(10, TimeUnit.SECONDS).get("status"));
        executorService.shutdown();
    }

    @Test
    void responseCacheServesTheSecondDiscoveryOfTheSameRequest() throws Exception {
        // The api is cached with expiry-time 2 and gets a query param filled from $site; replace
        // inserts the query-params element before the response element in the string that api
        // returned.
        writeTemplate("DiscoverCached", apiKeyTemplate("DiscoverCached", "<discovery><apis>"
                + api("/nodes", "cache=\"true\" expiry-time=\"2\"", "data.[]", "id")
                        .replace("<response ", "<query-params><prop key=\"site\" value=\"$site\"/></query-params><response ")
                + "</apis></discovery>"));
        // The device echoes the query string into the id, so a reply served from the cache can be
        // told apart from a fresh one.
        device.on("/nodes", request -> new TestDevice.Reply(200, "{\"data\":[{\"id\":\"" + request.query() + "\"}]}"));
        Hashtable config = config("DiscoverCached", "7", "");
        config.put("additionalProps", site("a"));

        Object first = collector.discover(config).get("xmlResponse");
        // The same config a second time returns identical xml while /nodes is still hit only once,
        // so the second discovery came from the cache.
        assertEquals(first, collector.discover(config).get("xmlResponse"));
        assertEquals(1, device.requests("/nodes").size());

        // A different site changes the query, so the cache misses and the device sees a second
        // request, and the id reads site=b.
        config.put("additionalProps", site("b"));
        assertTrue(((String) collector.discover(config).get("xmlResponse")).contains("id=\"site=b\""));
        assertEquals(2, device.requests("/nodes").size());
    }

    /**
     * Puts one row holding site into ROW_0 of a table named sites inside additionalProps, which is
     * where $site in the template is resolved from.
     */
    private static Properties site(String site) {
        Properties row = new Properties();
        row.setProperty("site", site);
        Properties table = new Properties();
        table.put("ROW_0", row);
        Properties additionalProps = new Properties();
        additionalProps.put("sites", table);
        return additionalProps;
    }

    @Test
    void paginationFetchesEveryPage() throws Exception {
        // startIndex fills the start query param, and the total traverse writes totalRowsInAPI,
        // which decides how many pages are fetched.
        writeTemplate("DiscoverPaged", apiKeyTemplate("DiscoverPaged", "<discovery><apis><api url=\"/items\" method=\"GET\">"
                + "<pagination><pagination-data name=\"startIndex\" param-name=\"start\"/></pagination>"
                + "<query-params><prop key=\"start\" value=\"$startIndex\"/></query-params><response type=\"JSON\">"
                + "<traverse order=\"items.[]\" type=\"RESPONSE\"><data response-key=\"id\" xml-key=\"id\"/></traverse>"
                + "<traverse order=\"total\" type=\"RESPONSE\"><data xml-key=\"totalRowsInAPI\"/></traverse></response></api></apis></discovery>"));
        device.on("/items", request -> {
            // Expects a query of exactly the form start=N and answers with ids iN and iN+1 and a
            // total of 120.
            int start = Integer.parseInt(request.query().substring("start=".length()));
            return new TestDevice.Reply(200, "{\"total\":120,\"items\":[{\"id\":\"i" + start + "\"},{\"id\":\"i" + (start + 1) + "\"}]}");
        });

        HashMap result = collector.discover(config("DiscoverPaged", "7", ""));
        // With total 120 and starts advancing by 50, the starts are 0, 50 and 100; the next one,
        // 150, would pass 120, so paging stops.
        assertEquals(List.of("start=0", "start=50", "start=100"), device.requests("/items").stream().map(TestDevice.Request::query).toList());
        String xml = (String) result.get("xmlResponse");
        // Both ids of every page must appear in the one xml, so pages are added together and do
        // not replace each other.
        for (String id : new String[]{"i0", "i1", "i50", "i51", "i100", "i101"}) {
            assertTrue(xml.contains("id=\"" + id + "\""), xml);
        }
    }

    @Test
    void innerApisRunForEachOuterRowAndKeepItsValues() throws Exception {
        // The inner api sits inside the outer api element, and its {cid} comes from each outer
        // row.
        writeTemplate("DiscoverInner", apiKeyTemplate("DiscoverInner", "<discovery><apis><api url=\"/clusters\" method=\"GET\">"
                + "<response type=\"JSON\"><traverse order=\"data.[]\" type=\"RESPONSE\"><data response-key=\"cid\" xml-key=\"cid\"/></traverse></response>"
                + "<apis>" + api("/clusters/{cid}/hosts", "", "data.[]", "host") + "</apis></api></apis></discovery>"));
        device.on("/clusters", "{\"data\":[{\"cid\":\"c1\"},{\"cid\":\"c2\"}]}");
        device.on("/clusters/c1/hosts", "{\"data\":[{\"host\":\"h1\"},{\"host\":\"h2\"}]}");
        device.on("/clusters/c2/hosts", "{\"data\":[{\"host\":\"h3\"}]}");

        String xml = (String) collector.discover(config("DiscoverInner", "7", "")).get("xmlResponse");
        // Every inner row keeps its outer cid: c1 yields two rows and c2 one, three rows in all.
        assertTrue(xml.contains("<dc cid=\"c1\" host=\"h1\"/>") && xml.contains("<dc cid=\"c1\" host=\"h2\"/>")
                && xml.contains("<dc cid=\"c2\" host=\"h3\"/>"), xml);
    }

    @Test
    void requestIsBuiltFromTheTemplateAndTheProps() throws Exception {
        writeTemplate("BuildRequest", "<dc-description type=\"BuildRequest\"><authentication type=\"api-based\"/>"
                + "<global-header><prop name=\"X-Global\" value=\"g\"/></global-header><global-params><prop name=\"fixed\" value=\"1\"/></global-params>"
                + "<discovery><apis><api url=\"items/{region}/list\" method=\"POST\"><headers><prop key=\"X-Api-Key\" value=\"$\"/>"
                + "<prop key=\"X-Trace\" value=\"id=#X-Trace#;\"/><prop key=\"AUTHHEADER-BearerTokenAuthorization\" value=\"$\"/>"
                + "<prop key=\"Content-Type\" value=\"application/json\"/></headers>"
                + "<query-params><prop key=\"user\" value=\"$user\"/></query-params>"
                + "<body><jsonmap><prop key=\"name\" value=\"$user\"/><prop key=\"token\" value=\"%dashed:-\"/>"
                + "<prop key=\"list\" value=\"#JSONARRAY\"><jsonarray><prop position=\"0\" value=\"a\"/>"
                + "<prop position=\"1\" value=\"#JSONMAP\"><jsonmap><prop key=\"k\" value=\"$region\"/></jsonmap></prop></jsonarray></prop>"
                + "</jsonmap></body><response type=\"JSON\"><traverse order=\"data.[]\" type=\"RESPONSE\"><data response-key=\"id\" xml-key=\"id\"/>"
                + "</traverse></response></api></apis></discovery></dc-description>");
        // The relative url items/{region}/list is expected to arrive as /items/eu/list, with
        // region filled from the props.
        device.on("/items/eu/list", "{\"data\":[{\"id\":\"x\"}]}");
        // These values sit in ROW_0 of a table named extra in additionalProps, and the request
        // builder resolves the template's placeholders from them.
        Properties values = new Properties();
        values.setProperty("region", "eu");
        values.setProperty("X-Trace", "42");
        values.setProperty("bearer_token", "tok");
        values.setProperty("dashed", "ab-cd");
        values.setProperty("user", "admin");
        Properties table = new Properties();
        table.put("ROW_0", values);
        Properties additionalProps = new Properties();
        additionalProps.put("extra", table);
        Hashtable config = config("BuildRequest", "7", "");
        config.put("additionalProps", additionalProps);

        assertEquals("2001", collector.discover(config).get("status"));
        TestDevice.Request request = device.requests("/items/eu/list").get(0);
        assertEquals("POST", request.method());
        assertEquals("key-1", request.headers().getFirst("X-Api-Key"));
        // #X-Trace# is replaced by the X-Trace prop inside the surrounding text, so id=#X-Trace#;
        // becomes id=42;.
        assertEquals("id=42;", request.headers().getFirst("X-Trace"));
        // The AUTHHEADER-BearerTokenAuthorization prop is sent as an Authorization header built
        // from bearer_token, so tok becomes Bearer tok.
        assertEquals("Bearer tok", request.headers().getFirst("Authorization"));
        assertEquals("g", request.headers().getFirst("X-Global"));
        // Query order is not fixed, so the params are compared as a set: user from the template
        // and fixed=1 from global-params.
        assertEquals(Set.of("user=admin", "fixed=1"), Set.of(request.query().split("&")));
        // %dashed:- turns ab-cd into abcd with the dash removed; similar compares the JSON by
        // structure, ignoring key order.
        assertTrue(new JSONObject("{\"name\":\"admin\",\"token\":\"abcd\",\"list\":[\"a\",{\"k\":\"eu\"}]}").similar(new JSONObject(request.body())),
                request.body());
    }
}
