/*
 * The small application the agent instruments (the host's part of the start, nothing more):
 * GET /order?id=N runs a JDBC query on an in-memory H2 database, calls /price on this same server
 * over HTTP, hands a task to a thread pool, and throws and catches an exception.
 *
 * Usage: java [-javaagent:...] -jar nd-example.jar [--port N]   (default 8080, on 127.0.0.1)
 */
package ndexample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class ExampleApp {
  static final String DB_URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

  public static void main(String[] args) throws Exception {
    int port = 8080;
    for (int i = 0; i + 1 < args.length; i++) {
      if ("--port".equals(args[i])) {
        port = Integer.parseInt(args[i + 1]);
      }
    }
    createItems();

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);

    ExecutorService pool = Executors.newFixedThreadPool(2);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.addServlet(new ServletHolder(new OrderServlet(port, pool)), "/order");
    context.addServlet(new ServletHolder(new PriceServlet()), "/price");
    server.setHandler(context);
    server.start();
    System.out.println("example listening on http://127.0.0.1:" + connector.getLocalPort() + "/order?id=1");
    server.join();
  }

  private static void createItems() throws Exception {
    try (Connection c = DriverManager.getConnection(DB_URL);
         Statement st = c.createStatement()) {
      st.execute("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(64), stock INT)");
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO item (id, name, stock) VALUES (?, ?, ?)")) {
        String[] names = {"teapot", "kettle", "mug"};
        for (int i = 0; i < names.length; i++) {
          ps.setInt(1, i + 1);
          ps.setString(2, names[i]);
          ps.setInt(3, i);
          ps.executeUpdate();
        }
      }
    }
  }
}
