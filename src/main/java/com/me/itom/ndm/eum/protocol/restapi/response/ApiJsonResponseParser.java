/*
 * Flattens a parsed API response into numbered rows: a map whose keys are ROW_0, ROW_1 and so on,
 * each holding a Properties of configured output keys. parseData runs each RESPONSE traverse
 * config through traverseKey. traverseKey follows the dot-separated path one segment at a time,
 * fans out over arrays by advancing a row counter, and writes mapped values once the path is used
 * up. Nested arrays copy the parent row forward through insertCurrRowToList, so each inner element
 * gets its own row that carries the parent's fields. Empty rows are then dropped, and STATIC and
 * PROPERTY configs add fixed and caller-supplied values to the rows.
 */
package com.me.itom.ndm.eum.protocol.restapi.response;

import com.me.itom.ndm.eum.fw.EUMConstants;
import com.me.itom.ndm.eum.fw.EUMDataProcessor;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiDataConfig;
import com.me.itom.ndm.eum.protocol.restapi.config.ApiTraverseConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.json.JSONObject;

// Class representing JSON data parser
public class ApiJsonResponseParser implements RestApiResponseParser{

    // List of metadata traverse order
    private List<ApiTraverseConfig> traverseProcessOrder = new ArrayList<>();
    // current row value
    private AtomicInteger row = new AtomicInteger(0);
    // Nesting depth of the arrays currently being iterated
    private AtomicInteger currentArrayIterator = new AtomicInteger(0);
    // while parsing array and found other parsing in another array then previous entries should be added
    private AtomicInteger doInsert = new AtomicInteger(1);

    /**
     * Configs are applied in insertion order, and the same list is scanned separately for
     * RESPONSE, STATIC and PROPERTY entries.
     */
    public void addTraverseOrder(ApiTraverseConfig order){
        this.traverseProcessOrder.add(order);
    }
    /**
     * Remove all inserted empty rows
     */
    private void deleteEmptyRows(Map toBeReturned){
        // The loop iterates a copy of the map because removing keys from toBeReturned while
        // iterating its own key set would fail.
        Map clonedMap = new HashMap(toBeReturned);
        Iterator itr = clonedMap.keySet().iterator();
        while (itr.hasNext()){
            String key = (String) itr.next();
            Properties rowProps = (Properties) clonedMap.get(key);
            if(rowProps.isEmpty()){
                toBeReturned.remove(key); // Delete the entry
            }
        }
        if(!toBeReturned.isEmpty()){
            Properties rowProps = (Properties) toBeReturned.get("ROW_0");
            // A ROW_0 whose only key is totalRowsInAPI carries no row data of its own, so it is
            // dropped too.
            if(rowProps != null && rowProps.size() == 1 && rowProps.containsKey("totalRowsInAPI")){
                toBeReturned.remove("ROW_0");
            }
        }
    }

    @Override
    public Object parseData(Object json, Properties additionalProps) {

        Map toBeReturned = new HashMap<>();
        boolean hasResponseTraverse = false;
        for (ApiTraverseConfig currentData : this.traverseProcessOrder){
            if(currentData.getType().equals("RESPONSE")){
                hasResponseTraverse = true;
                String[] keys = currentData.getTraverseOrder().split("\\.");
                // The three counters are instance fields shared across the recursion, so each
                // RESPONSE config must start from ROW_0 at depth zero. A second config therefore
                // writes into the same rows as the first, merging its keys into them.
                this.row.set(0); // Row value reset to 0 for each response configuration
                this.currentArrayIterator.set(0); // reset the value of iterator
                this.doInsert.set(1); // reset the current insert iterator
                traverseKey(Arrays.asList(keys),json,toBeReturned, currentData,additionalProps);
            }
        }


        // If traversing of metadata is failed then haults the further process
        if(hasResponseTraverse && toBeReturned.isEmpty()){
            EUMConstants.LOGERR.log(Level.SEVERE,"ApiJsonResponseParser.parseData() :: Returning empty map since no data from response data is parsed");
            return toBeReturned;
        }


        // Rows can be created empty in traverseKey when every value was null, so they are purged
        // before the static and property values make them look non-empty.
        if(hasResponseTraverse){
            deleteEmptyRows(toBeReturned);
        }
        // Adding static properties to metadata
        for (ApiTraverseConfig currentData : this.traverseProcessOrder){
            if(currentData.getType().equals("STATIC")) {
                // If no response rows exist, the static values form a single ROW_0; otherwise
                // every existing row receives them.
                if(toBeReturned.isEmpty()){

                    Properties row = new Properties();
                    for(ApiDataConfig data : currentData.getDataList()){
                        row.put(data.getXmlKey(),data.getValue());
                    }
                    toBeReturned.put("ROW_0", row);
                }else{
                    Iterator itr = toBeReturned.keySet().iterator();
                    while (itr.hasNext()){
                        String key = (String) itr.next();
                        Properties p = (Properties) toBeReturned.get(key);
                        for(ApiDataConfig data : currentData.getDataList()){
                            p.put(data.getXmlKey(),data.getValue());
                        }
                    }
                }

            }
        }

            // Adding property props to metadata
            for (ApiTraverseConfig currentData : this.traverseProcessOrder){
                // Each output key is set on every row, falling back to an empty string when
                // additionalProps has no value, so the key always exists once this config applies.
                if(currentData.getType().equals("PROPERTY") && additionalProps != null) {
                    Iterator itr = toBeReturned.keySet().iterator();
                    while (itr.hasNext()){
                        String key = (String) itr.next();
                        Properties p = (Properties) toBeReturned.get(key);
                        for(ApiDataConfig data : currentData.getDataList()){
                            if(additionalProps.get(data.getValue()) != null){
                                Object value = additionalProps.get(data.getValue());
                                p.put(data.getXmlKey(),value);
                            }else{
                                p.put(data.getXmlKey(),"");
                            }
                        }
                    }
            }
        }

        return toBeReturned;
    }

