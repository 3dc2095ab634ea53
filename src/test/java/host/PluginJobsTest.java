/*
 * Exercises the plugin end to end over HTTP against a host started fresh from the sample data for
 * every test. The areas covered are the configuration list, download and delete; settings access
 * through the SettingsEditor bean; and the user browser's asynchronous search with result polling.
 * It also checks that concurrent result ids stay unique, that a running search can be cancelled,
 * and that single users can be read, edited and deleted. Some tests reach beans inside the host
 * through getBean to act like other plugins or to drive ResultManager and SchedulerManager
 * directly. PluginRulesTest reuses PREFIX, LEGACY_KEY, path, entry and usernames from here.
 */
package host;

import static host.HostClient.REST;
import static host.HostClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.priritor.samlsso.toolbox.configuration.SettingsEditor;
import com.priritor.samlsso.toolbox.configuration.SettingsItem;

import de.priritor.userbrowser.rest.ui.ResultManager;
import de.priritor.userbrowser.rest.ui.job.AbstractJob;
import de.priritor.userbrowser.scheduler.SchedulerManager;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test a job, through the host program with the sample data, as the pages call it.
 */
class PluginJobsTest {

    /**
     * Namespace in front of every stored configuration key used here. Numbered entries follow it
     * as a number, a colon and a type name such as xmlConfiguration or jsonConfiguration.
     */
    static final String PREFIX = "com.priritor.atlasplugins.samlsso:";
    /**
     * The legacy configuration is listed as one entry whose key is its setting names joined by
     * commas. Each name, prefixed with PREFIX, can also be read on its own, as the tests do with
     * idpUrl and logoutUrl.
     */
    static final String LEGACY_KEY = "idpUrl,relayStateParameterName,useridTransformationRegex,useridTransformationReplacement,"
            + "setLoginUrl,overrideLogOutURL,enableUserForLogin,logoutUrl,defaultRedirectUrl,groupsToAddUserTo,nonSsoUserAgents,"
            + "nonSsoDestinations,errorPageTemplate,loggedOutPageTemplate,base64encodedCertificate,base64encodedIdPCertificate";

    /**
     * A new host for each test keeps deletions and edits made by one test from reaching the next.
     */
    HostClient client;

    @BeforeEach
    void start() throws Exception {
        client = new HostClient();
    }

    @AfterEach
    void stop() {
        client.close();
    }

