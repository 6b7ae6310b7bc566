/*
 * Lazily created singleton that applies named transforms: processResponse edits parsed JSON,
 * processData turns an array of raw values into one string, and formatHeader dispatches header
 * formatters. In processData the first element is the current value and, for the last-available
 * cases, the second is a fallback old value. An unknown name in any method throws
 * RuntimeException, so a new processor name needs a new case here.
 */
package com.me.itom.ndm.eum.fw;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EUMDataProcessor {

    /**
     * Set once under the lock in getInstance; all callers share this one instance, which holds no
     * other state.
     */
    private static EUMDataProcessor dataProcessor = null;

    public static synchronized EUMDataProcessor getInstance() {
        if (dataProcessor == null) {
            dataProcessor = new EUMDataProcessor();
        }
        return dataProcessor;
    }

    public Object processResponse(Object parsedData, String responseProcessor) {

        EUMConstants.LOGOUT.log(Level.FINE, "EUMDataProcessor.processResponse() :: Processing data for responseProcessor :: {0}, parsedData :: {1}", new Object[]{responseProcessor, parsedData.toString()});

        switch (responseProcessor) {

            // Drops every entry of the "data" array whose type is cluster, ignoring case, and
            // edits the passed object in place; input that is not a JSONObject is returned
            // unchanged.
            case "excludeProxmoxCluster":
                if (parsedData instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) parsedData;
                    // Read outside the try, so a missing or non-array "data" throws JSONException
                    // to the caller instead of being logged.
                    JSONArray jsonArr = jsonObj.getJSONArray("data");
                    try {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject dataEntry = jsonArr.getJSONObject(i);
                            if (dataEntry.has("type") && dataEntry.getString("type").equalsIgnoreCase("cluster")) {
                                jsonArr.remove(i);
                                // After a removal the next entry shifts into index i, so stepping
                                // back makes the loop examine it; e.g. cluster entries at 0 and 1
                                // are both removed.
                                i--; // decrement index to adjust for removed element
                            }
                        }
                    } catch (Exception e) {
                        EUMConstants.LOGERR.log(Level.SEVERE, "EUMDataProcessor.processResponse() :: Error while excluding Proxmox cluster", e);
                    }
                }
                break;
            default:
                throw new RuntimeException("Unknown processor method. No implementation available for : " + responseProcessor);
        }

        return parsedData;
    }

    public String processData(final String xmlName, Object[] value, String dataProcessor) {

        EUMConstants.LOGOUT.log(Level.FINE, "EUMDataProcessor.processData() :: Processing data for xmlName :: {0}, dataProcessor :: {1}, value :: {2}", new Object[]{xmlName, dataProcessor, value});

        String currentValue = null;
        switch (dataProcessor) {

            // Prefers the trimmed current value: {" 12 ", "10"} gives "12", and {"", "10"} gives
            // "10" because an empty or null current value falls back to a non-blank second
            // element.
            case "LAST_AVAILABLE_VALUE":
                if (value == null || value.length == 0) {
                    return "";
                } else {
                    currentValue = (value[0] != null) ? value[0].toString().trim() : "";

                    if (value.length >= 2 && value[1] != null && !value[1].toString().trim().isEmpty()) {
                        String previousValue = value[1].toString().trim();
                        return !currentValue.isEmpty() ? currentValue : previousValue;
                    }
                    return currentValue;
                }

            // The first element holds "numerator,denominator", so {"25,200"} gives "12.50". The
            // old value is used only when the array has exactly two elements and the new value is
            // blank.
            case "LAST_AVAILABLE_PERCENTAGE":
                if (value == null || value.length == 0) {
                    return "";
                } else {
                    String newValues = (value[0] != null) ? value[0].toString().trim() : "";
                    boolean hasOldValue = value.length == 2 && value[1] != null && !value[1].toString().trim().isEmpty();

                    if (newValues.isEmpty() && hasOldValue) { // newValues is empty and oldValues is present
                        return value[1].toString().trim();
                    } else { // otherwise calculate from the new values
                        return calculatePercentage(newValues.split(","));
                    }
                }

            // Same fallback rule as the percentage case: {"30,100"} gives "70.00", while a blank
            // current value with no old value splits into one part and gives "".
            case "LAST_AVAILABLE_SUBTRACT":
                if (value == null || value.length == 0) {
                    return "";
                } else {
                    String newVal = (value[0] != null) ? value[0].toString().trim() : "";
                    boolean hasOldVal = value.length == 2 && value[1] != null && !value[1].toString().trim().isEmpty();

                    if (newVal.isEmpty() && hasOldVal) { // newVal is empty and old value is present
                        return value[1].toString().trim();
                    } else { // otherwise calculate from the new values
                        return calculateDifference(newVal.split(","));
                    }
                }

            // Joins the trimmed elements with commas, skipping nulls: {"a ", null, "b"} gives
            // "a,b". If every element is null, the result is "".
            case "COMMA_SEPARATED":
                if (value == null || value.length == 0) {
                    return "";
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (Object val : value) {
                        if (val != null) {
                            sb.append(val.toString().trim()).append(",");
                        }
                    }
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                    }
                    return sb.toString();
                }

            // Divides by 1024^3 as a double, so 1610612736 bytes gives "1.5"; a non-numeric value
            // throws NumberFormatException.
            case "BYTESTOGB":
                if (value[0] == null || value[0].toString().isEmpty()) {
                    return "";
                }
                return String.valueOf(Double.parseDouble(value[0].toString()) / (1024.0 * 1024.0 * 1024.0));

            case "BYTESTOMB":
                if (value[0] == null || value[0].toString().isEmpty()) {
                    return "";
                }
                return String.valueOf(Double.parseDouble(value[0].toString()) / (1024.0 * 1024.0));

            // Long division truncates: 3221225471 bytes gives "2", not 2.99.
            case "BYTESTOGB_LONG":
                if (value[0] == null || value[0].toString().isEmpty()) {
                    return "";
                }
                return String.valueOf(Long.parseLong(value[0].toString()) / (1024L * 1024L * 1024L));

            case "BYTESTOMB_LONG":
                if (value[0] == null || value[0].toString().isEmpty()) {
                    return "";
                }
                return String.valueOf(Long.parseLong(value[0].toString()) / (1024L * 1024L));

            // Only the exact string "4" maps to "true"; any other value, including a blank one,
            // gives "false".
            case "INT_TO_STATUS_UP_DOWN":
                if (value[0] == null || value[0].toString().isEmpty()) {
                    return "false";
                } else {
                    if(value[0].toString().equals("4")){
                        return "true";
                    }else{
                        return "false";
                    }
                }

            // Reports "true" whenever the first element is non-empty, whatever its content.
            case "ID_TO_UP_DOWN":
                if (value == null || value[0] == null || value[0].toString().isEmpty()) {
                    return "false";
                } else {
                    return "true";
                }

            // Treats the value as a start time and returns the whole seconds elapsed until now;
            // e.g. a timestamp 90500 ms ago gives "90".
            case "TIMESTAMP_TO_UPTIME":
                if (value[0] == null || value[0].toString().isEmpty()) {
                    return "";
                } else {
                    Long diff = calculateTimeDifference(value[0].toString());
                    return String.valueOf(diff / 1000);
                }

            default:
                throw new RuntimeException("Unknown processor method. No implementation available for : " + dataProcessor);
        }
    }

    public String formatHeader(String formatter, Properties additionalProps) {

        EUMConstants.LOGOUT.log(Level.FINE, "EUMDataProcessor.formatHeader() :: Processing data for formatter :: {0}, additionalProps :: {1}", new Object[]{formatter, additionalProps});

        // The switch has only a default branch, so every call throws.
        switch (formatter) {
            default:
                throw new RuntimeException("Unknown formatter method. No implementation available for : " + formatter);
        }
    }

    /**
     * Fewer than two parts gives "" silently; a zero denominator or a non-numeric part is logged
     * and also gives "". Any parts after the second are ignored.
     */
    private String calculatePercentage(String[] values) {
        if (values != null && values.length >= 2) {
            try {
                double numerator = Double.parseDouble(values[0].trim());
                double denominator = Double.parseDouble(values[1].trim());
                if (denominator == 0) {
                    EUMConstants.LOGERR.log(Level.SEVERE, "EUMDataProcessor.calculatePercentage() :: Denominator cannot be zero for percentage calculation");
                    return "";
                }
                double percentage = (numerator / denominator) * 100;
                // Locale.ROOT keeps a dot as the decimal separator whatever the JVM locale, giving
                // 12.50 rather than 12,50.
                return String.format(Locale.ROOT, "%.2f", percentage);
            } catch (NumberFormatException e) {
                EUMConstants.LOGERR.log(Level.SEVERE, "EUMDataProcessor.calculatePercentage() :: Invalid number format for numerator or denominator ", e);
                return "";
            }
        }
        return "";
    }

    // Used by LAST_AVAILABLE_SUBTRACT :: This method calculates the difference between two values.
    // The first value in the array (`values[0]`) is subtracted from the second value (`values[1]`). 
    // The result of this subtraction is then returned as a formatted string with two decimal places.
    private String calculateDifference(String[] values) {
        if (values != null && values.length >= 2) {
            // A non-numeric part throws NumberFormatException out of processData, unlike the
            // percentage helper, which catches it.
            double a = Double.parseDouble(values[0].trim());
            double b = Double.parseDouble(values[1].trim());
            double difference = b - a;
            return String.format(Locale.ROOT, "%.2f", difference);
        }
        return "";
    }

    private Long calculateTimeDifference(String value) {

        // Blank input and the all-zero timestamp both count as no elapsed time, so the caller gets
        // "0".
        if (value == null || value.trim().isEmpty() || value.equals("0000-00-00 00:00:00")) {
            return 0L;
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime inputTime = LocalDateTime.parse(value, formatter);

        // The time is read in the JVM default zone, so the result depends on that zone; a future
        // timestamp yields a negative difference.
        long inputMillis = inputTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        return System.currentTimeMillis() - inputMillis;
    }

}
