package com.me.itom.ndm.eum.fw;

import java.util.Properties;

/**
 * The DCProperties class extends Properties to hold configuration properties for a specific context.
 */
public class DCProperties extends Properties {
}