    static String path(String key) {
        // URLEncoder follows form encoding and turns a space into "+", which a URL path would read
        // as a literal plus. Replacing it with %20 keeps such a key intact, while colons and
        // commas are percent-encoded by URLEncoder itself.
        return REST + "configuration/" + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static JsonNode entry(JsonNode configurations, String key) {
        // Linear search by key. A missing entry throws AssertionError, so the test fails at once
        // instead of working on null.
        for (JsonNode configuration : configurations) {
            if (configuration.get("key").asText().equals(key)) {
                return configuration;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    @Test
    void openTheConfigurationPage() throws Exception {
        // The servlet page answers an anonymous call with 401, while the REST routes answer
        // anonymous calls with 403 in the permission tests.
        assertEquals(401, client.get(null, "/plugins/servlet/samlsso-toolbox/configuration").statusCode());
        final HttpResponse<String> page = client.get("admin", "/plugins/servlet/samlsso-toolbox/configuration");
        assertEquals(200, page.statusCode());
        // The page only has to mention the REST configuration path that its script loads the list
        // from.
        assertTrue(page.body().contains("/rest/samlsso-toolbox/1.0/configuration"));
    }

    @Test
    void listTheStoredConfigurations() throws Exception {
        final JsonNode list = json(client.get("admin", REST + "configuration"));
        // All 17 known entries are listed, including unstored ones such as 7 and 8, each with a
        // stored flag. A non-admin user gets 403.
        assertEquals(17, list.size());
        assertTrue(entry(list, LEGACY_KEY).get("stored").asBoolean());
        assertTrue(entry(list, PREFIX + "6:xmlConfiguration").get("stored").asBoolean());
        assertFalse(entry(list, PREFIX + "8:jsonConfiguration").get("stored").asBoolean());
        assertFalse(entry(list, PREFIX + "7:xmlConfiguration").get("stored").asBoolean());
        assertEquals(403, client.get("manager", REST + "configuration").statusCode());
    }

    @Test
    void downloadOneConfiguration() throws Exception {
        final HttpResponse<String> download = client.get("admin", path(PREFIX + "15:jsonConfiguration"));
        assertEquals(200, download.statusCode());
        assertTrue(download.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        // The download file name is the key plus the extension chosen from its suffix, here .json.
        assertEquals("attachment; filename=\"" + PREFIX + "15:jsonConfiguration.json\"",
                download.headers().firstValue("Content-Disposition").orElse(null));
        assertTrue(download.body().contains("idp.example.com/sso"));
        // Key 8 is listed but not stored, so downloading it gives 404.
        assertEquals(404, client.get("admin", path(PREFIX + "8:jsonConfiguration")).statusCode());
    }

    @Test
    void deleteTheLegacyConfigurationNameByName() throws Exception {
        // Deleting the legacy entry removes every one of its single settings, so idpUrl and
        // logoutUrl both give 404. A second delete finds nothing stored and gives 404.
        assertEquals(204, client.send("admin", "DELETE", path(LEGACY_KEY), null).statusCode());
        assertEquals(404, client.get("admin", path(PREFIX + "idpUrl")).statusCode());
        assertEquals(404, client.get("admin", path(PREFIX + "logoutUrl")).statusCode());
        assertFalse(entry(json(client.get("admin", REST + "configuration")), LEGACY_KEY).get("stored").asBoolean());
        assertEquals(404, client.send("admin", "DELETE", path(LEGACY_KEY), null).statusCode());
    }

    @Test
    void otherPluginsReadAndWriteSettingsItems() throws Exception {
        // getBean returns the editor that other plugins call, so its writes are visible to the
        // REST download at once.
        final SettingsEditor editor = client.host.getBean(SettingsEditor.class);
        final String key = PREFIX + "7:xmlConfiguration";
        assertFalse(editor.keyExists(key));
        editor.update(new SettingsItem(key, "<configuration/>"));
        assertEquals("<configuration/>", editor.get(key).getValue());
        assertEquals("<configuration/>", client.get("admin", path(key)).body());
        // Delete needs only the key, so the value is null. Afterwards get returns null rather than
        // an empty item.
        editor.delete(new SettingsItem(key, null));
        assertFalse(editor.keyExists(key));
        assertEquals(null, editor.get(key));
    }

    @Test
    void openTheUserPageWithTheDirectoryList() throws Exception {
        assertEquals(200, client.get("admin", "/plugins/servlet/samlsso-toolbox/user").statusCode());
        // restBasePath comes back relative to the host. The directory list ends with a synthetic
        // "All" entry whose value is -3.
        final JsonNode dto = json(client.get("admin", REST + "reconfigure/UserBrowser"));
        assertEquals("/rest/samlsso-toolbox/1.0/", dto.get("restBasePath").asText());
        final List<String> labels = new ArrayList<>();
        dto.get("directories").forEach(directory -> labels.add(directory.get("label").asText() + "=" + directory.get("value")));
        assertEquals(List.of("Internal directory=1", "Read-only directory=2", "All=-3"), labels);
    }

    @Test
    void findUsersWithFiltersAndPaging() throws Exception {
        // Groups may be passed comma-separated. The first reply is always NEW, with an absolute
        // refreshUrl under the host base URL pointing at the results route.
        final JsonNode started = json(client.get("admin", REST + "userbrowser/users?inGroups=tracker-users,wiki-users"));
        assertEquals("NEW", started.get("status").asText());
        assertTrue(started.get("refreshUrl").asText().startsWith(client.host.getBaseUrl() + REST + "userbrowser/results?id="));

        // The same groups in repeated-parameter form. Four users match, and limit 2 with page 1
        // gives offset 1 * 2 = 2, so the third and fourth users, carol and former, are returned.
        final JsonNode done = client.findUsers("inGroups=tracker-users&inGroups=wiki-users&limit=2&page=1&directoryId=-3");
        assertEquals("DONE", done.get("status").asText());
        assertEquals(4, done.get("result").get("total").asInt());
        assertEquals(List.of("carol", "former"), usernames(done));
        final JsonNode carol = done.get("result").get("entries").get(0);
        assertEquals("Read-only directory", carol.get("directoryName").asText());
        assertFalse(carol.get("directoryWritable").asBoolean());
        assertEquals("key-carol", carol.get("userKey").asText());

        // A period that is not an ISO-8601 duration is refused with 400 before any search starts.
        assertEquals(400, client.get("admin", REST + "userbrowser/users?lastActivityPeriod=30days").statusCode());
    }

    @Test
    void searchesStartedTogetherGetTheirOwnResults() throws Exception {
        // Eight threads each ask the shared ResultManager for 500 ids. Collecting them into a set
        // of size 8 * 500 = 4000 shows that no id was handed out twice.
        final ResultManager results = client.host.getBean(ResultManager.class);
        // The job body is empty because only id allocation is under test.
        final AbstractJob job = new AbstractJob(results) {
            @Override
            public void processSchedulerJob(com.atlassian.scheduler.JobRunnerRequest request) {
            }
        };
        final Set<Integer> ids = ConcurrentHashMap.newKeySet();
        final ExecutorService pool = Executors.newFixedThreadPool(8);
        final List<Future<?>> starts = new ArrayList<>();
        for (int thread = 0; thread < 8; thread++) {
            starts.add(pool.submit(() -> {
                for (int i = 0; i < 500; i++) {
                    ids.add(results.initiateResult(job));
                }
            }));
        }
        for (Future<?> start : starts) {
            start.get();
        }
        pool.shutdown();
        assertEquals(4000, ids.size());
    }

    @Test
    void cancelARunningSearch() throws Exception {
        final ResultManager results = client.host.getBean(ResultManager.class);
        final CountDownLatch running = new CountDownLatch(1);
        // The job signals that it has started, then spins until it is terminated or interrupted,
        // so the result stays RUNNING until the cancel request.
        final AbstractJob job = new AbstractJob(results) {
            @Override
            public void processSchedulerJob(com.atlassian.scheduler.JobRunnerRequest request) {
                running.countDown();
                while (!isTerminated() && !Thread.currentThread().isInterrupted()) {
                    Thread.onSpinWait();
                }
            }
        };
        final int resultId = results.initiateResult(job);
        // The resultId parameter links the scheduled job to the result that the results route
        // reports on.
        client.host.getBean(SchedulerManager.class).schedule(Schedule.runOnce(null), job, "find-users", Map.of("resultId", resultId));
        assertTrue(running.await(10, TimeUnit.SECONDS));

        assertEquals("RUNNING", json(client.get("admin", REST + "userbrowser/results?id=" + resultId)).get("status").asText());
        // The cancel reply carries the new status, and the job itself then sees isTerminated as
        // true, which also ends its spin loop.
        final HttpResponse<String> cancelled = client.send("admin", "POST", REST + "userbrowser/results/cancel?resultId=" + resultId, null);
        assertEquals("CANCELLED", json(cancelled).get("status").asText());
        assertTrue(job.isTerminated());
    }

    @Test
    void readOneUserByIdOrByUsername() throws Exception {
        // Reading by username with directory -1 and by ATTR_ID with directory 1 must give
        // identical JSON. The same id in directory 2 gives 404, and a request with neither id nor
        // username gives 400.
        final JsonNode byName = json(client.get("admin", REST + "userbrowser/atlasuser?username=alice&directory=-1"));
        assertEquals("[\"Alice Tracker\"]", byName.get("attributes").get("ATTR_FULLNAME").toString());
        final String id = byName.get("attributes").get("ATTR_ID").get(0).asText();
        final JsonNode byId = json(client.get("admin", REST + "userbrowser/atlasuser?id=" + id + "&directory=1"));
        assertEquals(byName, byId);
        assertEquals(404, client.get("admin", REST + "userbrowser/atlasuser?id=" + id + "&directory=2").statusCode());
        assertEquals(400, client.get("admin", REST + "userbrowser/atlasuser?directory=1").statusCode());
    }

    @Test
    void editOneUser() throws Exception {
        // The JSON from the read route is posted back unchanged except for ATTR_FULLNAME, so
        // reading and updating share one shape. A later search shows the new full name.
        final ObjectNode alice = (ObjectNode) json(client.get("admin", REST + "userbrowser/atlasuser?username=alice&directory=1"));
        final ObjectNode attributes = (ObjectNode) alice.get("attributes");
        attributes.putArray("ATTR_FULLNAME").add("Alice Renamed");
        final JsonNode updated = json(client.send("admin", "POST", REST + "userbrowser/atlasuser", alice.toString()));
        assertTrue(updated.get("success").asBoolean());
        assertEquals(List.of("Alice Renamed"), fullNames(client.findUsers("contentPattern=alice")));

        // A blank email is refused. validationErrors is keyed by the attribute name that failed.
        attributes.putArray("ATTR_EMAIL").add(" ");
        final JsonNode refused = json(client.send("admin", "POST", REST + "userbrowser/atlasuser", alice.toString()));
        assertEquals("VALIDATION_FAILED", refused.get("errorType").asText());
        assertTrue(refused.get("validationErrors").has("ATTR_EMAIL"));
    }

    @Test
    void deleteOneUser() throws Exception {
        // The id is resolved by username first. The first delete gives 204 and the second 404
        // because bob is gone. carol lives in the read-only directory 2, so deleting her gives 400
        // with DIRECTORY_READ_ONLY.
        final String bob = REST + "userbrowser/atlasuser?id=" + userId("bob") + "&directory=1";
        assertEquals(204, client.send("admin", "DELETE", bob, null).statusCode());
        assertEquals(404, client.send("admin", "DELETE", bob, null).statusCode());
        final HttpResponse<String> readOnly = client.send("admin", "DELETE",
                REST + "userbrowser/atlasuser?id=" + userId("carol") + "&directory=2", null);
        assertEquals(400, readOnly.statusCode());
        assertEquals("DIRECTORY_READ_ONLY", json(readOnly).get("errorType").asText());
    }

    @Test
    void resultsCleanUpIsScheduledOnceThePluginIsEnabled() {
        // The cleanup job is found by the fragment in its job id among the jobs registered under
        // the manager's runner key.
        final SchedulerService scheduler = client.host.getBean(SchedulerService.class);
        assertTrue(scheduler.getJobsByJobRunnerKey(JobRunnerKey.of(SchedulerManager.class.getName())).stream()
                .anyMatch(job -> job.getJobId().toString().contains(":clean-old-rest-results:")));
    }

    @Test
    void everyUserBrowserRouteRefusesAUserWhoIsNoSystemAdmin() throws Exception {
        // "manager" is a logged-in user without system admin rights, and null is anonymous. Both
        // get 403 on all six routes even for ids that need not exist, so the permission check
        // answers before any lookup.
        for (String user : new String[] {"manager", null}) {
            assertEquals(403, client.get(user, REST + "userbrowser/users").statusCode());
            assertEquals(403, client.get(user, REST + "userbrowser/results?id=1").statusCode());
            assertEquals(403, client.send(user, "POST", REST + "userbrowser/results/cancel?resultId=1", null).statusCode());
            assertEquals(403, client.get(user, REST + "userbrowser/atlasuser?username=alice").statusCode());
            assertEquals(403, client.send(user, "POST", REST + "userbrowser/atlasuser", "{}").statusCode());
            assertEquals(403, client.send(user, "DELETE", REST + "userbrowser/atlasuser?id=u-admin&directory=1", null).statusCode());
        }
        assertEquals(403, client.get("nobody", REST + "reconfigure/UserBrowser").statusCode());
    }

    /**
     * Looks the user up by username with directory -1 and returns the first value of ATTR_ID.
     */
    String userId(String username) throws Exception {
        return json(client.get("admin", REST + "userbrowser/atlasuser?username=" + username + "&directory=-1"))
                .get("attributes").get("ATTR_ID").get(0).asText();
    }

    /**
     * Keeps the order of the result entries, so callers compare against ordered lists.
     */
    static List<String> usernames(JsonNode done) {
        final List<String> names = new ArrayList<>();
        done.get("result").get("entries").forEach(entry -> names.add(entry.get("username").asText()));
        return names;
    }

    static List<String> fullNames(JsonNode done) {
        final List<String> names = new ArrayList<>();
        done.get("result").get("entries").forEach(entry -> names.add(entry.get("fullName").asText()));
        return names;
    }
}
