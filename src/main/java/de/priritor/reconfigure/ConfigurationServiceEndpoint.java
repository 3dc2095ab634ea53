/*
 * Answers GET reconfigure/{pluginFamily}: it picks the service for the family, builds the read
 * privilege from that service and the key query parameter, checks the remote user against it, and
 * only then builds and serializes the service's frontend DTO. Because the check throws before the
 * DTO is built, no page data is computed for a rejected request.
 */
package de.priritor.reconfigure;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.api.ConfigurationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Serves each configuration service's frontend DTO to the page of its plugin family.
 */
@Component
@Path("reconfigure")
@Produces({ MediaType.APPLICATION_JSON })
public class ConfigurationServiceEndpoint {

    private final List<ConfigurationService<?>> configurationServices;
    private final PrivilegeChecker privilegeChecker;

    @Autowired
    public ConfigurationServiceEndpoint(List<ConfigurationService<?>> configurationServices,
            PrivilegeChecker privilegeChecker) {
        this.configurationServices = configurationServices;
        this.privilegeChecker = privilegeChecker;
    }

    /**
     * 404 when no service has the family; 403 (through the exception mapper) when the remote
     * user lacks the privilege the service requires for reading.
     */
    @GET
    @Path("{pluginFamily}")
    public Response getFrontendDTO(@Context HttpServletRequest request,
            @PathParam("pluginFamily") String pluginFamily,
            @QueryParam("key") String key)
    throws InsufficientUserPrivilegeException {
        // Exact, case-sensitive match in the injected list's order; with two services of one
        // family only the first is reached.
        final Optional<ConfigurationService<?>> service = configurationServices.stream()
                .filter(candidate -> candidate.getPluginFamily().equals(pluginFamily))
                .findFirst();
        if (!service.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The key is null when the query has none; the checked user is handed on to the service.
        final UserProfile user = privilegeChecker.check(request, service.get().getRequiredPrivilege(
                privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, key));
        // Serialized by JSONUtil, so a DTO that can't be written surfaces as
        // IllegalArgumentException.
        return Response.ok(JSONUtil.asJson(service.get().getFrontendDTO(request, user, key)),
                MediaType.APPLICATION_JSON_TYPE).build();
    }
}
