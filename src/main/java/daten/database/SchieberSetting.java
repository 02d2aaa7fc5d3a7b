/*
 * Holds slider bounds, each a label and a number, parsed from a string of the form
 * label:value;label:value, so "Kalt:0;Heiss:40" gives min "Kalt" at 0.0 and max "Heiss" at 40.0.
 * Input that is null, empty or not exactly two parts keeps the defaults Min./0.0 and Max./100.0
 * without any message.
 */
package daten.database;

import letto.components.Msg;

public class SchieberSetting {
	String min="Min.";
	double minVal = 0.0;
	String max="Max.";
	double maxVal= 100.0;
	
	public SchieberSetting(String inp) {
		if ( (inp != null) && !inp.isEmpty()) {
			String[] x = inp.split(";");
			if ( x.length == 2 ) {
				String errMsg="";
				try {
					Paar p = new Paar(x[0]);
					// Each half is applied on its own, so a valid minimum is kept even when the
					// maximum is malformed and reported.
					if ( p.name != null ) {min=p.name;minVal=p.val;} else errMsg = "Fehlerhafte Minimalwert-Definition: ("+x[0]+") ";
					p = new Paar(x[1]);
					if ( p.name != null ) {max=p.name;maxVal=p.val;} else errMsg += "Fehlerhafte Maximalwert-Definition: ("+x[1]+") ";
				}
				catch ( Exception e) {
					Msg.err("Fehlerhafte Definition der Schiebereinstellungen!","");
					return;
				}
				if ( !errMsg.isEmpty() ) Msg.err("Fehlerhafte Definition der Schiebereinstellungen!",errMsg);
			}
		}
	}

	public String getMin() {
		return min;
	}

	public double getMinVal() {
		return minVal;
	}

	public String getMax() {
		return max;
	}

	public double getMaxVal() {
		return maxVal;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public void setMinVal(double minVal) {
		this.minVal = minVal;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public void setMaxVal(double maxVal) {
		this.maxVal = maxVal;
	}

	public SchieberSetting() {
		super();
	}

	/**
	 * Inner Class zum Einlesen von Min/Max Strings
	 */
	class Paar {
		String name = "";
		double val = 0.0;
		public Paar(String inp) {
			// "Heiss" without a colon or "Heiss:x" leaves s1[1] missing or unparsable, and name
			// becomes null to signal the error; extra colon-separated parts are ignored.
			String[] s1 = inp.split(":");
			try	{
				name = s1[0];
				val = Double.parseDouble(s1[1]);
			}
			catch ( Exception e) {
				name = null;
			};	
		}
	}

}
