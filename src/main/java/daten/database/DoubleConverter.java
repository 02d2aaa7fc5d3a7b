/*
 * Faces converter that reads user input as a number, accepting a comma as decimal separator, and
 * prints numbers with at most two decimals.
 */
package daten.database;

import java.text.DecimalFormat;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("doubleConverter")
public class DoubleConverter  implements Converter {

  public Object getAsObject(FacesContext context, UIComponent component, String value) {
  		try {
	    return Double.parseDouble(value.replaceAll(",", "."));
  	} catch (Exception e) {
  		// Unparsable or null input falls back to zero instead of raising a conversion error.
  		return 0;
		}
  }

  private static DecimalFormat df = new DecimalFormat("#.##");

  public String getAsString(FacesContext context, UIComponent component, Object value) {
    // The shared format is cloned per call because DecimalFormat is not thread-safe; "#.##" prints
    // 3.0 as "3" and 1.5 as "1.5".
    return ((DecimalFormat) df.clone()).format(value);
  }

}
