/*
 * On start, registers a ConfirmManagedServiceFactory under this bundle's PID and opens a tracker
 * for the selection manager service; stop closes the tracker and clears the shared context. The
 * constructor stores the instance statically, so SelectCommandRequestProcessor reaches
 * updateSelection through getDefault.
 */
package com.norbero.weave.confirm;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.Operator;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	private static BundleContext context;
	/**
	 * Set only by the constructor, so getDefault returns null until the framework has created the
	 * activator.
	 */
	private static Activator instance;
	private static final String SERVICE_PID = "com.norbero.weave.confirm";
	private ServiceTracker selectionManagerTracker;

	static BundleContext getContext() {
		return context;
	}
	
	static Activator getDefault( ) {
		return instance;
	}
	
	public Activator() {
		instance = this;
	}
	
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		ManagedServiceFactory confirmManagedServiceFactory = new ConfirmManagedServiceFactory(context);
		Properties properties = new Properties();
		properties.put(Constants.SERVICE_PID, SERVICE_PID);
		context.registerService(ManagedServiceFactory.class.getName(), confirmManagedServiceFactory, properties);
		
		// No customizer is given; getService returns nothing until open has been called.
		selectionManagerTracker = new ServiceTracker(bundleContext, ISelectionManager.class.getName(), null);
		selectionManagerTracker.open();

	}
	
	
	public void stop(BundleContext bundleContext) throws Exception {
		// Assumes start ran, because the tracker is created there.
		selectionManagerTracker.close();
		context = null;
	}
	
	public int updateSelection(String entity, Collection<String> ids)
		throws IOException {
		// With no selection manager registered, getService yields null and the method reports 0
		// instead of failing.
		ISelectionManager selectionManager = (ISelectionManager)selectionManagerTracker.getService( );
		if (selectionManager != null) {
			// REPLACE passes the whole id collection, and the manager's returned count is handed
			// back as the selection size.
			return selectionManager.update(entity, Operator.REPLACE, ids);
		}
		return 0;
	}

}
