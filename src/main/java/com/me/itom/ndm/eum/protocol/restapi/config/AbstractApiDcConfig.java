package com.me.itom.ndm.eum.protocol.restapi.config;

import com.me.itom.ndm.eum.fw.EUMException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds all the apis and their inner apis configured in Templates.
 */
public abstract class AbstractApiDcConfig implements Cloneable{

	private List<ApiConfig> apiConfigs;
	// holds Tablelists created from response of all Rest APIs which are loaded into one Property file
	private Properties responseProps;
	private String executionCount;

	public AbstractApiDcConfig(){
		apiConfigs = new LinkedList<ApiConfig>();
		responseProps = new Properties();
		executionCount = "1";
	}

	public void addApi( ApiConfig apiConfig ) throws EUMException{
		this.apiConfigs.add(apiConfig);
	}

	public List<ApiConfig> getApis(){
		// Returns the live list, so additions through it affect this config.
		return this.apiConfigs;
	}
	public String getExecutionCount() {
		// by default it is 1 unless a value of the form "#<count>.<...>" is set
		if(this.executionCount.startsWith("#")){
			// A value starting with "#" must also contain "."; the count is the text between them,
			// so "#3.x" gives "3", and any other value gives "1".
			return this.executionCount.substring(1, this.executionCount.indexOf("."));
		}else{
			return "1";
		}
	}
	public void setExecutionCount(String executionCount) {
		this.executionCount = executionCount;
	}

	public void parseAndLoadTableProps(List<ApiConfig> apiConfigs){
		parseAndLoadTableProps(apiConfigs, responseProps);
	}

	public void parseAndLoadTableProps(List<ApiConfig> apiConfigs, Properties responseProps){
		for (ApiConfig api : apiConfigs) {
			parseAndLoadTableProps(api, responseProps);
		}
	}

	/**
	 * Get all the TableList present in the api's response map, convert them into property format and load into the given properties.
	 */
	public void parseAndLoadTableProps(ApiConfig api, Properties responseProps) {
		// Keys must be Strings and values Properties, or the casts below throw ClassCastException.
		Map data = api.getResponseMap();

		Iterator itr = data.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();

			if (responseProps.containsKey(key)) {
				Properties previousProp = (Properties) responseProps.get(key);
				Properties currentProp = (Properties) data.get(key);

				// Tables with the same key from several apis are merged, and rows from the later
				// api overwrite same-named rows. The earlier table object is changed in place.
				previousProp.putAll(currentProp);
				responseProps.put(key, previousProp);
			} else {
				responseProps.put(key, data.get(key));
			}
		}
	}

	public Properties getResponseProps(){
		return this.responseProps;
	}

	public void resetApiPreviousResponse(ApiConfig api) {
		api.setResponseMap(new HashMap());
		if (api.getPagination() != null) {
			api.getPagination().reset();
		}
	}

	/**
	 * Resets any information that has been collected from previous executions such as response data/pagination present in apis.
	 * The inner apis are also traversed.
	 */
	public void resetAllApiPreviousResponse(List<ApiConfig> apis) {
		// Recursion covers inner apis at every depth. Each level replaces responseProps with a new
		// object rather than clearing it, so references taken earlier from getResponseProps keep
		// the old data.
		for (ApiConfig api : apis) {
			resetApiPreviousResponse(api);
			resetAllApiPreviousResponse(api.getInnerApis());
		}
		// reset the tableProps loaded from the previous execution.
		this.responseProps = new Properties();
	}


	/**
	 * Returns the on demand apis which are dependent to the apis whose names are sent as parameter.
	 */
	public List<ApiConfig> getOnDemandApis( List<String> uniqueOnDemandApiKeys ) throws EUMException {
		return new ArrayList<ApiConfig>();
	}

	/**
	 * Traverses the preLoadDataProps and returns the entries that are not already present in the given properties.
	 * @return Properties
	 */
	public Properties loadPreProps(Properties previousProperties) {//Include previous data.
		Properties additionalProps = new Properties();
		if(previousProperties.containsKey("preLoadDataProps")){
			Properties preLoadDataProps = (Properties) previousProperties.get("preLoadDataProps");
			Iterator entries = preLoadDataProps.entrySet().iterator();

			while(entries.hasNext()){
				Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) entries.next();
				String propName = (String) entry.getKey();
				Properties prop = (Properties) entry.getValue();
				// Names already present take precedence, so only missing preloaded tables are
				// added.
				if( !previousProperties.containsKey(propName) ){
					additionalProps.put(propName, prop);
				}
			}
		}
		return additionalProps;
	}

	@Override
	public String toString() {
		return "AbstractApiDcConfig{" + "apiConfigs='" + apiConfigs + '\'' + ", responseProps='" + responseProps + '\''
				+ ", executionCount='" + executionCount + '\'' + '}';
	}

	@Override
	protected Object clone() {
		try {
			AbstractApiDcConfig cloned = (AbstractApiDcConfig) super.clone();
			cloned.apiConfigs = new LinkedList<ApiConfig>();
			for( ApiConfig apiConfig : this.apiConfigs ){
				cloned.apiConfigs.add( apiConfig.clone() );
			}
			// Properties.clone is shallow, so the clone shares the inner table Properties with
			// this instance.
			cloned.responseProps = (Properties) this.responseProps.clone();
			cloned.executionCount = this.executionCount;

			return cloned;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when cloning throws; callers then receive null.
		return null;
	}

}
