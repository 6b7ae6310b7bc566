/*
 * Runs an end-to-end demonstration of the library. It copies the sample template resource into the
 * library's template directory, starts a local SampleRestDevice and registers it with
 * HostUtilityService. It then calls credential validation, discovery, asynchronous discovery,
 * single collection and grouped collection in turn, printing each result map. deviceConfig builds
 * the base connection config, and monitorConfig clones it per monitor so the keys each call adds
 * stay out of the base map. The keep-alive handler starts before any call, and the finally block
 * tears it down together with the session pool and the device, even when a step throws.
 */
package example;

import com.me.itom.ndm.eum.fw.CredentialValidator;
import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMFactory;
import com.me.itom.ndm.eum.fw.EUMNotifier;
import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;
import com.me.itom.ndm.eum.sessionmgr.DeviceSessionPoolMgr;
import com.me.itom.ndm.eum.sessionmgr.KeepAliveHandler;

import device.SampleRestDevice;
import host.HostUtilityService;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host server's part: installs the sample template, records the stand-in device, and
 * drives each job of the library against that device, printing every result.
 */
public class RestApiHostExample {

    /**
     * deviceConfig puts the device type and template file name into every config; TEMPLATE also
     * names both the resource that main copies and the file it writes.
     */
    private static final String DEVICE_TYPE = "SampleRestDevice";
    private static final String TEMPLATE = "sample-rest-device.xml";
    private static final String DEVICE_NAME = "sample-device";

    public static void main(String[] args) throws Exception {
        // Defaults server.dir only when it was not given with -D, and does so before any library
        // class below is used.
        if (System.getProperty("server.dir") == null) {
            System.setProperty("server.dir", "target/example-server");
        }
        Path templateDir = Paths.get(EUMConstants.REST_API_DC_TEMPLATE_PATH);
        Files.createDirectories(templateDir);
        // The stream is closed by try-with-resources once copied, and REPLACE_EXISTING lets the
        // example be rerun over a copy left by an earlier run.
        try (InputStream template = RestApiHostExample.class.getResourceAsStream("/example/" + TEMPLATE)) {
            Files.copy(template, templateDir.resolve(TEMPLATE), StandardCopyOption.REPLACE_EXISTING);
        }

        // start returns the port the device listens on, and that port goes into the connection
        // config.
        SampleRestDevice device = new SampleRestDevice("admin", "admin123");
        int port = device.start();
        Hashtable config = deviceConfig(port, "admin123");
        // Registers the device under DEVICE_NAME, the same name that deviceConfig stores as
        // parentObj.
        HostUtilityService.addDevice(DEVICE_NAME, 101L, config);
        // Keep-alive runs over the shared session pool; the finally block clears the pool's cached
        // sessions first and only then stops keep-alive.
        KeepAliveHandler keepAliveHandler = KeepAliveHandler.getInstance(DeviceSessionPoolMgr.getInstance());
        keepAliveHandler.startKeepAlive();
        try {
            CredentialValidator validator = new EUMFactory(EUMConstants.PROTOCOL.RESTAPI).getCredentialsValidator();
            print("Credential validation, right password", validator.validateCredential(config));
            // This second config differs only in its password, so the same validator shows the
            // rejected case.
            print("Credential validation, wrong password", validator.validateCredential(deviceConfig(port, "wrong")));

            DefaultRestApiDataCollector collector = new DefaultRestApiDataCollector();
            print("Discovery", collector.discover(config));

            // The executor and the notifier travel inside the config; the latch lets main wait for
            // the notifier before collecting, at most 30 seconds, and main ignores the await
            // result, so a timeout simply moves on.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            CountDownLatch notified = new CountDownLatch(1);
            // Cloned so that the executor and notifier keys never reach config, which the later
            // calls reuse.
            Hashtable asyncConfig = (Hashtable) config.clone();
            asyncConfig.put("executorService", executorService);
            asyncConfig.put("notifier", (EUMNotifier) (output, asyncDiscoverConfig, isRediscovery) -> {
                print("Notifier, asynchronous discovery result (rediscovery " + isRediscovery + ")", output);
                notified.countDown();
            });
            // The map printed here is the immediate reply of asyncDiscover; the discovery output
            // reaches the notifier later, on the executor thread.
            print("Asynchronous discovery", collector.asyncDiscover(asyncConfig));
            notified.await(30, TimeUnit.SECONDS);
            // The executor is shut down only after the wait, so the notifier task is not cut off
            // while it could still arrive.
            executorService.shutdown();

            // Each monitor is collected twice in a row; the second call is labelled as going
            // through the pooled session kept from the first.
            for (String monitorName : new String[]{"NodeStatus", "Storage"}) {
                print(monitorName + ", first collection", collector.collectData(monitorConfig(config, monitorName)));
                print(monitorName + ", second collection (pooled session)", collector.collectData(monitorConfig(config, monitorName)));
            }

            // The grouped call receives its monitors as a list of per-monitor configs under
            // monitorInfoList, all built from the same base config.
            Hashtable groupedConfig = (Hashtable) config.clone();
            groupedConfig.put("monitorInfoList", Arrays.asList(monitorConfig(config, "NodeStatus"), monitorConfig(config, "Storage")));
            print("Grouped collection", collector.collectGroupedData(groupedConfig));
        } finally {
            // Runs even when a step throws: cached sessions are cleared, then keep-alive is
            // stopped, and the device is stopped last.
            DeviceSessionPoolMgr.getInstance().clearAllCachedSessions();
            keepAliveHandler.stopKeepAlive();
            device.stop();
        }
    }

    /**
     * Returns a new config on every call; only the password varies, so the wrong-password check
     * can reuse the rest. Every credential value is a string, so the port is converted from int.
     */
    private static Hashtable deviceConfig(int port, String password) {
        Properties credentialDetails = new Properties();
        credentialDetails.setProperty("credentialId", "1");
        credentialDetails.setProperty("hostName", "127.0.0.1");
        credentialDetails.setProperty("port", String.valueOf(port));
        credentialDetails.setProperty("protocol", "http");
        credentialDetails.setProperty("timeout", "10");
        credentialDetails.setProperty("username", "admin");
        credentialDetails.setProperty("password", password);

        Hashtable config = new Hashtable();
        config.put("deviceType", DEVICE_TYPE);
        config.put("dcXML", TEMPLATE);
        config.put("credentialDetails", credentialDetails);
        config.put("credentialName", "sample-credential");
        config.put("hostName", "127.0.0.1");
        config.put("parentObj", DEVICE_NAME);
        return config;
    }

    /**
     * clone is shallow, so the copy shares the credentialDetails object with the base config, but
     * the keys put here exist only in the copy. MOProps carries id node1, and preLoadDataProps
     * starts empty.
     */
    private static Hashtable monitorConfig(Hashtable config, String monitorName) {
        Hashtable monitorConfig = (Hashtable) config.clone();
        monitorConfig.put("monitorName", monitorName);
        Properties moProps = new Properties();
        moProps.setProperty("id", "node1");
        monitorConfig.put("MOProps", moProps);
        monitorConfig.put("preLoadDataProps", new Properties());
        return monitorConfig;
    }

    /**
     * Prints the title, then one indented key = value line per entry, in the map's own iteration
     * order.
     */
    private static void print(String title, Map result) {
        System.out.println("== " + title);
        result.forEach((key, value) -> System.out.println("  " + key + " = " + value));
    }
}
