package plugins.schaltung.elektrotechnik;

import java.awt.Graphics2D;
import java.util.Vector;
import java.util.regex.Pattern;

import plugins.SchaltungsPrintMode;
import plugins.schaltung.zweipol.Zweipol;

/**
 * Drawable circuits. Sizes are in grid boxes. The patterns read the arrow parameters of a circuit
 * definition: "UR1", "IR2?_" (name and flags: "?" no name, "_" underlined, "!" with value, "/"
 * flipped, "-" no arrow), "UR1=x" shows U_x at R1's voltage; ZPnamePatternDS also accepts an
 * empty name ("U", arrow at the input) and single letters.
 */
public interface PaintableSchaltung {

	/**
	 * The name must start with a letter: "IR2?_" gives R2 with "?_", while "U1" only matches
	 * ZPnamePatternDS.
	 */
	Pattern ZPnamePattern = Pattern.compile("^[UI](?<name>[a-zA-Z][a-zA-Z0-9]*)(?<par>[?_!/\\-]*)$");
	Pattern ZPnamePatternDS = Pattern.compile("^[UI](?<name>[a-zA-Z0-9]*)(?<par>[?_!/\\-]*)$");
	/**
	 * Flags are optional here, so group "par" is null for "UR1=x", not an empty string.
	 */
	Pattern ZPrenamePattern = Pattern.compile("^[UI](?<alt>[a-zA-Z0-9]+)=(?<neu>[a-zA-Z0-9]+)(?<par>[?_!/\\-]+)?$");

	void calcS(SchaltungsPrintMode printmode);

	void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode printmode, int w);

	int getSb();

	int getSh();

	/** appends all parts, children before their parents */
	void calcBauteilListe(Vector<Zweipol> ZP);

	Zweipol getZweipol(String name);

	void setSchaltungsParameter(String[] params);
}
