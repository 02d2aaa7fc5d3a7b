/*
 * Session-scoped bean "uhr" that keeps one user's answer text in time between requests.
 * getAnswer/setAnswer and getTime/setTime read and write that same field.
 */
package plugins.uhr;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import plugins.PluginHandlerInput;

@Named("uhr")
@SessionScoped
public class UhrHandler extends PluginHandlerInput implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String time;
	
	/**
	 * Kept apart from time, so setting it never changes the answer.
	 */
	private String initUhr;
	
	@Override
	public String getAnswer() {
		return time;
	}

	@Override
	public void setAnswer(String answer) {
		time = answer;
	}

	@Override
	public void setPluginDef(String piDef) {
		super.setPluginDef(piDef);
	}

	@Override
	public String getImg() {
		return "";
	}

	public String getInitUhr() {
		return initUhr;
	}

	public void setInitUhr(String initTime) {
		this.initUhr = initTime;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
