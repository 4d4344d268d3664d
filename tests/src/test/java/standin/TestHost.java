package standin;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Assert;

/** The host that the job tests share, started once as the start command starts it, and its HTTP calls. */
public final class TestHost
{
    private static Host host;
    private static int port;
    private static final Path DATA = Paths.get(System.getProperty("host.data", "tests/target/host"));
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestHost()
    {
    }

    /** The started host, with every bundle's sample handlers registered. */
    public static synchronized Host get() throws Exception
    {
        // Synchronized, so the host starts only once, and every later call reuses it and its port.
        if (host == null)
        {
            // Binding port 0 gets a free port, and closing the socket releases it so the host can
            // bind it in turn.
            try (ServerSocket socket = new ServerSocket(0))
            {
                port = socket.getLocalPort();
            }
            host = Host.start(DATA, port);
            // Polls until all three sample handlers answer 200. A refused connection counts as
            // status 0, so a host that is still starting is simply polled again.
            await(() -> status("POST", "/host/request/com.norbero.authority.Get", "{}") == 200
                    && status("POST", "/host/request/com.norbero.hansen.Update", "{\"viewertype\":\"ASSET\",\"srcid\":\"\"}") == 200
                    && status("POST", "/host/request/com.norbero.weave.confirm.SelectCommand", "{\"content\":[]}") == 200);
        }
        return host;
    }

    /** Asserts that two JSON texts hold the same values, whatever the order of their keys. */
    public static void assertJson(String expected, Object actual)
    {
        // Parsing actual's text accepts both a JSON value and a string holding one.
        Object value = new JSONTokener(actual.toString()).nextValue();
        Object wanted = new JSONTokener(expected).nextValue();
        // The expected text must be a JSON object or array; any other value fails the cast.
        boolean same = wanted instanceof JSONObject ? ((JSONObject) wanted).similar(value) : ((JSONArray) wanted).similar(value);
        Assert.assertTrue("expected " + expected + " but was " + actual, same);
    }

    /** Sends a request for a user and returns the reply's body. */
    public static String request(String user, String requestId, String json) throws Exception
    {
        // The user and request id go into the path unescaped.
        return send("POST", "/host/request/" + requestId + "?user=" + user, json).body();
    }

    public static void select(String user, String entity, String... ids) throws Exception
    {
        send("POST", "/host/selection/" + entity + "?user=" + user, new JSONArray(ids).toString());
    }

    public static List<Object> selection(String user, String entity) throws Exception
    {
        return new JSONArray(send("GET", "/host/selection/" + entity + "?user=" + user, null).body()).toList();
    }

    public static HttpResponse<String> send(String method, String path, String body) throws Exception
    {
        get();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static int status(String method, String path, String body)
    {
        try
        {
            return send(method, path, body).statusCode();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** Waits up to ten seconds for the condition, as configurations are handed on asynchronously. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException
    {
        // 100 tries with 100 ms between them comes to about ten seconds, plus the time the
        // condition takes.
        for (int i = 0; i < 100; i++)
        {
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Gives Configuration Admin the configuration and waits for it to be handed on. */
    public static Object configure(String pid, String json) throws Exception
    {
        Object configuration = get().configure(pid, json);
        Thread.sleep(1000);
        return configuration;
    }

    /** Configures the sample again, after a test changed the configuration. */
    public static void restore(String pid, String sample) throws Exception
    {
        configure(pid, new String(Files.readAllBytes(Paths.get("stubs/sample", sample)), StandardCharsets.UTF_8));
    }

    /** Runs SQL statements against the host's database, as the Authority desktop would. */
    public static void sql(String... statements) throws Exception
    {
        try (Connection connection = connect(); Statement statement = connection.createStatement())
        {
            for (String sql : statements)
            {
                // Statements run in order on one connection, and the first failure stops the rest.
                statement.execute(sql);
            }
        }
    }

    /** The rows of a query, each as its columns joined by '|'. */
    public static List<String> rows(String query) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        try (Connection connection = connect(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query))
        {
            while (rs.next())
            {
                List<String> columns = new ArrayList<String>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    columns.add(rs.getString(i));
                }
                // A null column shows as "null", so the columns 1, NULL, x give "1|null|x".
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    private static Connection connect() throws Exception
    {
        get();
        // AUTO_SERVER=TRUE lets the tests open the H2 file while the host holds it open.
        return DriverManager.getConnection("jdbc:h2:" + DATA.toAbsolutePath().resolve(Host.DATASOURCE) + ";AUTO_SERVER=TRUE", "sa", "");
    }
}
