/*
 * Shared loggers, the protocol enum and template paths; the paths are computed once at class load
 * from the application home.
 */
package com.me.itom.ndm.eum.fw;

import java.io.File;
import java.util.logging.Logger;

public class EUMConstants {

    public static final Logger LOGOUT = Logger.getLogger("com.me.itom.ndm.out");
    public static final Logger LOGERR = Logger.getLogger("com.me.itom.ndm.err");
    public static final String SERVER_HOME_PATH = EUMUtil.getAppHome();
    /**
     * Appends four fixed folders to the home path with the platform separator; REST API templates
     * sit one folder below.
     */
    public static final String EUM_DC_TEMPLATE_PATH = SERVER_HOME_PATH + File.separator + "conf" + File.separator + "OpManager" + File.separator + "devicetemplate" + File.separator + "eum";
    public static final String REST_API_DC_TEMPLATE_PATH = EUM_DC_TEMPLATE_PATH + File.separator + "restapi";

    public enum PROTOCOL {
        RESTAPI,
        SPOLL
    }
}
