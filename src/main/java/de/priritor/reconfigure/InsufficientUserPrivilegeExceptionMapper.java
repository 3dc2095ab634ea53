package de.priritor.reconfigure;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * A REST request whose user lacks the privilege it needs is answered with 403.
 */
@Provider
@Component
public class InsufficientUserPrivilegeExceptionMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {

    @Override
    public Response toResponse(InsufficientUserPrivilegeException exception) {
        return Response.status(Response.Status.FORBIDDEN).build();
    }
}
