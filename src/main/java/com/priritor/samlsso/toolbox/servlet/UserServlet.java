/*
 * Spring servlet component that passes the injected template renderer to AbstractServlet and names
 * user.vm as its template.
 */
package com.priritor.samlsso.toolbox.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class UserServlet extends AbstractServlet {

    @Inject
    public UserServlet(@ComponentImport TemplateRenderer renderer) {
        super(renderer);
    }

    @Override
    protected String getTemplateName() {
        return "user.vm";
    }

}
