/*
 * Each test starts a fresh host through HostClient and borrows constants and helpers from
 * PluginJobsTest. It covers who may call the configuration routes, how the key suffix picks
 * content type and file extension, which keys delete accepts, and when the legacy entry still
 * counts as stored. It also covers how invalid, blank and padded filter values and the search
 * criteria change which of the seven sample users are found.
 */
package host;

import static host.HostClient.REST;
import static host.HostClient.json;
import static host.PluginJobsTest.PREFIX;
import static host.PluginJobsTest.entry;
import static host.PluginJobsTest.path;
import static host.PluginJobsTest.usernames;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the configuration resource and of the user browser's filter parameters, through the
 * host program with the sample data.
 */
class PluginRulesTest {

    HostClient client;

    @BeforeEach
    void start() throws Exception {
        client = new HostClient();
    }

    @AfterEach
    void stop() {
        client.close();
    }

    @Test
    void configurationResourceAnswersOnlySystemAdmins() throws Exception {
        final String xml = path(PREFIX + "6:xmlConfiguration");
        // Anonymous, "nobody" and "manager" all get 403 on listing, downloading and deleting,
        // while the system admin gets 200 on the same download.
        for (String user : new String[] {null, "nobody", "manager"}) {
            assertEquals(403, client.get(user, REST + "configuration").statusCode());
            assertEquals(403, client.get(user, xml).statusCode());
            assertEquals(403, client.send(user, "DELETE", xml, null).statusCode());
        }
        assertEquals(200, client.get("admin", xml).statusCode());
    }

    @Test
    void fileTypeFollowsTheKeySuffix() throws Exception {
        // An xmlConfiguration suffix yields application/xml and a .xml file name. A plain legacy
        // name yields text/plain, a .txt name and the raw value as the body. Key 9 gives 404.
        final HttpResponse<String> xml = client.get("admin", path(PREFIX + "6:xmlConfiguration"));
        assertTrue(xml.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
        assertTrue(xml.headers().firstValue("Content-Disposition").orElse("").endsWith(":6:xmlConfiguration.xml\""));
        final HttpResponse<String> legacyName = client.get("admin", path(PREFIX + "logoutUrl"));
        assertTrue(legacyName.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(legacyName.headers().firstValue("Content-Disposition").orElse("").endsWith(":logoutUrl.txt\""));
        assertEquals("https://idp.example.com/logout", legacyName.body());
        assertEquals(404, client.get("admin", path(PREFIX + "9:jsonConfiguration")).statusCode());
    }

    @Test
    void deleteTakesOnlyRegisteredKeysThatAreStored() throws Exception {
        // A single legacy name gives 400 on delete even though it is stored, and so does an
        // unprefixed name. Keys 9 and 8 give 404 instead of 400.
        assertEquals(400, client.send("admin", "DELETE", path(PREFIX + "logoutUrl"), null).statusCode());
        assertEquals(400, client.send("admin", "DELETE", path("idpUrl"), null).statusCode());
        assertEquals(404, client.send("admin", "DELETE", path(PREFIX + "9:jsonConfiguration"), null).statusCode());
        assertEquals(404, client.send("admin", "DELETE", path(PREFIX + "8:jsonConfiguration"), null).statusCode());
        final String xml = PREFIX + "6:xmlConfiguration";
        // Deleting one numbered key leaves others such as 15 readable.
        assertEquals(204, client.send("admin", "DELETE", path(xml), null).statusCode());
        assertFalse(entry(json(client.get("admin", REST + "configuration")), xml).get("stored").asBoolean());
        assertEquals(404, client.get("admin", path(xml)).statusCode());
        assertEquals(200, client.get("admin", path(PREFIX + "15:jsonConfiguration")).statusCode());
    }

    @Test
    void legacyEntryIsStoredWhileAnyOfItsNamesIs() throws Exception {
        // Removing only idpUrl through the editor keeps the legacy entry stored, because its other
        // names remain. Deleting the whole entry then removes logoutUrl as well.
        assertEquals(200, client.get("admin", path(PREFIX + "idpUrl")).statusCode());
        client.host.getBean(com.priritor.samlsso.toolbox.configuration.SettingsEditor.class)
                .delete(new com.priritor.samlsso.toolbox.configuration.SettingsItem(PREFIX + "idpUrl", null));
        assertTrue(entry(json(client.get("admin", REST + "configuration")), PluginJobsTest.LEGACY_KEY).get("stored").asBoolean());
        assertEquals(204, client.send("admin", "DELETE", path(PluginJobsTest.LEGACY_KEY), null).statusCode());
        assertEquals(404, client.get("admin", path(PREFIX + "logoutUrl")).statusCode());
    }

    @Test
    void filterParametersAreCheckedAndTrimmed() throws Exception {
        // Each of these is refused with 400: a malformed duration, "any" combined with a named
        // application or with "none", and "none-any" combined with "none". The case text is passed
        // as the assertion message.
        for (String invalid : new String[] {"lastActivityPeriod=P1X", "applicationAccess=any&applicationAccess=wiki",
                "applicationAccess=none&applicationAccess=any", "applicationAccess=none-any&applicationAccess=none"}) {
            assertEquals(400, client.get("admin", REST + "userbrowser/users?" + invalid).statusCode(), invalid);
        }
        // Padded values are trimmed, so " none " acts as none and " any" as any. A blank extra
        // applicationAccess value is ignored, leaving wiki. A trailing comma in notInGroups is
        // accepted. A blank contentPattern with none-any matches all 7 users.
        assertEquals(List.of("admin", "manager", "nobody"), usernames(client.findUsers("applicationAccess=%20none%20")));
        assertEquals(List.of("alice", "bob", "carol", "former"), usernames(client.findUsers("applicationAccess=%20any")));
        assertEquals(List.of("bob", "carol"), usernames(client.findUsers("applicationAccess=wiki&applicationAccess=%20")));
        assertEquals(List.of("former"), usernames(client.findUsers("inGroups=%20tracker-users&notInGroups=x,&activityStatus=false")));
        assertEquals(7, client.findUsers("applicationAccess=none-any&contentPattern=%20").get("result").get("total").asInt());
    }

    @Test
    void searchCriteriaReachTheDirectories() throws Exception {
        // -P1D finds bob and nobody, while P0D and P1D both find the other five. Adding
        // filterTimeSinceLastActivityByLogin narrows P1D to three users.
        assertEquals(List.of("bob", "nobody"), usernames(client.findUsers("lastActivityPeriod=-P1D")));
        assertEquals(List.of("admin", "alice", "carol", "former", "manager"), usernames(client.findUsers("lastActivityPeriod=P0D")));
        assertEquals(List.of("admin", "alice", "carol", "former", "manager"), usernames(client.findUsers("lastActivityPeriod=P1D")));
        assertEquals(List.of("alice", "former", "manager"),
                usernames(client.findUsers("lastActivityPeriod=P1D&filterTimeSinceLastActivityByLogin=true")));
        assertEquals(List.of("carol"), usernames(client.findUsers("directoryId=2")));
        // The content pattern matches regardless of case within directory 1. An exclusion key that
        // matches nobody is ignored while key-carol removes carol. An unknown result id gives 404.
        assertEquals(List.of("bob"), usernames(client.findUsers("contentPattern=WIKI&directoryId=1")));
        assertEquals(List.of("admin", "alice", "bob", "former", "manager", "nobody"),
                usernames(client.findUsers("exclusionKeys=key-carol&exclusionKeys=unknown-key")));
        assertEquals(404, client.get("admin", REST + "userbrowser/results?id=99").statusCode());
    }
}
