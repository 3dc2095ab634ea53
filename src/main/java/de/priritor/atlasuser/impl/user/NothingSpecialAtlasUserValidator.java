/*
 * Exposes DefaultAtlasUserValidator's inherited behaviour unchanged as a Spring component that is
 * also exported as a service.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class NothingSpecialAtlasUserValidator extends DefaultAtlasUserValidator {


}
