/*
 * Holds one static, application-wide ServerConfigurationService, created as a
 * ServerConfigurationLettoserver.
 */
package at.letto;

import at.letto.service.ServerConfigurationService;

import letto.ServerConfigurationLettoserver;

public class ServerConfiguration {
    public static ServerConfigurationService service = new ServerConfigurationLettoserver();
}
