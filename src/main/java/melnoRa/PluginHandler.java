package melnoRa;

import at.letto.ServerConfiguration;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.service.ImageService;
import at.letto.tools.threads.LettoTimer;

import daten.database.Question;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.TestHandler;

import org.primefaces.PrimeFaces;

import plugins.PluginHandlerConfig;
import plugins.QuestionPlugin;
import plugins.QuestionPluginJSF;

/**
 * This is a session-scoped holder for the plugin list of the question returned by bp.getQ(). Most
 * calls swallow exceptions, so a failure leaves the state unchanged.
 */
@Named("plugin")
@SessionScoped
public class PluginHandler implements Serializable {

	private static final long serialVersionUID = -1952373215759756336L;

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	
	@Inject
	private LettoWeb bp;
	
	private String pluginImage;

	private QuestionPlugin loadedPlugin;
	private String pluginTyp;
	/**
	 * Aktualisiert das Plugin-Bild, wenn ein Plugin den Fokus bekommt
	 * @param pi
	 */
	public void pluginFocus(QuestionPlugin pi) {
		loadPluginImage(pi);
	}

	/**
	 * Erzeugt ein Plugin des angegebenen Typs als geladenes Plugin
	 * @param typ
	 */
	public void pluginChangeTyp(String typ) {
		try {
			// The question's plugins are loaded before the plugin of the requested type is
			// constructed.
			bp.getQ().loadPlugins();								
			String name = QuestionPlugin.getPluginClassName(typ);
			Class<?> c = Class.forName(name);
			Constructor<?> constructor = c.getConstructor(new Class[] { String.class, String.class } );
			// The new plugin gets the fixed name "PluginHelp" and an empty configuration, and
			// replaces loadedPlugin.
			loadedPlugin = (QuestionPlugin) constructor.newInstance("PluginHelp","" );
		} catch (Exception e) {
		}

	}
	
	/**
	 * Aktualisiert das Plugin-Bild nach einer Änderung des Plugins
	 * @param pi
	 */
	public void pluginChange(QuestionPlugin pi) {
		loadPluginImage(pi);
	}
	
	/**
	 * Öffnet die Hilfe zum Plugin im Browser
	 * @param pi
	 */
	public void pluginHelp(QuestionPlugin pi) {
		try {					
			String name = QuestionPlugin.getPluginClassName(pi.getTempTyp());
			Class<?> c = Class.forName(name);
			// The leading slash matches the prefix that HelpBean.reload treats as a plugin help
			// key.
			PrimeFaces.current().executeScript("openHelpInBrowser('/"+c.getSimpleName()+"')");
		} catch(Exception e) {
			
		}
	}
	
	// Dialogview 
	private String confDialView="";
	
	// Zusammenarbeit / Persistenz mit dem lettoWeb
	private LinkedHashMap<String, QuestionPlugin> pluginList;
	
	// Hilfklasse für den Konfigurationsdialog 
	private PluginHandlerConfig configHandler;		
	
	/**
	 * Laden des benötigten Plugins
	 * @param pi
	 */
	public void configPlugin(QuestionPlugin pi) {
		// Only plugins that name a JSF dialog resource are configured; any other plugin leaves
		// loadedPlugin and confDialView as they were.
		if (pi.getJsfRessourceConfigDialog()!=null && !pi.getJsfRessourceConfigDialog().isEmpty()) {
			loadedPlugin= pi;
			confDialView=pi.getJsfRessourceConfigDialog();
			String helpPage = pi.getTempTyp()+" Konfiguration";
			String script = "openDialogWithHelp('piConfDialog', '"+helpPage+"');";
			PrimeFaces.current().executeScript(script);
			if (pi instanceof QuestionPluginJSF) ((QuestionPluginJSF) pi).initConfigPlugin();
		}
	}
	
