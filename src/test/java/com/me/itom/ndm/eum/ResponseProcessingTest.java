/*
 * Tests the layers below HTTP. ApiJsonResponseParser turns a fixed JSON map into ROW_n Properties
 * through traverse configs, EUMDataProcessor applies named value processors and one response
 * processor, and EUMUtil.convertPropsListToXML builds the result xml. The static helpers build
 * ApiDataConfig and ApiTraverseConfig objects the way a template would, and parse runs a fresh
 * parser over VMS with optional additionalProps. Expected rows are compared as whole maps, so any
 * extra or missing key fails an assertion.
 */
package com.me.itom.ndm.eum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.ndm.eum.fw.DCProperties;
import com.me.itom.ndm.eum.fw.EUMDataProcessor;
import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtil;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDataConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiTraverseConfig;
import com.me.itom.ndm.eum.protocol.restapi.response.ApiJsonResponseParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ResponseProcessingTest {

    /**
     * Holds vm a with disks x and y, vm b with disk z, an object under total and an explicit JSON
     * null under missing, which toMap turns into a Java null.
     */
    private static final Map<String, Object> VMS = new JSONObject("{\"vms\":[{\"id\":\"a\",\"disks\":[{\"d\":\"x\"},{\"d\":\"y\"}]},"
            + "{\"id\":\"b\",\"disks\":[{\"d\":\"z\"}]}],\"total\":{\"count\":\"2\"},\"missing\":null}").toMap();

    /**
     * The xml key and the response key are the same; the value is empty, and a null processor
     * means none.
     */
    private static ApiDataConfig data(String key, String processor, boolean nullable) {
        ApiDataConfig data = new ApiDataConfig(key);
        data.setResponseKey(key);
        data.setValue("");
        data.setDataProcessor(processor);
        data.setAllowNull(nullable);
        return data;
    }

    private static ApiTraverseConfig traverse(String order, String type, ApiDataConfig... dataList) {
        ApiTraverseConfig traverse = new ApiTraverseConfig(order, type);
        for (ApiDataConfig data : dataList) {
            traverse.addResponseData(data);
        }
        return traverse;
    }

    /**
     * Builds a traverse with an empty order that holds one data item, whose value is fixed text or
     * a $ reference depending on the type.
     */
    private static ApiTraverseConfig values(String type, String xmlKey, String value) {
        ApiDataConfig data = new ApiDataConfig(xmlKey);
        data.setValue(value);
        return traverse("", type, data);
    }

    /**
     * Uses a new parser on each call, so traverse orders never carry over from one assertion to
     * the next.
     */
    private static Map parse(Properties additionalProps, ApiTraverseConfig... traverses) {
        ApiJsonResponseParser parser = new ApiJsonResponseParser();
        for (ApiTraverseConfig traverse : traverses) {
            parser.addTraverseOrder(traverse);
        }
        return (Map) parser.parseData(VMS, additionalProps);
    }

    /**
     * Expects key and value pairs, so the number of arguments must be even.
     */
    private static Properties row(String... keyValues) {
        Properties row = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    void arraysGiveARowPerElementMergeIntoOneRowOrPickOneElement() {
        ApiTraverseConfig vms = traverse("vms.[]", "RESPONSE", data("id", null, false));
        vms.addTraverseData(traverse("disks.[]", "RESPONSE", data("d", null, false)));
        // The nested disks traverse multiplies rows: a gives two and b one, each row carrying its
        // vm's id, so ROW_0 to ROW_2.
        assertEquals(Map.of("ROW_0", row("id", "a", "d", "x"), "ROW_1", row("id", "a", "d", "y"), "ROW_2", row("id", "b", "d", "z")), parse(null, vms));

        // [MERGE] folds every element into one row, and COMMA_SEPARATED joins the values; the
        // expected b,a puts the last vm first.
        assertEquals(Map.of("ROW_0", row("id", "b,a")), parse(null, traverse("vms.[MERGE]", "RESPONSE", data("id", "COMMA_SEPARATED", false))));
        // [1] picks the second vm, and [LAST].disks.[0] picks the first disk of the last vm, z.
        assertEquals(Map.of("ROW_0", row("id", "b")), parse(null, traverse("vms.[1]", "RESPONSE", data("id", null, false))));
        assertEquals(Map.of("ROW_0", row("d", "z")), parse(null, traverse("vms.[LAST].disks.[0]", "RESPONSE", data("d", null, false))));
    }

    @Test
    void staticThenPropertyValuesFillEveryRow() {
        Properties additionalProps = row("site", "lab");
        // STATIC and PROPERTY values are added to every RESPONSE row; the later PROPERTY site, lab
        // from additionalProps, overrides the STATIC none, and $rack, which the props lack,
        // becomes an empty string.
        Map rows = parse(additionalProps, traverse("vms.[]", "RESPONSE", data("id", null, false)), values("STATIC", "kind", "vm"),
                values("STATIC", "site", "none"), values("PROPERTY", "site", "$site"), values("PROPERTY", "rack", "$rack"));
        assertEquals(Map.of("ROW_0", row("id", "a", "kind", "vm", "site", "lab", "rack", ""),
                "ROW_1", row("id", "b", "kind", "vm", "site", "lab", "rack", "")), rows);

        // With no RESPONSE traverse, the static values still form one row of their own.
        assertEquals(Map.of("ROW_0", row("kind", "vm")), parse(additionalProps, values("STATIC", "kind", "vm")));
        // An array with no elements yields no rows, and the static values are then not added on
        // their own.
        assertEquals(Map.of(), parse(additionalProps, traverse("nothing.[]", "RESPONSE", data("id", null, false)), values("STATIC", "kind", "vm")));
    }

    @Test
    void aNullOnThePathDropsTheRowUnlessEveryValueIsNullableAndMultiKeysJoin() {
        ApiTraverseConfig count = traverse("total", "RESPONSE", data("count", null, false));
        // missing is null, so a non-nullable value below it drops the whole row, count included.
        assertEquals(Map.of(), parse(null, count, traverse("missing.value", "RESPONSE", data("value", null, false))));
        // Once that value is nullable the row survives with count alone, and value is left out
        // rather than set to empty.
        assertEquals(Map.of("ROW_0", row("count", "2")), parse(null, count, traverse("missing.value", "RESPONSE", data("value", null, true))));

        ApiDataConfig joined = new ApiDataConfig("joined");
        // A comma-separated response key joins every value found: count 2 from the response and
        // site lab from additionalProps, while absent adds nothing.
        joined.setResponseKey("count,site,absent");
        assertEquals(Map.of("ROW_0", row("joined", "2,lab")), parse(row("site", "lab"), traverse("total", "RESPONSE", joined)));
    }

    @Test
    void dataProcessorsConvertValues() {
        EUMDataProcessor processor = EUMDataProcessor.getInstance();
        // Returns the first non-empty entry, trimmed: " 7 " gives 7, and an empty first entry
        // falls through to 42.
        assertEquals("7", processor.processData("k", new Object[]{" 7 ", "42"}, "LAST_AVAILABLE_VALUE"));
        assertEquals("42", processor.processData("k", new Object[]{"", "42"}, "LAST_AVAILABLE_VALUE"));
        // "25,200" is read as 25 of 200, that is 12.5 percent, formatted with two decimals in the
        // default locale; a zero total gives an empty string, and an empty first entry returns the
        // next entry, 9, unchanged.
        assertEquals(String.format("%.2f", 12.5), processor.processData("k", new Object[]{"25,200"}, "LAST_AVAILABLE_PERCENTAGE"));
        assertEquals("", processor.processData("k", new Object[]{"25,0"}, "LAST_AVAILABLE_PERCENTAGE"));
        assertEquals("9", processor.processData("k", new Object[]{"", "9"}, "LAST_AVAILABLE_PERCENTAGE"));
        // "10,35" gives 35 minus 10, that is 25, with two decimals.
        assertEquals(String.format("%.2f", 25.0), processor.processData("k", new Object[]{"10,35"}, "LAST_AVAILABLE_SUBTRACT"));
        // COMMA_SEPARATED trims the entries and skips nulls.
        assertEquals("a,b", processor.processData("k", new Object[]{"a ", null, "b"}, "COMMA_SEPARATED"));
        // 1610612736 bytes divided by 1024 three times is 1.5, and the _LONG form truncates it to
        // 1; 2097152 bytes divided by 1024 twice is 2.
        assertEquals("1.5", processor.processData("k", new Object[]{"1610612736"}, "BYTESTOGB"));
        assertEquals("1", processor.processData("k", new Object[]{"1610612736"}, "BYTESTOGB_LONG"));
        assertEquals("2.0", processor.processData("k", new Object[]{"2097152"}, "BYTESTOMB"));
        assertEquals("2", processor.processData("k", new Object[]{"2097152"}, "BYTESTOMB_LONG"));
        // INT_TO_STATUS_UP_DOWN maps 4 to true and 2 to false; ID_TO_UP_DOWN gives true for id-1
        // and false for an empty id.
        assertEquals("true", processor.processData("k", new Object[]{"4"}, "INT_TO_STATUS_UP_DOWN"));
        assertEquals("false", processor.processData("k", new Object[]{"2"}, "INT_TO_STATUS_UP_DOWN"));
        assertEquals("true", processor.processData("k", new Object[]{"id-1"}, "ID_TO_UP_DOWN"));
        assertEquals("false", processor.processData("k", new Object[]{""}, "ID_TO_UP_DOWN"));
        // A local time one hour ago, in yyyy-MM-dd HH:mm:ss form, should give about 3600 seconds;
        // the upper bound leaves room for a slow run.
        String hourAgo = LocalDateTime.now().minusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        long uptime = Long.parseLong(processor.processData("k", new Object[]{hourAgo}, "TIMESTAMP_TO_UPTIME"));
        assertTrue(uptime >= 3599 && uptime <= 3700, String.valueOf(uptime));
        // An unknown processor name throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> processor.processData("k", new Object[]{"1"}, "NO_SUCH_PROCESSOR"));

        JSONObject response = new JSONObject("{\"data\":[{\"type\":\"cluster\"},{\"type\":\"CLUSTER\"},{\"type\":\"node\"},{\"id\":1}]}");
        // The named response processor removes, in place, the elements whose type is cluster in
        // any letter case; it keeps the others, including the element that has no type.
        processor.processResponse(response, "excludeProxmoxCluster");
        assertEquals("[{\"type\":\"node\"},{\"id\":1}]", response.getJSONArray("data").toString());
    }

    @Test
    void rowsBecomeDcElementsOfOneResult() throws Exception {
        DCProperties first = new DCProperties();
        first.setProperty("id", "n1");
        first.setProperty("name", "a & b");
        DCProperties second = new DCProperties();
        second.setProperty("id", "n2");
        // Each DCProperties becomes one dc element, with each of its properties as an attribute.
        String xml = EUMUtil.convertPropsListToXML(List.of(first, second));

        Element result = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        NodeList rows = result.getElementsByTagName("dc");
        assertEquals("result", result.getTagName());
        assertEquals(2, rows.getLength());
        assertEquals("a & b", ((Element) rows.item(0)).getAttribute("name"));
        assertEquals("n2", ((Element) rows.item(1)).getAttribute("id"));

        DCProperties badKey = new DCProperties();
        // A key that starts with a digit and contains a space cannot be an attribute name, so the
        // conversion throws EUMException.
        badKey.setProperty("1 bad", "x");
        assertThrows(EUMException.class, () -> EUMUtil.convertPropsListToXML(List.of(badKey)));
    }
}
