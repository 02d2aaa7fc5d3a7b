// Replacement for the unavailable library interface at.letto.service.ServerConfigurationService: written from its callers.
package at.letto.service;

import at.letto.tools.service.ImageService;

/** Dienste des Servers, ueber at.letto.ServerConfiguration.service erreichbar */
public interface ServerConfigurationService {

    /** Bilder der Fragen (Dateiname ist die MD5-Summe) */
    ImageService getImageService();

    /** Bilder der Plugins */
    ImageService getPluginImageService();
}
