// Stand-in for the host spatial server's request dispatch (not served): routes client requests
// over HTTP to the registered request processors, and shows and sets what the map client would.
package standin;

import com.norbero.server.processor.IRequestProcessor;
import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.ProvisioningException;
import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.Operator;
import com.norbero.server.selection.SelectionBuilder;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Under /host, for the user named by the parameter user (default guest), at the address the
 * request comes from:
 * POST request/ID runs the processor with request.id ID on the JSON body and replies its result;
 * GET selection/ENTITY replies the selected ids, POST selection/ENTITY replaces them with the
 * JSON array of the body; GET init replies what the init providers hand the client.
 */
public class HostServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private final transient BundleContext context;
    private final transient ISelectionManager selectionManager;
    private final transient Map<String, User> users = new HashMap<String, User>();

    public HostServlet(BundleContext context, ISelectionManager selectionManager)
    {
        this.context = context;
        this.selectionManager = selectionManager;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Read before any parameter, so that a form-encoded body is not taken as parameters
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        String name = request.getParameter("user") == null ? "guest" : request.getParameter("user");
        synchronized (users)
        {
            UserHolder.setUser(users.computeIfAbsent(name, n -> new User(n, request.getRemoteAddr())));
        }
        String[] path = String.valueOf(request.getPathInfo()).substring(1).split("/", 2);
        boolean post = "POST".equals(request.getMethod());
        Object reply;
        try
        {
            if (path[0].equals("request") && post)
            {
                ServiceReference<?> reference = processor(path[1]);
                if (reference == null)
                {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No processor for " + path[1]);
                    return;
                }
                reply = request(reference, new JSONObject(body.isEmpty() ? "{}" : body));
            }
            else if (path[0].equals("selection") && post)
            {
                List<String> ids = new ArrayList<String>();
                new JSONArray(body.isEmpty() ? "[]" : body).forEach(new SelectionBuilder(ids)::add);
                int size = selectionManager.update(path[1], Operator.REPLACE, ids);
                reply = new JSONObject().put("entity", path[1]).put("size", size);
            }
            else if (path[0].equals("selection"))
            {
                reply = selectionManager.collect(path[1]);
            }
            else if (path[0].equals("init"))
            {
                reply = initValues();
            }
            else
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }
        catch (InvalidSyntaxException | ProvisioningException | RuntimeException e)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.toString());
            return;
        }
        finally
        {
            UserHolder.setUser(null);
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(String.valueOf(toJson(reply)));
    }

    private Object request(ServiceReference<?> reference, JSONObject requestData) throws ServletException, IOException
    {
        IRequestProcessor processor = (IRequestProcessor) context.getService(reference);
        try
        {
            return processor.process(requestData);
        }
        finally
        {
            context.ungetService(reference);
        }
    }

    private ServiceReference<?> processor(String id) throws InvalidSyntaxException
    {
        ServiceReference<?>[] references = context.getServiceReferences(IRequestProcessor.class.getName(),
                "(&(request.format=json)(request.id=" + id + "))");
        return references == null ? null : references[0];
    }

    private JSONObject initValues() throws InvalidSyntaxException, ProvisioningException
    {
        JSONObject values = new JSONObject();
        ServiceReference<?>[] references = context.getServiceReferences(IInitProvider.class.getName(), null);
        for (ServiceReference<?> reference : references == null ? new ServiceReference<?>[0] : references)
        {
            IInitProvider provider = (IInitProvider) context.getService(reference);
            try
            {
                provider.populate((name, value) -> values.put(name, toJson(value)));
            }
            finally
            {
                context.ungetService(reference);
            }
        }
        return values;
    }

    /** A result as JSON: beans as objects of their getters, geometries as WKT. */
    static Object toJson(Object value)
    {
        if (value == null)
        {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean || value instanceof Enum)
        {
            return value;
        }
        if (value instanceof Geometry)
        {
            return ((Geometry) value).toText();
        }
        if (value instanceof Collection)
        {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value)
            {
                array.put(toJson(item));
            }
            return array;
        }
        JSONObject bean = new JSONObject();
        for (Method getter : value.getClass().getMethods())
        {
            String name = getter.getName();
            int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (start > 0 && name.length() > start && getter.getParameterCount() == 0 && getter.getDeclaringClass() != Object.class)
            {
                try
                {
                    bean.put(Character.toLowerCase(name.charAt(start)) + name.substring(start + 1), toJson(getter.invoke(value)));
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException("Unable to read " + name, e);
                }
            }
        }
        return bean;
    }
}
