/*
 * A request-scoped bean that holds one help string, which the help views display. Request
 * parameters pick the source: the parser's own help, a plugin's help from a reflectively built
 * instance, or an HTML resource under /help/de/. loadHelp turns a colon- and slash-separated
 * keyword into that resource name, while loadHelpNew sends the resolved name to the browser
 * through a PrimeFaces script instead. Whichever load method runs last in the request decides what
 * help holds.
 */
package melnoRa;

import at.letto.math.calculate.Calculate;

import daten.database.Question;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import letto.Conf;
import letto.moodle;

import org.primefaces.PrimeFaces;

import plugins.QuestionPlugin;

@Named("help")
@RequestScoped
public class HelpBean implements Serializable {
	
/*
 * Help Bean mit dem Kommandos auf allen Seiten der Jsf Anwendung ausführbar
 */
	
private static final long serialVersionUID = 4060724539929317264L;

	/**
	 * Stays the displayed value until a load method or the setter replaces it.
	 */
	private String help = "makeLetto";

	@Inject
	moodle m; 
	
	public void helpFile(String file) {
	}
	
	
	/**
	 * Navigation
	 */
	public void setHelpInView(String param) {
		help=param; 
		m.setViewName("help", "help","setHelpInView",moodle.param(param)); 		
	}
	
	public void reload() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String keyword = params.get("key");
		// The "/parser" prefix is tested before the general "/" branch, so "/parser" reaches the
		// parser help and not a plugin lookup.
		if (keyword.startsWith("/parser")) {
			loadParserHelp();
		} else if (keyword.startsWith("/")) {
			// The text after the slash is treated as a plugin type. The class needs a (String,
			// String) constructor, and any failure leaves help unchanged.
			String name = QuestionPlugin.getPluginClassName(keyword.substring(1));
			try {
				Class<?> c = Class.forName(name);
				Constructor<?> constructor = c.getConstructor(new Class[] { String.class, String.class } );
				QuestionPlugin pluginClass = (QuestionPlugin) constructor.newInstance("Plugin","" );
				loadPluginHelp(pluginClass);
				} catch (Exception e) {
			}
		} else {
			loadHelp(keyword);
		}
	}
	
	public void loadParserHelp() {
		help = Calculate.getParser().getHelp();
	}
	
	public void loadPluginHelp(QuestionPlugin pi) {
		help = pi.getHelp();
	}
	
	public void loadHelpInfo() {
		loadHelp("info");
		// Prepended after loadHelp, so the revision heading sits above the info page, or above the
		// bare escaped name when that page is missing.
		help = "<h3>Revision: "+Conf.getRevision()+"</h3>"+help;
	}
	
	public void loadHelpQuestion(Question q) {
		try {
			loadHelp(q.getQuestionType().toString());
		} catch (Exception e) {}
	}
	
	public void loadHelp(String keyword) {
		String[] word = keyword.split(":");
		// split drops trailing empty strings, so only a keyword made of colons alone yields zero
		// parts and is shown escaped as it is.
		if (word.length==0) { help=escapeHtml(keyword); return; }
		// Only the last colon segment counts, for example "a:b:question/calc" becomes
		// "question/calc".
		keyword=word[word.length-1];

		String[] parts=keyword.split("/");
		String erg="";  
		// Each segment after the first gets an upper-case first letter, so "question/calc" becomes
		// "questionCalc". An empty segment throws inside substring and is appended unchanged as
		// "".
		for(String p:parts) {
			if (erg.length()>0) {
				try {
					p = p.substring(0, 1).toUpperCase() + p.substring(1);
				} catch (Exception e) {}
			}
			erg+=p;
		} 

	    // A missing resource yields null, so the reader constructor throws and the catch falls
	    // back to the escaped name alone.
	    InputStream url = getClass().getResourceAsStream("/help/de/"+erg+".html"); 

		try (BufferedReader buffer = new BufferedReader(new InputStreamReader(url))) {
			// Only the name is escaped. The resource's HTML is inserted as it is.
			help = escapeHtml(erg)+"<br/>"+buffer.lines().collect(Collectors.joining("\n"));
		}catch (Exception e) {
			help = escapeHtml(erg);
		}
	}

	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(s).toCharArray()) {
			if (c=='\\' || c=='\'' || c=='"' || c=='<' || c=='>' || c<0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	
	public void loadHelpNew(String keyword) {
		String[] word = keyword.split(":");
		if (word.length==0) { help=keyword; return; }
		keyword=word[word.length-1];

		String[] parts=keyword.split("/");
		String erg="";  
		for(String p:parts) {
			if (erg.length()>0) {
				try {
					p = p.substring(0, 1).toUpperCase() + p.substring(1);
				} catch (Exception e) {}
			}
			erg+=p;
		} 

		// Names such as "inp12" open one fixed topic instead of the one returned by Conf.Help.
		if (erg.matches("inp[0-9]+")) {
			PrimeFaces.current().executeScript("openHelpInBrowser('Eingabe von Resultaten in Letto')");
		} else {
			PrimeFaces.current().executeScript("openHelpInBrowser('"+escapeJs(Conf.Help(erg))+"')");
		}
	}
	
	
	/**
	 * Kommando zum Aufruf eines DialogHelfers
	 */
	public void callHelpFromServer() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		loadHelp(params.get("id"));
	}

	/**
	 * Kommando zum Aufruf eines DialogHelfers
	 */
	public void callHelpFromServerNew() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		loadHelpNew(params.get("id"));
	}
	
	
	@PostConstruct
	public void init() {
	}
	

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}
}
