/*
 * Plain stand-in for the host monitoring server that loads this library (the server itself is not
 * rebuilt): its utility service, found by EUMUtil through java.util.ServiceLoader. It parses XML,
 * hands out empty documents, accepts every certificate request, has no proxy, and keeps a small
 * in-memory table of device records that its caller (the example, the tests) fills with addDevice.
 */
package host;

import com.me.itom.ndm.eum.fw.EUMException;
import com.me.itom.ndm.eum.fw.EUMUtilityInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class HostUtilityService implements EUMUtilityInterface {

    private static final Map<String, Long> DEVICE_IDS = new ConcurrentHashMap<>();
    private static final Map<Long, Hashtable> DEVICE_CONFIGS = new ConcurrentHashMap<>();

    /**
     * Records a device as the host's inventory would: its name, unique id and config.
     */
    public static void addDevice(String deviceName, long deviceUniqueId, Hashtable config) {
        DEVICE_IDS.put(deviceName, deviceUniqueId);
        DEVICE_CONFIGS.put(deviceUniqueId, config);
    }

    @Override
    public HashMap process(Hashtable args) throws EUMException {
        HashMap result = new HashMap();
        try {
            switch ((String) args.get("util")) {
                case "parseXML":
                    result.put("Document", newDocumentBuilder().parse(new File((String) args.get("uriString"))));
                    break;
                case "getSafeDocument":
                    result.put("Document", newDocumentBuilder().newDocument());
                    break;
                case "addCertificateFromUrlWithProxy":
                    result.put("status", Boolean.TRUE);
                    break;
                case "getDeviceUniqueId":
                    Long deviceUniqueId = DEVICE_IDS.get((String) args.get("deviceName"));
                    if (deviceUniqueId != null) {
                        result.put("deviceUniqueId", deviceUniqueId);
                    }
                    break;
                case "getDeviceConfData":
                    Hashtable config = DEVICE_CONFIGS.get((Long) args.get("deviceUniqueId"));
                    if (config != null) {
                        result.put("confData", config.clone());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            throw new EUMException("HostUtilityService.process() :: " + args.get("util") + " failed", e);
        }
        return result;
    }

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
