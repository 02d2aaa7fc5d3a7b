package daten.database;

import java.io.Serializable;

/**
 * One input cell of a matrix answer, bound to an input field.
 */
public class Value implements Serializable {

	private static final long serialVersionUID = 1L;

	private String val = "";

	public Value() {
	}

	/**
	 * Only this constructor trims the value and turns null into "". setVal stores its argument as
	 * given.
	 */
	public Value(String val) {
		this.val = val == null ? "" : val.trim();
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}
}