    /**
     * Recursively consumes keys, the remaining path segments, against currentNode. Keys such as
     * "items.[].name" become ["items","[]","name"]. Values are written into the row numbered by
     * the shared row counter only when no segments remain.
     */
    private Object traverseKey(List keys, Object currentNode, Map toBeReturned, ApiTraverseConfig currentData, Properties additionalProps) {

        if(keys.size() == 0){

            String mapKey = "ROW_"+this.row.get();

            // Copy data from parsed data if the current row has data
            Properties currPropData = new Properties();
            // Existing values are copied into a fresh Properties rather than reused. Rows inserted
            // by insertCurrRowToList share one object, and writing into it directly would change
            // every copied row at once.
            if(toBeReturned.containsKey(mapKey)) {
                Properties existingData = (Properties) toBeReturned.get(mapKey);
                if(existingData != null && !existingData.isEmpty()){
                    currPropData.putAll(existingData);
                }
            }


            toBeReturned.put(mapKey, currPropData);
            for(ApiDataConfig data : currentData.getDataList()){
                String key = data.getResponseKey();
                 Object value = "";
                 if(currentNode instanceof Map){
                     Map<?, ?> map = (Map<?, ?>) currentNode;


                     // The values of comma-separated keys are joined with commas, falling back to
                     // additionalProps for missing keys. For "a,b" with a=1 and b=2 the value
                     // builds as ",1,2", and the leading comma is cut to give "1,2".
                     if(key.contains(",")){ // Support for Multi Key concat
                         String[] keysA = key.split(",");

                         for(String currKey : keysA){
                             if(map.get(currKey) != null){
                                 value = value + ","+map.get(currKey);
                             }else if(additionalProps != null && additionalProps.get(currKey) != null){
                                 value = value + ","+additionalProps.get(currKey);
                             }
                         }
                         if(!value.toString().isEmpty()){
                             value = ((String) value).substring(1);
                         }

                     }else{
                         value = map.get(data.getResponseKey()) == null ? "" : map.get(data.getResponseKey());
                     }
                 }else{
                     // A node that is not a map, such as a plain array element, is used whole as
                     // the value.
                     value = currentNode;
                 }

                 String propKey = data.getXmlKey();
                 boolean isProcessDataCompleted = false;
                 // When the row already holds this key, the processor receives the new value and
                 // the old one together. This is how repeated writes into one row, for example
                 // through [MERGE], get combined.
                 if(currPropData.containsKey(propKey) && data.getDataProcessor() != null){
                     value = EUMDataProcessor.getInstance().processData(key,new Object[]{value,currPropData.get(propKey)},data.getDataProcessor());
                     isProcessDataCompleted = true;
                 }

                 if(data.getDataProcessor() != null && !isProcessDataCompleted){
                     value = EUMDataProcessor.getInstance().processData(key,new Object[]{value},data.getDataProcessor());
                 }
                 // Null results and JSONObject.NULL are skipped, so the key stays absent and the
                 // row can end up empty for deleteEmptyRows.
                 if(value != null && (value != JSONObject.NULL)){
                     currPropData.put(propKey,value);
                 }
            }
            // Sub traversing
            if(!currentData.getTraverseList().isEmpty()){

                // Child RESPONSE configs walk from the same node without advancing the row, so
                // they extend the current row unless their own path contains an array.
                for(ApiTraverseConfig currData : currentData.getTraverseList()){
                    if(currData.getType().equals("RESPONSE")){
                        String[] keysList = currData.getTraverseOrder().split("\\.");
                        traverseKey(Arrays.asList(keysList),currentNode,toBeReturned, currData, additionalProps);
                    }
                }

            }

            return toBeReturned;
        }else{
            List tempKeys = keys.subList(1,keys.size());
            String key = (String) keys.get(0);
            if (currentNode instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) currentNode;
                traverseKey(tempKeys, map.get(key), toBeReturned, currentData, additionalProps);
            }else if(currentNode instanceof List){
                List<?> list = (List<?>) currentNode;
                // An empty array adds no rows and leaves the counters untouched.
                if(list.size() == 0){
                    return toBeReturned;
                }
                if(key.equals("[]")){
                    this.currentArrayIterator.incrementAndGet(); // Incrementing the current iterator by one

                    // Depth greater than doInsert means this array is nested inside a row that
                    // already exists. doInsert starts at 1, so the outermost array never copies
                    // rows.
                    int listSize = list.size();
                    // Deciding to create row entries?
                    boolean needCreation = this.currentArrayIterator.get() > this.doInsert.get();

                    for(int i=0; i<listSize; i++){
                         boolean createRows = toBeReturned.containsKey("ROW_"+this.row.get());
                         // in the process of parsing another array then previous row should be inserted for list.size() times
                        if(createRows && needCreation){
                            // Worked case: an outer element writes name into ROW_0, and its inner
                            // array has 3 elements. ROW_0 is copied to ROW_1 and ROW_2, and the
                            // elements then add x to rows 0, 1 and 2.
                            insertCurrRowToList(toBeReturned, this.row.get(), listSize);
                        }
                        traverseKey(tempKeys, list.get(i), toBeReturned, currentData, additionalProps);

                        // Each element moves to the next row. The flag is cleared and doInsert is
                        // restored after the first element, so copying happens once per inner
                        // array.
                        this.row.incrementAndGet(); // incrementing row
                        if(needCreation){
                            needCreation = false;
                            this.doInsert.decrementAndGet();
                        }
                    }
                    this.currentArrayIterator.decrementAndGet(); // Decrementing the iterator by one
                    // This undoes the extra increment from the final iteration, so the counter
                    // points at the last row written. The enclosing loop's own increment then
                    // moves to a fresh row, for example ROW_3 after the inner array filled rows 0
                    // to 2.
                    this.row.decrementAndGet();
                }else{
                    if(key.equals("[MERGE]")){

                        // Every element is walked without advancing the row, so all of them write
                        // into the same row.
                        for(int i=0; i<list.size(); i++){
                            traverseKey(tempKeys, list.get(i), toBeReturned, currentData, additionalProps);
                        }

                    }else{
                        int startIndex = key.indexOf('[');
                        int endIndex = key.indexOf(']');
                        if(startIndex != -1 && endIndex != -1){
                            String arrayKey = key.substring(startIndex+1, endIndex);
                            // For a list of size 4, LAST becomes "3".
                            if(arrayKey.equals("LAST")){ // LAST refers to the final element of the list
                                arrayKey = (list.size()-1)+"";
                            }
                            int index = Integer.parseInt(arrayKey);
                            traverseKey(tempKeys, list.get(index), toBeReturned, currentData, additionalProps);
                        }
                    }

                }

            }else{
                // The path reached a scalar or null while segments remain. The string check also
                // catches JSONObject.NULL, whose text form is "null".
                if(currentNode == null || (String.valueOf(currentNode).equals("null"))){

                    int[] counter = {0};
                    currentData.getDataList().stream().forEach(dataConfig -> {
                        if(dataConfig.isAllowNull()){
                            counter[0]++;
                        }
                    });

                    // Remove the current row unless every data entry allows null
                    if(counter[0] != (currentData.getDataList().size())){
                        // The row is dropped unless every data entry is nullable. An empty data
                        // list counts as all nullable, so its row is kept.
                        String mapKey = "ROW_"+this.row.get();
                        toBeReturned.remove(mapKey);
                    }

                }
                return currentNode;
            }
            return toBeReturned;
        }
    }

    /**
     * Fills the rows after row, up to size minus 1 of them, with the same Properties object.
     * Returns early when no rows exist, and in that case doInsert is not raised.
     */
    private void insertCurrRowToList(Map toBeReturned, int row, int size) {
        if(toBeReturned.isEmpty()){
            return;
        }
        Properties currRow = (Properties) toBeReturned.get("ROW_"+row);
        // Current row copied to future entries to satisfy the condition
        for(int i=row+1; i<(size+row); i++){
            toBeReturned.put("ROW_"+i,currRow);
        }
        // Raising doInsert lets the caller's decrement after the first element bring it back to
        // its previous level.
        this.doInsert.incrementAndGet();
    }

    @Override
    public String toString() {
        // The result is the list's string form wrapped in square brackets.
        return "[ "+this.traverseProcessOrder.toString()+" ]";
    }
}
