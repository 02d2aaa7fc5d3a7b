package plugins;

import java.io.Serializable;

/**
 * Session bean behind the JSF input of a plugin (its name is the handler name the plugin sets).
 * It holds the student's answer as text and the definition of the plugin being answered,
 * "className;#;name;#;params".
 */
public abstract class PluginHandlerInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pluginDef = "";

	public abstract String getAnswer();

	public abstract void setAnswer(String answer);

	/** HTML of an image shown with the input, "" for none. */
	public abstract String getImg();

	/** Takes the definition of the plugin being answered. */
	public void setPluginDef(String piDef) {
		// A null definition is stored as "", so getPluginDef never returns null and callers need
		// no null check.
		pluginDef = piDef == null ? "" : piDef;
	}

	public String getPluginDef() { return pluginDef; }
}
