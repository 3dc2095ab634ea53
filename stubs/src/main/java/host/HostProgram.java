/*
 * Stand-in for the host product, which is not to be had: it loads the plug-in as the host would
 * and does no more. It reads the plug-in's atlassian-plugin.xml, creates the plug-in's components
 * with Spring beside the host's services (filled from a JSON data file), publishes the plug-in's
 * PluginEnabledEvent and serves the plug-in's servlets at /plugins/servlet<url-pattern> and its
 * REST module at /rest<path>/<version>/ with Jetty and Jersey, on localhost only.
 *
 * Usage: HostProgram <data.json> [port]; the port may also come from -Dhost.port (default 8090).
 */
package host;

import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Servlet;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class HostProgram {

    private static final Logger log = LoggerFactory.getLogger(HostProgram.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private HostProgram() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: HostProgram <data.json> [port]   (port also from -Dhost.port, default 8090)");
            System.exit(2);
        }
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("host.port", 8090);
        final RunningHost host = start(java.nio.file.Path.of(args[0]), port);
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
    }

    /** Starts the host with the data file's state; port 0 takes a free port. */
    public static RunningHost start(java.nio.file.Path dataFile, int port) throws Exception {
        final JsonNode data = JSON.readTree(dataFile.toFile());
        final Element plugin = readPluginDescriptor();

        final Server server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        final InMemoryPluginSettings settings = new InMemoryPluginSettings();
        // Non-text values are passed to put as the Map, List, Number or Boolean Jackson makes of
        // them; the host's PluginSettings.put accepts only Strings, Lists and Maps of Strings, and
        // Properties, and rejects numbers and booleans with IllegalArgumentException.
        data.path("pluginSettings").fields().forEachRemaining(setting -> settings.put(setting.getKey(),
                setting.getValue().isTextual() ? setting.getValue().asText() : JSON.convertValue(setting.getValue(), Object.class)));

        final InMemoryUserDirectories directories = new InMemoryUserDirectories();
        final List<Long> directoryOrder = new ArrayList<>();
        for (JsonNode directory : data.path("directories")) {
            directories.addDirectory(directory.get("id").asLong(), directory.get("name").asText(),
                    directory.path("writable").asBoolean(true));
            directoryOrder.add(directory.get("id").asLong());
        }
        // in the host's directory order, so a name held by several directories is the first one's
        final List<JsonNode> users = new ArrayList<>();
        data.path("users").forEach(users::add);
        users.sort(Comparator.comparingInt(user -> directoryOrder.indexOf(user.get("directory").asLong())));
        final Map<String, String> keysByUsername = new HashMap<>();
        final Map<String, String> passwordsByUsername = new HashMap<>();
        for (JsonNode user : users) {
            final String name = user.get("name").asText();
            final Map<String, Set<String>> attributes = new HashMap<>();
            user.path("attributes").fields().forEachRemaining(attribute ->
                    attributes.put(attribute.getKey(), strings(attribute.getValue())));
            directories.addUser(user.get("directory").asLong(), user.path("id").asText(UUID.randomUUID().toString()),
                    name, user.path("fullName").asText(null), user.path("email").asText(null),
                    user.path("active").asBoolean(true), attributes, strings(user.path("groups")));
            keysByUsername.putIfAbsent(name, user.get("key").asText());
            passwordsByUsername.putIfAbsent(name, user.path("password").asText());
        }
        data.path("applications").fields().forEachRemaining(application ->
                directories.addApplication(application.getKey(), strings(application.getValue())));

        final HostScheduler scheduler = new HostScheduler();
        final HostEventPublisher eventPublisher = new HostEventPublisher();
        final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        final RunningHost host = new RunningHost(server, connector, spring, scheduler);
        try {
            spring.registerBean(InMemoryUserDirectories.class, () -> directories);
            spring.registerBean(HostUserManager.class, () -> new HostUserManager(directories, keysByUsername,
                    strings(data.path("systemAdminGroups")), strings(data.path("adminGroups"))));
            spring.registerBean(InMemoryPluginSettings.class, () -> settings);
            spring.registerBean(HostScheduler.class, () -> scheduler);
            spring.registerBean(HostEventPublisher.class, () -> eventPublisher);
            spring.registerBean(VelocityTemplateRenderer.class, VelocityTemplateRenderer::new);
            // The UrlMode argument is ignored, so every mode gets the absolute localhost URL; the
            // host's ApplicationProperties gives a relative URL for RELATIVE.
            spring.registerBean(ApplicationProperties.class, () -> urlMode -> host.getBaseUrl());
            spring.scan("com.priritor", "de.priritor");
            spring.refresh();

            final String pluginKey = plugin.getAttribute("key");
            // Only this plug-in's enabled event is published, once, after all Spring components
            // exist; a real host publishes one for each plug-in it enables.
            eventPublisher.publish(new PluginEnabledEvent(() -> pluginKey));

            final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.setContextPath("/");
            context.addFilter(new FilterHolder(new BasicLogin(passwordsByUsername)), "/*",
                    EnumSet.of(DispatcherType.REQUEST));
            final NodeList servlets = plugin.getElementsByTagName("servlet");
            for (int i = 0; i < servlets.getLength(); i++) {
                final Element servlet = (Element) servlets.item(i);
                final ServletHolder holder = new ServletHolder((Servlet) spring.getBean(Class.forName(servlet.getAttribute("class"))));
                final NodeList urlPatterns = servlet.getElementsByTagName("url-pattern");
                for (int j = 0; j < urlPatterns.getLength(); j++) {
                    context.addServlet(holder, "/plugins/servlet" + urlPatterns.item(j).getTextContent().trim());
                }
            }
            final Element rest = (Element) plugin.getElementsByTagName("rest").item(0);
            final ResourceConfig resources = new ResourceConfig()
                    .property(ServerProperties.WADL_FEATURE_DISABLE, true)
                    .property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
            spring.getBeansWithAnnotation(Path.class).values().forEach(resources::register);
            spring.getBeansWithAnnotation(Provider.class).values().forEach(resources::register);
            context.addServlet(new ServletHolder(new ServletContainer(resources)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
            server.setHandler(context);
            server.start();
        } catch (Exception | Error e) {
            host.close();
            throw e;
        }
        log.info("Host serving plug-in {} at {}", plugin.getAttribute("key"), host.getBaseUrl());
        return host;
    }

    private static Element readPluginDescriptor() throws Exception {
        try (InputStream in = HostProgram.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    /** A JSON string or array of strings as a set. */
    private static Set<String> strings(JsonNode node) {
        final Set<String> values = new LinkedHashSet<>();
        if (node.isArray()) {
            node.forEach(value -> values.add(value.asText()));
        } else if (!node.isMissingNode() && !node.isNull()) {
            values.add(node.asText());
        }
        return values;
    }

    /** The running host: its port, and close() to stop Jetty and close the plug-in's Spring context. */
    public static final class RunningHost implements AutoCloseable {
        private final Server server;
        private final ServerConnector connector;
        private final AnnotationConfigApplicationContext spring;
        private final HostScheduler scheduler;

        private RunningHost(Server server, ServerConnector connector, AnnotationConfigApplicationContext spring,
                HostScheduler scheduler) {
            this.server = server;
            this.connector = connector;
            this.spring = spring;
            this.scheduler = scheduler;
        }

        public int getPort() {
            return connector.getLocalPort();
        }

        /** One of the plug-in's components or the host's services, as another plug-in would get it. */
        public <T> T getBean(Class<T> type) {
            return spring.getBean(type);
        }

        /** The URL the host serves, as ApplicationProperties gives it. */
        public String getBaseUrl() {
            return "http://localhost:" + getPort();
        }

        @Override
        public synchronized void close() {
            try {
                server.stop();
            } catch (Exception e) {
                log.warn("Stopping Jetty failed", e);
            }
            spring.close();
            scheduler.shutdown();
        }
    }
}
