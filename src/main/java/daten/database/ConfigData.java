/*
 * Read access to a named, typed configuration entry's text.
 */
package daten.database;

public interface ConfigData {
    public String getName();

    public GlobalConfig.ConfigTyp getTyp();

    public String getText();
}
