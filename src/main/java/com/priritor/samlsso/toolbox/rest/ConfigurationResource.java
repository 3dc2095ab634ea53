/*
 * Serves REST endpoints for system admins over the stored plugin configuration entries: listing
 * each known configuration version with whether it is stored, downloading one stored value as a
 * file, and deleting one. A static table maps each format version to its settings key and the
 * releases that used it. Entry 0 holds a comma list of legacy setting names, each stored under the
 * common prefix. Every endpoint first requires a remote user who is a system admin, answering 403
 * otherwise, and then reads or removes values through SettingsEditor.
 */
package com.priritor.samlsso.toolbox.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.samlsso.toolbox.Utils;
import com.priritor.samlsso.toolbox.configuration.Configuration;
import com.priritor.samlsso.toolbox.configuration.SettingsEditor;
import com.priritor.samlsso.toolbox.configuration.SettingsEditorException;
import com.priritor.samlsso.toolbox.configuration.SettingsItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * A resource of configurations.
 */
@Path("/configuration")
@Component
public class ConfigurationResource {

    /**
     * Prepended to each legacy setting name when checking or deleting it; the newer table keys
     * already contain it.
     */
    private static final String CONFIG_KEY_PREFIX = "com.priritor.atlasplugins.samlsso:";

    /**
     * Static and shared by all requests. getConfigurations sets each entry's stored flag in place,
     * so it is synchronized: this singleton component's calls refresh and serialise one at a time.
     */
    private final static List<Configuration> configurations = new ArrayList<>();

    static {
        // Version 0 stores its settings under separate names, so its key is a comma-separated list
        // rather than one settings key; getConfigurations and deleteConfiguration split it and add
        // the prefix to each part.
        configurations.add(new Configuration(0, "idpUrl,relayStateParameterName,useridTransformationRegex,useridTransformationReplacement,setLoginUrl,overrideLogOutURL,enableUserForLogin,logoutUrl,defaultRedirectUrl,groupsToAddUserTo,nonSsoUserAgents,nonSsoDestinations,errorPageTemplate,loggedOutPageTemplate,base64encodedCertificate,base64encodedIdPCertificate", "0.11.x and older"));
        configurations.add(new Configuration(1, CONFIG_KEY_PREFIX + "xmlConfiguration", "0.12.x - 0.14.x"));
        configurations.add(new Configuration(2, CONFIG_KEY_PREFIX + "2:xmlConfiguration", "0.15.x"));
        configurations.add(new Configuration(3, CONFIG_KEY_PREFIX + "3:xmlConfiguration", "2.0.x"));
        configurations.add(new Configuration(4, CONFIG_KEY_PREFIX + "4:xmlConfiguration", "2.1.x - 2.2.x"));
        configurations.add(new Configuration(5, CONFIG_KEY_PREFIX + "5:xmlConfiguration", "2.3.x"));
        configurations.add(new Configuration(6, CONFIG_KEY_PREFIX + "6:xmlConfiguration", "2.4.x - 3.0.x"));
        configurations.add(new Configuration(7, CONFIG_KEY_PREFIX + "7:xmlConfiguration", "3.1.x"));
        // Version 7 appears twice, once for the XML key and once for the JSON key, so the version
        // number alone does not identify an entry.
        configurations.add(new Configuration(7, CONFIG_KEY_PREFIX + "7:jsonConfiguration", "3.2.x (JSON V7)"));
        configurations.add(new Configuration(8, CONFIG_KEY_PREFIX + "8:jsonConfiguration", "3.2.x (JSON V8)"));
        configurations.add(new Configuration(9, CONFIG_KEY_PREFIX + "9:jsonConfiguration", "3.3.x - 3.6.x"));
        configurations.add(new Configuration(10, CONFIG_KEY_PREFIX + "10:jsonConfiguration", "4.0.x"));
        configurations.add(new Configuration(11, CONFIG_KEY_PREFIX + "11:jsonConfiguration", "5.0.x - 5.2.x"));
        configurations.add(new Configuration(12, CONFIG_KEY_PREFIX + "12:jsonConfiguration", "6.0.x - 6.2.x"));
        configurations.add(new Configuration(13, CONFIG_KEY_PREFIX + "13:jsonConfiguration", "6.3.x - 6.4.x"));
        configurations.add(new Configuration(14, CONFIG_KEY_PREFIX + "14:jsonConfiguration", "6.5.x - 6.9.x"));
        configurations.add(new Configuration(15, CONFIG_KEY_PREFIX + "15:jsonConfiguration", "6.10.x - ..."));
    }

