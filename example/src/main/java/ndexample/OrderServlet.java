/*
 * Serves /order. It reads id, using 1 when the parameter is absent, then builds a plain-text body
 * from a JDBC lookup, an HTTP call to /price on the same port, a task on the shared pool and a
 * stock check, in that order. A failure in one of the first three steps stops the body there and
 * sets status 500 with an error line. A missing stock only changes the stock line. A non-numeric
 * id throws before the try block, so this method does not turn it into the error line.
 */
package ndexample;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** GET /order?id=N: the endpoint whose request the agent traces as one flowpath. */
public class OrderServlet extends HttpServlet {
  private final int port;
  private final ExecutorService pool;

  public OrderServlet(int port, ExecutorService pool) {
    this.port = port;
    this.pool = pool;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    int id = req.getParameter("id") == null ? 1 : Integer.parseInt(req.getParameter("id"));
    StringBuilder out = new StringBuilder();
    try {
      String[] item = loadItem(id);
      out.append("item=").append(item[0]).append('\n');
      out.append("price=").append(fetchPrice(id)).append('\n');
      // get() blocks the request thread until one of the pool's threads has built the receipt
      // text.
      Future<String> receipt = pool.submit(() -> "receipt-" + id + "-" + Thread.currentThread().getName());
      out.append("task=").append(receipt.get()).append('\n');
      try {
        // The stock of item i + 1 is seeded as i, so id=1 (teapot, stock 0) gives "stock=out of
        // stock: teapot" and id=2 gives "stock=ok".
        checkStock(item[0], Integer.parseInt(item[1]));
        out.append("stock=ok\n");
      } catch (IllegalStateException e) {
        out.append("stock=").append(e.getMessage()).append('\n');
      }
    } catch (Exception e) {
      resp.setStatus(500);
      out.append("error=").append(e).append('\n');
    }
    resp.setContentType("text/plain");
    resp.getWriter().write(out.toString());
  }

  /** The JDBC query: name and stock of one item. */
  String[] loadItem(int id) throws SQLException {
    try (Connection c = DriverManager.getConnection(ExampleApp.DB_URL);
         PreparedStatement ps = c.prepareStatement("SELECT name, stock FROM item WHERE id = ?")) {
      ps.setInt(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          // An unknown id yields name "none" with stock "0", so the body says "out of stock: none"
          // instead of failing.
          return new String[] {"none", "0"};
        }
        return new String[] {rs.getString(1), String.valueOf(rs.getInt(2))};
      }
    }
  }

  /** The outgoing HTTP call, to this same server on loopback. */
  String fetchPrice(int id) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/price?id=" + id).openConnection();
    try (InputStream in = con.getInputStream()) {
      // trim removes surrounding whitespace from the price text, for example "125".
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    } finally {
      con.disconnect();
    }
  }

  /** Throws when the item is out of stock; the caller catches it. */
  void checkStock(String name, int stock) {
    if (stock < 1) {
      throw new IllegalStateException("out of stock: " + name);
    }
  }
}
