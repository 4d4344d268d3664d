package com.norbero.weave.confirm;

import com.norbero.server.processor.IRequestProcessor;
import com.norbero.server.script.init.IInitProvider;

import java.util.Dictionary;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for reacting to Confirm configuration changes.
 * 
 * Any changes to Confirm configurations are captured by this class, and this 
 * class is responsible for making any appropriate adjustments to the framework that
 * supports Confirm functionality.
 * 
 * 1. The InitProvider class doesn't need any particular functionality.  At the very
 * least, the fact that a Confirm configuration has been set makes it necessary for 
 * the InitProvider to be registered.
 * 
 * 2. Any SelectCommands that come from the Browser must be supported.
 * 
 * 
 */
public class ConfirmManagedServiceFactory implements ManagedServiceFactory {

	private final Logger LOG = LoggerFactory.getLogger(ConfirmManagedServiceFactory.class);
	
	private final BundleContext context;
	
	private ServiceRegistration initRegistration;
	private ServiceRegistration selectCommandRegistration;
	
	public ConfirmManagedServiceFactory(BundleContext context) {
		this.context = context;
	}

	public String getName() {
		return "Confirm Service Factory";
	}

	/**
	 * Ignores anything whose "type" is not "config"; a null type also fails this check and is
	 * logged.
	 */
	public void updated(String pid, Dictionary properties)
			throws ConfigurationException {
		String type = (String)properties.get("type");
		if (!"config".equals(type)) {
			LOG.error("Invalid Confirm configuration type {}", type);
			return;
		}
		
		String json = (String)properties.get("json");
		try {
			// A null or malformed "json" value ends up in the JSONException handler below, leaving
			// the current registrations in place.
			JSONObject config = new JSONObject(json);
			LOG.debug("Confirm configuration set to {}", config);
			// Validation happens before unregistering so an invalid update keeps the previous
			// working services.
			if (!validConfig(config)) {
				return;
			}
			// Old services are removed first, so at most one init provider and one SelectCommand
			// processor are registered at a time.
			unregister( );
			register(config);
		} catch (JSONException e) {
			LOG.error("Invalid Confirm configuration", e);
		}
	}

	/**
	 * Deletion of any pid removes the single shared pair of registrations.
	 */
	public void deleted(String pid) {
		unregister( );
	}
	
	/**
	 * Makes sure that all of the Services provided by Confirm are recorded into OSGi.
	 * This includes the Init service that places variables into the script execution context,
	 * as well as the SelectCommand that Confirm can process. 
	 * @param config The validated Confirm configuration.
	 */
	private void register(JSONObject config) {
		// Make sure & prevent other modifications from happening while this code is executing.
		synchronized (ConfirmManagedServiceFactory.class) {
			IInitProvider initProvider = new ConfirmInitProvider(config);
			initRegistration = context.registerService(IInitProvider.class.getName(), initProvider, null);

			Properties props = new Properties( );
			props.put("request.format", "json");
			// Requests carrying this id are routed to the processor registered below.
			props.put("request.id", "com.norbero.weave.confirm.SelectCommand");
			SelectCommandRequestProcessor processor = new SelectCommandRequestProcessor(this.context, config);
			selectCommandRegistration = context.registerService(IRequestProcessor.class.getName(), processor, props);
		}
	}
	
	/**
	 * Erases the OSGi registrations of any services that have been added therein.
	 */
	private void unregister( ) {
		// Make sure & prevent other modifications from happening while this code is executing.
		synchronized (ConfirmManagedServiceFactory.class) {
			if (initRegistration != null) {
				initRegistration.unregister( );
				initRegistration = null;
			}
			if (selectCommandRegistration != null) {
				selectCommandRegistration.unregister( );
				selectCommandRegistration = null;
			}
		}
	}
	
	/**
	 * Makes sure that all of the settings are correct, appropriate and complete.
	 * @param config The configuration to be verified.
	 * @return true if the configuration is valid, otherwise false.
	 */
	private boolean validConfig(JSONObject config) {
		// Accepts an array of entity objects or a single entity object; each must have string "id"
		// and "featuregroup" keys.
		Object entity = config.opt("entity");
		if (entity == null) {
			LOG.error("Confirm doesn't have any entities set");
			return false;
		} else if (!(entity instanceof JSONArray) && !(entity instanceof JSONObject)) {
			LOG.error("Confirm entities are not the correct type");
			return false;
		}

		try {
			// getString throws if a required key is missing
			if (entity instanceof JSONArray) {
				// An empty array passes validation and yields a processor with no mappings.
				for (int i = 0; i < ((JSONArray)entity).length( ); i++ ) {
					JSONObject j = ((JSONArray)entity).getJSONObject(i);
					j.getString("id");
					j.getString("featuregroup");
				}
			} else if (entity instanceof JSONObject) {
				((JSONObject)entity).getString("id");
				((JSONObject)entity).getString("featuregroup");
			}
			return true;
		} catch (JSONException jex) {
			LOG.error("Confirm entities are not correct", jex);
			return false;
		}
	}
}
