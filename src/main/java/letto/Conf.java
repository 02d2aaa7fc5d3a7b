package letto;

import daten.database.GlobalConfig;
import daten.database.Schule;

import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.enterprise.inject.spi.CDI;

import letto.config.application.ConfigApplication;

/**
 * Statischer Zugriff auf die Einstellungen (GlobalConfig in der Datenbank, geladen von der
 * Anwendungs-Bean configGlobal), auf Texte aus dem Resource-Bundle letto/messages.properties und
 * auf Ressourcen im Klassenpfad.
 */
public class Conf {

    /** Anwendungs-Bean mit den Einstellungen; solange nicht gesetzt, wird sie über CDI gesucht */
    public static ConfigApplication config;

    private static ConfigApplication app() {
        // A set config field takes precedence. While it is null, every call looks the bean up
        // through CDI, which fails outside a running CDI container.
        return config != null ? config : CDI.current().select(ConfigApplication.class).get();
    }

    /** Text der globalen Einstellung key, null wenn es sie nicht gibt */
    public static String Get(String key) {
        GlobalConfig c = app().get(key, null);
        return c == null ? null : c.getText();
    }

    /** Setzt die Einstellung key der Schule (null: global) auf value und speichert sie */
    public static void setGlobal(String key, String value, Schule schule, String help) {
        // schule is passed on unchanged, so null writes the global setting.
        app().set(key, value, false, false, help, false, schule, false);
    }

    /** Text zum Schlüssel aus letto/messages.properties, der Schlüssel selbst wenn er fehlt */
    public static String Res(String key) {
        return res(key, key);
    }

    /** Titel der Hilfeseite zum Stichwort (Eintrag help.[Stichwort]), sonst das Stichwort */
    public static String Help(String key) {
        return res("help." + key, key);
    }

    /** Revision des Programms (Eintrag revision) */
    public static String getRevision() {
        return res("revision", "unbekannt");
    }

    /**
     * Both a missing bundle and a missing key raise MissingResourceException, so both return def.
     */
    private static String res(String key, String def) {
        try {
            return ResourceBundle.getBundle("letto.messages").getString(key);
        } catch (MissingResourceException e) {
            return def;
        }
    }

    /** Ressource im Wurzelverzeichnis des Klassenpfads, null wenn nicht vorhanden */
    public static InputStream getResourceAsStream(String name) {
        // The leading slash resolves name from the classpath root rather than relative to the
        // package letto.
        return Conf.class.getResourceAsStream("/" + name);
    }
}
