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
	private String className = "";
	private String pluginName = "";
	private String params = "";

	public abstract String getAnswer();

	public abstract void setAnswer(String answer);

	/** HTML of an image shown with the input, "" for none. */
	public abstract String getImg();

	/** Takes the plugin definition and splits it into class name, plugin name and parameters. */
	public void setPluginDef(String piDef) {
		pluginDef = piDef == null ? "" : piDef;
		String[] p = pluginDef.split(";#;", 3);
		className = p[0];
		pluginName = p.length > 1 ? p[1] : "";
		params = p.length > 2 ? p[2] : "";
	}

	public String getPluginDef() { return pluginDef; }
	public String getClassName() { return className; }
	public String getPluginName() { return pluginName; }
	public String getParams() { return params; }
}
