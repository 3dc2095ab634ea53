package com.priritor.samlsso.toolbox.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A page: a GET renders the servlet's template as HTML. The template gets the request's context
 * path, from which it reaches this plugin's REST resources.
 */
public abstract class AbstractServlet extends HttpServlet {

    private final TemplateRenderer renderer;

    protected AbstractServlet(TemplateRenderer renderer) {
        this.renderer = renderer;
    }

    protected abstract String getTemplateName();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Map<String, Object> context = new HashMap<>();
        context.put("contextPath", request.getContextPath());

        response.setContentType("text/html;charset=UTF-8");
        renderer.render(getTemplateName(), context, response.getWriter());
    }
}