    private final SettingsEditor settingsEditor;

    private final UserManager userManager;

    @Inject
    public ConfigurationResource(SettingsEditor settingsEditor, @ComponentImport UserManager userManager) {
        this.settingsEditor = settingsEditor;
        this.userManager = userManager;
    }

    @GET
    @Produces({"application/json"})
    public synchronized Response getConfigurations(@Context HttpServletRequest request) {
        UserProfile userProfile = userManager.getRemoteUser(request);

        // A missing user and a non-admin user both get 403 before any setting is read.
        if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        for (Configuration configuration : configurations) {
            // For the legacy entry the flag becomes true as soon as one of its names is stored;
            // the break keeps a later absent name from resetting it, and if none is stored the
            // last call leaves it false.
            if (configuration.getVersion() == 0) {
                String[] keys = configuration.getKey().split(",");
                for (String key : keys) {
                    configuration.setStored(settingsEditor.keyExists(CONFIG_KEY_PREFIX + key));

                    if (configuration.isStored()) {
                        break;
                    }
                }
            } else {
                configuration.setStored(settingsEditor.keyExists(configuration.getKey()));
            }
        }

        // The whole table with its refreshed flags is serialised; if serialisation fails, the body
        // is the error text from Utils.asJson, still sent with status 200.
        final String json = Utils.asJson(configurations);
        return Response.ok(json).build();
    }

    @GET
    @Path("/{key}")
    public Response getConfiguration(@Context HttpServletRequest request,
                                     @PathParam("key") final String key) {

        UserProfile userProfile = userManager.getRemoteUser(request);

        if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Any key may be requested here, not only keys from the table; keyExists also reports
        // false for a non-string value, which leads to 404.
        if (settingsEditor.keyExists(key)) {
            String mimeType = "text/plain";
            String extension = ".txt";

            // The format is chosen from the key suffix: a key ending in 15:jsonConfiguration gives
            // application/json and a file name of the key plus .json, while other keys keep
            // text/plain and .txt.
            if (key.contains(":jsonConfiguration")) {
                mimeType = "application/json";
                extension = ".json";
            } else if (key.contains(":xmlConfiguration")) {
                mimeType = "application/xml";
                extension = ".xml";
            }

            try {
                return Response.ok(settingsEditor.get(key).getValue())
                        .header("Content-Type", mimeType)
                        .header("Content-Disposition", "attachment; filename=\""+ key + extension + "\"")
                        .build();
            } catch (SettingsEditorException e) {
                // A SettingsEditorException from get becomes a 500 response with the exception
                // message as the body.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
            }
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @DELETE
    @Path("/{key}")
    public Response deleteConfiguration(@Context HttpServletRequest request,
                                        @PathParam("key") String key) {

        UserProfile userProfile = userManager.getRemoteUser(request);

        if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Unlike download, deletion is limited to keys in the table, so an unlisted key gives 400
        // rather than 404.
        boolean knownKey = isKnownKey(key);

        if (!knownKey) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The legacy entry matches only its full comma-separated key string, exactly as
        // getConfigurations lists it.
        if (key.equals(configurations.get(0).getKey())) { // is legacy configuration
            boolean notFound = true;
            String[] keys = key.split(",");
            for (String s : keys) {
                // Each present legacy name is removed separately; the response is 404 only when
                // none of them existed, and 204 otherwise.
                if (settingsEditor.keyExists(CONFIG_KEY_PREFIX + s)) {
                    settingsEditor.delete(new SettingsItem(CONFIG_KEY_PREFIX + s, null));
                    notFound = false;
                }
            }

            return notFound ? Response.status(Response.Status.NOT_FOUND).build() : Response.noContent().build();
        } else {
            if (settingsEditor.keyExists(key)) {
                settingsEditor.delete(new SettingsItem(key, null));
                return Response.noContent().build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }
    }

    /**
     * Linear scan over the table by exact key equality, stopping at the first match.
     */
    private boolean isKnownKey(@Nonnull String key) {
        boolean knownKey = false;
        for (Configuration configuration : configurations) {
            if (configuration.getKey().equals(key)) {
                knownKey = true;
                break;
            }
        }
        return knownKey;
    }

}
