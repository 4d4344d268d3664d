// Stand-in for the host spatial server (not served): starts the real Apache Felix framework with
// the real Configuration Admin and HTTP service, registers the stand-in services, installs the
// three bundles and loads the sample in stubs/sample.
package standin;

import com.norbero.server.datasource.IDataSource;
import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.spatial.IEntityExtentProvider;
import com.norbero.server.spatial.IEntityGeometryProvider;
import com.norbero.server.spatial.operator.ISpatialOperationFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run from the project's root folder. Settings (system properties): host.port, the HTTP port on
 * 127.0.0.1 (8089); host.data, the folder of the database and the framework cache (target/host).
 */
public class Host
{
    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    /** The data source that the sample Authority configuration names. */
    public static final String DATASOURCE = "authority";

    private static final String[] BUNDLES = {
        "stubs/target/bundles/org.apache.felix.configadmin.jar",
        "stubs/target/bundles/org.apache.felix.http.jetty.jar",
        "authority/target/authority.jar",
        "confirm/target/confirm.jar",
        "hansen/target/hansen.jar" };

    /** Factory pid and sample file of each bundle's configuration. */
    private static final String[][] CONFIGURATIONS = {
        { "com.norbero.weave.authority", "stubs/sample/authority.json" },
        { "com.norbero.weave.confirm", "stubs/sample/confirm.json" },
        { "com.norbero.weave.hansen", "stubs/sample/hansen.json" } };

    /** The host's API and the libraries it shares with the bundles, exported by the system bundle. */
    private static final String SHARED_PACKAGES = String.join(",",
        "com.norbero.server.datasource", "com.norbero.server.map", "com.norbero.server.processor",
        "com.norbero.server.processor.json", "com.norbero.server.progress", "com.norbero.server.script.init",
        "com.norbero.server.selection", "com.norbero.server.selection.filter", "com.norbero.server.selection.transfer",
        "com.norbero.server.spatial", "com.norbero.server.spatial.operator", "com.norbero.server.spatial.utils",
        "com.norbero.server.user", "com.norbero.support.collections", "com.vividsolutions.jts.geom",
        "org.geotools.data", "org.opengis.feature", "org.opengis.filter", "org.opengis.filter.expression",
        "org.json;version=20231013.0.0", "org.slf4j;version=1.7.36", "org.slf4j.helpers;version=1.7.36",
        "org.slf4j.spi;version=1.7.36", "javax.servlet;version=3.1.0", "javax.servlet.http;version=3.1.0",
        "javax.servlet.annotation;version=3.1.0", "javax.servlet.descriptor;version=3.1.0");

    private final Framework framework;

    private Host(Framework framework)
    {
        this.framework = framework;
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.getInteger("host.port", 8089);
        Host host = start(Paths.get(System.getProperty("host.data", "target/host")), port);
        LOG.info("Host started on http://127.0.0.1:{}/host/", port);
        host.framework.waitForStop(0);
    }

    /** Starts the host with the sample loaded; its database and cache go into the data folder. */
    public static Host start(Path data, int port) throws Exception
    {
        FeatureStore.load(Paths.get("stubs/sample/features.json"));
        // The bulk update folder that the sample Authority configuration names
        Files.createDirectories(Paths.get("target/bulkupdate"));
        String url = "jdbc:h2:" + data.toAbsolutePath().resolve(DATASOURCE) + ";AUTO_SERVER=TRUE";
        try (Connection connection = DriverManager.getConnection(url, "sa", ""); Statement statement = connection.createStatement())
        {
            statement.execute("DROP ALL OBJECTS");
            statement.execute("RUNSCRIPT FROM 'authority/src/main/sql/authority.sql'");
            statement.execute("RUNSCRIPT FROM 'stubs/sample/letters.sql'");
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put(Constants.FRAMEWORK_STORAGE, data.resolve("felix").toString());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);
        properties.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA, "osgi.contract;osgi.contract=JavaServlet;version:Version=\"3.1\"");
        properties.put("org.apache.felix.http.host", "127.0.0.1");
        properties.put("org.osgi.service.http.port", String.valueOf(port));
        Framework framework = new FrameworkFactory().newFramework(properties);
        framework.start();
        Host host = new Host(framework);
        BundleContext context = host.getContext();

        SelectionManager selectionManager = new SelectionManager();
        context.registerService(ISelectionManager.class, selectionManager, null);
        context.registerService(new String[] { IEntityGeometryProvider.class.getName(), IEntityExtentProvider.class.getName(),
            ISpatialOperationFactory.class.getName() }, new SpatialServices(), null);
        Hashtable<String, Object> dataSource = new Hashtable<String, Object>();
        dataSource.put("id", DATASOURCE);
        context.registerService(IDataSource.class, () -> {
            Connection connection = DriverManager.getConnection(url, "sa", "");
            connection.setAutoCommit(false);
            return connection;
        }, dataSource);
        Hashtable<String, Object> servlet = new Hashtable<String, Object>();
        servlet.put("osgi.http.whiteboard.servlet.pattern", "/host/*");
        context.registerService(Servlet.class, new HostServlet(context, selectionManager), servlet);

        List<Bundle> bundles = new ArrayList<Bundle>();
        for (String bundle : BUNDLES)
        {
            bundles.add(context.installBundle(Paths.get(bundle).toUri().toString()));
        }
        for (Bundle bundle : bundles)
        {
            bundle.start();
        }
        for (String[] configuration : CONFIGURATIONS)
        {
            host.configure(configuration[0], new String(Files.readAllBytes(Paths.get(configuration[1])), StandardCharsets.UTF_8));
        }
        return host;
    }

    public BundleContext getContext()
    {
        return framework.getBundleContext();
    }

    /**
     * Gives Configuration Admin a new factory configuration of type config with the JSON text, and
     * returns it. Configuration Admin's types live in its bundle, so they are reached by reflection.
     */
    public Object configure(String factoryPid, String json) throws Exception
    {
        Object admin = configurationAdmin();
        Class<?> adminType = admin.getClass().getClassLoader().loadClass("org.osgi.service.cm.ConfigurationAdmin");
        Object configuration = adminType.getMethod("createFactoryConfiguration", String.class, String.class).invoke(admin, factoryPid, null);
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put("type", "config");
        properties.put("json", json);
        configurationType(configuration).getMethod("update", Dictionary.class).invoke(configuration, properties);
        return configuration;
    }

    /** Deletes a configuration that configure returned. */
    public void delete(Object configuration) throws Exception
    {
        configurationType(configuration).getMethod("delete").invoke(configuration);
    }

    private Object configurationAdmin()
    {
        ServiceReference<?> reference = getContext().getServiceReference("org.osgi.service.cm.ConfigurationAdmin");
        return getContext().getService(reference);
    }

    private static Class<?> configurationType(Object configuration) throws ClassNotFoundException
    {
        return configuration.getClass().getClassLoader().loadClass("org.osgi.service.cm.Configuration");
    }
}
