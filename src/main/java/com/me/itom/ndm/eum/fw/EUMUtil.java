/*
 * Static helpers that mostly forward work to one service implementation found through
 * ServiceLoader. Each forwarding call packs its arguments into a Hashtable whose "util" entry
 * names the operation, then reads the answer from a fixed key of the returned HashMap. The
 * application home path and the service are both resolved once in the static initializer, so the
 * first use of the class fails if "server.dir" is unset or no implementation is registered. The
 * other helpers build XML from property lists, cut a URL down to its base, set a bearer header,
 * and log before throwing EUMException.
 */
package com.me.itom.ndm.eum.fw;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EUMUtil {
    private static EUMUtilityInterface eumUtilService;
    private static String appHomePath;

    static {
        try {
            // If "server.dir" is unset, getProperty returns null and new File(null) throws
            // NullPointerException; that is not an IOException, so it escapes the initializer as
            // is.
            appHomePath = new File(System.getProperty("server.dir")).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Only the first registered implementation is used; with none registered, next() throws
        // NoSuchElementException and the class cannot be initialised.
        eumUtilService = ServiceLoader.load(EUMUtilityInterface.class).iterator().next();
    }

    private EUMUtil() {
    }

    public static String getAppHome() {
        return appHomePath;
    }

    public static Document parseXML(String devicesConfPath) throws EUMException {
        Hashtable args = new Hashtable();
        args.put("util", "parseXML");
        args.put("uriString", devicesConfPath);
        HashMap result = (HashMap) eumUtilService.process(args);
        // The parsed document comes back under the "Document" key; a missing entry yields null
        // rather than an exception.
        return result.get("Document") != null ? (Document) result.get("Document") : null;
    }

    public static Document getSafeDocument() throws EUMException {
        Hashtable args = new Hashtable();
        args.put("util", "getSafeDocument");
        HashMap result = (HashMap) eumUtilService.process(args);
        return result.get("Document") != null ? (Document) result.get("Document") : null;
    }

    /**
     * Logs at SEVERE and then throws, so callers get both a log entry and the exception; it never
     * returns normally.
     */
    public static void throwEUMException(String message, Throwable t) throws EUMException {
        EUMConstants.LOGERR.log(Level.SEVERE, message, t);
        throw new EUMException(message, t);
    }

    public static void throwEUMException(String message) throws EUMException {
        EUMConstants.LOGERR.log(Level.SEVERE, message);
        throw new EUMException(message);
    }

    /**
     * Builds a root "result" element with one "dc" child per list entry, turning each entry's
     * key/value pairs into attributes through String.valueOf, then serialises it indented as UTF-8
     * with an XML declaration. For example, one entry {name=a} gives a result element holding a
     * single dc element with name="a". Any failure, including a null document or an invalid
     * attribute name, is wrapped in EUMException.
     */
    public static String convertPropsListToXML(List<DCProperties> dcPropsList) throws EUMException {
        try {
            Document doc = getSafeDocument();
            Element resultElem = doc.createElement("result");
            doc.appendChild(resultElem);

            dcPropsList.forEach(dcProps -> {
                Element dcElem = doc.createElement("dc");
                resultElem.appendChild(dcElem);

                dcProps.forEach((key, value) -> dcElem.setAttribute(String.valueOf(key), String.valueOf(value)));
            });

            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new EUMException("Error generating XML", e);
        }
    }

    /**
     * Splitting on "AUTHHEADER-" gives two parts only when the separator appears once and is
     * followed by text. For example, "AUTHHEADER-BearerTokenAuthorization" splits into "" and
     * "BearerTokenAuthorization", so with bearer_token "abc" the map gets Authorization = "Bearer
     * abc". Other types, or a missing token, leave the map unchanged.
     */
    public static void setAuthorizationHeader(String headerkey, Properties additionalProps, Map headersMap) {
        String[] authType = headerkey.split("AUTHHEADER-");
        if (authType.length == 2) {
            switch (authType[1]) {
                case "BearerTokenAuthorization":
                    if (additionalProps.containsKey("bearer_token")) {
                        headersMap.put("Authorization", "Bearer " + additionalProps.get("bearer_token"));
                    }
                    break;
            }
        }
    }

    public static void addCertificateFromUrlWithProxy(String connectUrl) throws EUMException {
        Hashtable args = new Hashtable();
        args.put("util", "addCertificateFromUrlWithProxy");
        args.put("connectUrl", connectUrl);
        HashMap result = (HashMap) eumUtilService.process(args);
        // A false status is turned into a logged EUMException through throwEUMException.
        if (!(Boolean) result.get("status")) {
            throwEUMException("Unable to add certificate from URL with proxy");
        }
    }

    public static Long getDeviceUniqueId(String deviceName) throws EUMException {
        Hashtable args = new Hashtable();
        args.put("util", "getDeviceUniqueId");
        args.put("deviceName", deviceName);
        HashMap result = (HashMap) eumUtilService.process(args);
        if (result.get("deviceUniqueId") != null) {
            return (Long) result.get("deviceUniqueId");
        }
        return null;
    }

    public static Hashtable getDeviceConfData(long deviceUniqueId) throws EUMException {
        Hashtable args = new Hashtable();
        args.put("util", "getDeviceConfData");
        // The primitive id is autoboxed to Long as the argument value.
        args.put("deviceUniqueId", deviceUniqueId);
        HashMap result = (HashMap) eumUtilService.process(args);
        if (result.get("confData") != null) {
            return (Hashtable) result.get("confData");
        }
        return null;
    }

    public static String extractBaseURL(String apiUrl) throws MalformedURLException {
        URL url = new URL(apiUrl);
        String base = url.getProtocol() + "://" + url.getHost();
        if (url.getPort() != -1) { // If port is specified
            base += ":" + url.getPort();
        }
        return base;
    }

    public static Properties getProxyProperties() throws EUMException {
        Hashtable args = new Hashtable();

        args.put("util", "getProxyProperties");
        HashMap result = (HashMap) eumUtilService.process(args);
        return result.get("proxyProperties") != null ? (Properties) result.get("proxyProperties") : null;
    }
}
