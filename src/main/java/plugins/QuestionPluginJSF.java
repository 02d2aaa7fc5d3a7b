package plugins;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

/**
 * Plugin whose answer is entered on its own JSF page. The page is served by a session bean
 * (PluginHandlerInput) named like the handler name of the plugin.
 */
public abstract class QuestionPluginJSF extends QuestionPlugin {

	private String jsfRessourceInput = "";
	private String jsfRessourceResult = "";
	private String handlerNameInput = "";

	public QuestionPluginJSF(String name, String config) {
		super(name, config);
		// Called from this constructor, so the overrides run before the subclass's own field
		// initializers.
		setRessourceInput();
		setHandlerNameInput();
	}

	/** Sets the pages of the input and of the result view. */
	public abstract void setRessourceInput();

	/** Sets the bean name of the input handler. */
	public abstract void setHandlerNameInput();

	@Override
	public InputElement getInputElement() {
		return InputElement.JSF;
	}

	/** "className;#;name;#;params", the definition the input handler is given. */
	public String getPluginDef() {
		// For example "plugins.uhr.Uhr;#;U1;#;cfg". name and config are never null here.
		return getClass().getName() + ";#;" + name + ";#;" + config;
	}

	/** The session bean named by the handler name, null if there is none. */
	public PluginHandlerInput getPluginHandler() {
		try {
			BeanManager bm = CDI.current().getBeanManager();
			// With no bean of that name next() throws and null is returned. With several beans the
			// first is taken.
			Bean<?> bean = bm.getBeans(handlerNameInput).iterator().next();
			CreationalContext<?> ctx = bm.createCreationalContext(bean);
			return (PluginHandlerInput) bm.getReference(bean, PluginHandlerInput.class, ctx);
		} catch (Exception e) {
			return null;
		}
	}

	/** Hands the definition of this plugin to its handler before the configuration dialog opens. */
	public void initConfigPlugin() {
		PluginHandlerInput h = getPluginHandler();
		// Without a handler bean nothing is handed over.
		if (h != null) h.setPluginDef(getPluginDef());
	}

	public String getJsfRessourceInput() { return jsfRessourceInput; }
	public void setJsfRessourceInput(String jsfRessourceInput) { this.jsfRessourceInput = jsfRessourceInput; }
	public String getJsfRessourceResult() { return jsfRessourceResult; }
	public void setJsfRessourceResult(String jsfRessourceResult) { this.jsfRessourceResult = jsfRessourceResult; }
	public String getHandlerNameInput() { return handlerNameInput; }
	public void setHandlerNameInput(String handlerNameInput) { this.handlerNameInput = handlerNameInput; }
}
