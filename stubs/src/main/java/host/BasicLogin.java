/*
 * Stand-in for the host product's login: HTTP Basic against the users of the data file (the
 * password of the user in the first directory holding the name). A page request without
 * credentials is asked to log in, a REST request without them is anonymous, wrong credentials get
 * 401. As the host's login does, a successful login is kept in the HTTP session, so the page's own
 * REST calls from the browser run as the logged-in user. The request's getRemoteUser() gives the
 * username.
 */
package host;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class BasicLogin implements Filter {

    private static final String SESSION_USER = "host.username";

    private final Map<String, String> passwordsByUsername;

    public BasicLogin(Map<String, String> passwordsByUsername) {
        this.passwordsByUsername = passwordsByUsername;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        final String authorization = request.getHeader("Authorization");

        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            final String[] credentials = decode(authorization.substring(6).trim());
            if (credentials == null || !credentials[1].equals(passwordsByUsername.get(credentials[0]))) {
                askForLogin(response);
                return;
            }
            request.getSession().setAttribute(SESSION_USER, credentials[0]);
            chain.doFilter(as(request, credentials[0]), response);
            return;
        }

        final HttpSession session = request.getSession(false);
        final Object username = session == null ? null : session.getAttribute(SESSION_USER);
        if (username != null) {
            chain.doFilter(as(request, (String) username), response);
        } else if (request.getRequestURI().startsWith("/plugins/servlet/")) {
            askForLogin(response);
        } else {
            chain.doFilter(request, response);
        }
    }

    /** Name and password, or null when the header is no valid Basic credential. */
    private static String[] decode(String encoded) {
        try {
            final String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            final int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void askForLogin(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"host\", charset=\"UTF-8\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private static HttpServletRequest as(HttpServletRequest request, String username) {
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return username;
            }
        };
    }
}
