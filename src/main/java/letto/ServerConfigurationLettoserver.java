package letto;

import at.letto.service.ServerConfigurationService;
import at.letto.tools.service.ImageService;

import letto.config.application.ConfigApplication;

/** Dienste dieses Servers: die Bild-Ablagen, die ConfigApplication beim Start einrichtet */
public class ServerConfigurationLettoserver implements ServerConfigurationService {

	/**
	 * The static fields are read on every call, so values assigned later in ConfigApplication are
	 * returned.
	 */
	@Override
	public ImageService getImageService() { return ConfigApplication.imageService; }

	@Override
	public ImageService getPluginImageService() { return ConfigApplication.pluginImageService; }
}