	/**
	 * Setzen der Parameter des Plugin Dialogfensters
	 * Name der Managed Bean PluginHandler!!!
	 * @param params
	 */
	public void setConfDialParam(String params) {
		if (loadedPlugin==null) return;
		// The handler is re-read from loadedPlugin on every call. Until a handler has been set,
		// getConfDialParam returns "".
		configHandler=loadedPlugin.getPluginHandlerConfig();
		if (configHandler==null) return;
		configHandler.setAnswer(params);
	}
	
	/**
	 * Lesen der benötigten Daten für den Dialog
	 * 
	 * @return
	 */
	public String getConfDialParam() {
		if (configHandler==null) return "";
		return configHandler.getAnswer(); 
	}
	
	/**
	 * Übernehmen der Änderungen
	 */
	public void storePluginParams() {
		// loadedPlugin must be non-null here.
		loadedPlugin.setTempConfig(getConfDialParam());
	}
	
	
	/**
	 * PluginImage zum Plugin aktualisieren
	 * @param plugin
	 */
	private void loadPluginImage(QuestionPlugin plugin) {
		pluginImage="";
		Question q = bp.getQ();
		if (plugin==null) {
			// Ist kein Plugin übergeben worden
			// => wenn es im Parpmeter String welche gibt nimm das erste
			// wenn keine gefunden werden=>return
			try {
				// This takes the first entry in insertion order. An empty or null list throws, the
				// exception is caught, and the method returns with an empty image.
				Map.Entry<String, QuestionPlugin> x = (Map.Entry<String, QuestionPlugin>) pluginList.entrySet().toArray()[0];
				plugin=x.getValue();
			} catch(Exception e) {
				
			}
		}
		if (plugin==null) return;
		String name = QuestionPlugin.getPluginClassName(plugin.getTempTyp());
		try {
			Class<?> c = Class.forName(name);
			Constructor<?> constructor = c.getConstructor(new Class[] { String.class, String.class } );
			// Double quotes are stripped from the configuration because getPluginString wraps each
			// configuration in quotes.
			QuestionPlugin pluginClass = (QuestionPlugin) constructor.newInstance(plugin.getName(),plugin.getTempConfig().replaceAll("\"","") );
			loadedPlugin=pluginClass;
			// The rebuilt instance replaces the entry with the same name. Replacing an existing
			// key in a LinkedHashMap keeps its position.
			pluginList.put(loadedPlugin.getName(), loadedPlugin);
			ImageService imgService = ServerConfiguration.service.getPluginImageService();
			FileDTO img = pluginClass.getImage("",q, imgService);
			pluginImage = imgService.getImageWeb(img, true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Liefert die Liste der Plugins in einem String Format zurück
	 * @return
	 */
	public String getPluginString() {
		StringBuilder sb = new StringBuilder();
		for (QuestionPlugin x: pluginList.values()) {
			if (sb.length()>0) sb.append(",");
			// Entries are written as [PI name type "config"] and separated by commas, for example
			// [PI Plugin1 T "a=1"],[PI Plugin2 T ""].
			sb.append("[PI ").append(x.getName()+" ").append(x.getTempTyp()+" ").append("\"" + x.getTempConfig().trim() + "\"").append("]");
		}
		return sb.toString();
	}
	
	/**
	 * Fügt ein weiteres Plugin zur Liste der Plugins hinzu
	 */
	public void addPlugin() {
		// pi is the same map object as pluginList, so put below changes pluginList directly.
		HashMap<String,QuestionPlugin> pi = pluginList; 
		QuestionPlugin pluginClass=null;
        String name = QuestionPlugin.getPluginClassName(pluginTyp);
        try {
			Class<?> c = Class.forName(name);
			Constructor<?> constructor = c.getConstructor(new Class[] { String.class, String.class } );
			String piName = "Plugin"+(pi.size()+1);
			// The default name is "Plugin" followed by size+1. If that name is taken, underscores
			// are appended until it is free, for example "Plugin3_".
			if (pi.containsKey(piName)) { while(pi.containsKey(piName)) piName+="_"; }
			pluginClass = (QuestionPlugin) constructor.newInstance(piName,"" );
			pi.put(pluginClass.getName(),pluginClass);
        } catch (Exception e) {}
	}
	
	/**
	 * Entfernt ein vorhandenes Plugin
	 */
	public void removePlugin(AjaxBehaviorEvent event) {
		Pattern p = Pattern.compile("plugin_form:pi:(?<nr>\\d+).*");
		Matcher m1 = p.matcher(event.getComponent().getClientId());
		if (m1.matches()) {
			int piNr = Integer.parseInt(m1.group("nr"));
			// The row number in the client id, for example "plugin_form:pi:2:del", selects the
			// entry at index 2 in insertion order. This relies on the table rows following the map
			// order.
			Map.Entry<String,QuestionPlugin> x=(Map.Entry<String,QuestionPlugin>)pluginList.entrySet().toArray()[piNr];
			pluginList.remove(x.getKey());
		}
	}
	
	/**
	 * Übernimmt die Plugineinstellungen und führt die Berechnung nach den Plug-Ins aus 
	 */
	public void ok() {
		Question q = bp.getQ();
		try {
			// The plugin string is stored first, then every plugin generates datasets under the
			// timer, then the context script and the preview run. Any exception skips all
			// remaining steps.
			q.setPlugins(getPluginString().trim());
			for(String piName:pluginList.keySet()) {
				TestHandler.execWithTimer(pluginList.get(piName), LettoTimer.getSelQuestionTimer(), "generateDatasets", q);
            }
			PrimeFaces.current().executeScript(q.getPluginContext());  /* bereitet die Umgebung auf */
			bp.paintVorschau(); /* führt dann PI mit der Umgebung aus */
		} catch (Exception e) {}
	}
	
	/**
	 * Laden des Dialogs
	 * und erstellen der notwendigen Plugin
	 */
	public void loadPlugins() {
		init();
		PrimeFaces.current().executeScript("openDialog('pluginDial');");
	}
	
	/**
	 * Lädt die Plugins der Frage
	 * Im Dialogfenster
	 */
	public void init() {
		if (bp.getQ()==null) return;
		try {
			pluginList=bp.getQ().getPluginList();			
			String[] x= QuestionPlugin.getPlugins();
			// The first available plugin type becomes loadedPlugin, and the image is cleared.
			if (x.length>0) pluginChangeTyp(x[0]);
			pluginImage="";
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * GETTER UND SETTER
	 * @return
	 */
	public String getPluginImage() {
		return pluginImage;
	}
	
	/**
	 * GETTER UND SETTER
	 */
	public void setPluginImage(String pluginImage) {
		this.pluginImage = pluginImage;
	}
	
	/**
	 * GETTER UND SETTER
	 * @return
	 */
	public String getPluginTyp() {
		return pluginTyp;
	}
	
	/**
	 * GETTER UND SETTER
	 */
	public void setPluginTyp(String pluginTyp) {
		this.pluginTyp = pluginTyp;
	}
	
	/**
	 * GETTER UND SETTER
	 * @return
	 */
	public String[] getPluginTypes() {
		return QuestionPlugin.getPlugins();
	}

	/**
	 * GETTER UND SETTER
	 * @return
	 */
	public HashMap<String, QuestionPlugin> getPluginList() {
		return pluginList;
	}
	
	/**
	 * GETTER UND SETTER
	 * @return
	 */
	public QuestionPlugin getLoadedPlugin() {
		return loadedPlugin;
	}
	
	/**
	 * GETTER UND SETTER
	 */
	public void setLoadedPlugin(QuestionPlugin loadedPlugin) {
		this.loadedPlugin = loadedPlugin;
	}
		
	/**
	 * GETTER UND SETTER
	 * @return
	 */
	public String getConfDialView() {
		return confDialView;
	}
	
	/**
	 * GETTER UND SETTER
	 */
	public void setConfDialView(String confDialView) {
		this.confDialView = confDialView;
	}
	
	/**
	 * GETTER UND SETTER
	 */
	public void setPluginList(LinkedHashMap<String, QuestionPlugin> pluginList) {
		this.pluginList = pluginList;
	}

}
