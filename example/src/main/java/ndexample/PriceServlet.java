/*
 * Answers /price with 100 + 25 * id as plain text, with id defaulting to 1; for id=3 the body is
 * 175.
 */
package ndexample;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/** GET /price?id=N: what OrderServlet calls over HTTP. */
public class PriceServlet extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    int id = req.getParameter("id") == null ? 1 : Integer.parseInt(req.getParameter("id"));
    resp.setContentType("text/plain");
    resp.getWriter().write(String.valueOf(100 + 25 * id));
  }
}
