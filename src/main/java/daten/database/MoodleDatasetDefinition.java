package daten.database;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Definition of a dataset variable of a question: its name, unit and the range its values are
 * drawn from. Range forms (numbers may carry the prefixes p n u µ m k M G T):
 * <ul>
 * <li>"50": fixed value; "3,5,9": one of the values; "5-30": a number between, 3 significant digits</li>
 * <li>"I:1-10", "I:0,1,2": whole number between or from the list</li>
 * <li>"F2:10k-500k": number between with 2 significant digits</li>
 * <li>"E12:1k-5k": value of the standard series E6, E12, E24 between</li>
 * <li>"S:E,O,N": one of the texts</li>
 * <li>"C3:1k-5k arg -90°-90°": complex number, magnitude with 3 digits, angle in whole degrees</li>
 * </ul>
 * Dataset nr always gives the same value for the same definition.
 */
@Entity
@Table(name = "moodledatasetdefinition")
public class MoodleDatasetDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Kind of the values of a dataset variable. */
	public enum Typ { ZAHL, GANZZAHL, TEXT, KOMPLEX }

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@Column(length = 100)
	private String name = "";

	@Column(length = 100)
	private String einheit = "";

	@Column(length = 500)
	private String bereich = "";

	@ManyToOne
	private Question parent;

	/**
	 * Mantissas 10 to 91 of the series E6, E12 and E24, in that row order; eReihe scales them by
	 * powers of ten.
	 */
	private static final int[][] ESERIES = {
		{10, 15, 22, 33, 47, 68},
		{10, 12, 15, 18, 22, 27, 33, 39, 47, 56, 68, 82},
		{10, 11, 12, 13, 15, 16, 18, 20, 22, 24, 27, 30, 33, 36, 39, 43, 47, 51, 56, 62, 68, 75, 82, 91}};

	/**
	 * A number with optional sign, decimal point, exponent, one prefix and degree sign, e.g.
	 * "4.7k", "-90°" or "1e3".
	 */
	private static final String ZAHL = "[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?[pnuµmkMGT]?°?";
	/**
	 * Range "a-b" with optional spaces around the dash. The sign in ZAHL allows a negative lower
	 * bound, e.g. "-90° - 90°" gives "-90°" and "90°".
	 */
	private static final Pattern RANGE = Pattern.compile("^(" + ZAHL + ")\\s*-\\s*(" + ZAHL + ")$");
	/**
	 * Type letters, optional digit count, colon, then the rest. "F2:10k-500k" gives "F", "2" and
	 * "10k-500k"; DOTALL lets the rest span lines.
	 */
	private static final Pattern PREFIX = Pattern.compile("^([A-Za-z]+)(\\d*):(.*)$", Pattern.DOTALL);

	public MoodleDatasetDefinition() {
	}

	public MoodleDatasetDefinition(Question parent, String name, String bereich, String einheit) {
		this.parent = parent;
		this.name = name;
		// Null range and unit become "" so getTyp and getWert can trim them without checks.
		this.bereich = bereich == null ? "" : bereich;
		this.einheit = einheit == null ? "" : einheit;
	}

	public MoodleDatasetDefinition clone(Question dest, boolean cloneIDs) {
		MoodleDatasetDefinition d = new MoodleDatasetDefinition(dest, name, bereich, einheit);
		// The id is copied only with cloneIDs; otherwise the copy is stored as a new row.
		if (cloneIDs) d.id = id;
		return d;
	}

	/** Kind of the values the range gives. */
	public Typ getTyp() {
		Matcher m = PREFIX.matcher(bereich.trim());
		// No prefix means a plain number; letters other than I, S and C (e.g. F, E) also give
		// ZAHL.
		if (!m.find()) return Typ.ZAHL;
		switch (m.group(1).toUpperCase()) {
			case "I": return Typ.GANZZAHL;
			case "S": return Typ.TEXT;
			case "C": return Typ.KOMPLEX;
			default: return Typ.ZAHL;
		}
	}

	/**
	 * Value for dataset nr as text: a number written with a dot and without prefix, a text, or
	 * for complex numbers "magnitude;angle in degrees". An unreadable range gives "".
	 */
	public String getWert(int nr) {
		// neighbouring seeds give similar first numbers, so the seed is spread over all 64 bits
		Random r = new Random((nr + 1) * 0x9E3779B97F4A7C15L ^ ((long) name.hashCode() << 32) ^ bereich.hashCode());
		// All values below are drawn from r in a fixed order. Adding or reordering a draw changes
		// the values of existing dataset numbers.
		String spec = bereich.trim();
		String typ = "";
		int stellen = 3;
		Matcher m = PREFIX.matcher(spec);
		if (m.find()) {
			typ = m.group(1).toUpperCase();
			// A digit count after the letters replaces the default of 3 significant digits, e.g.
			// "F2" gives 2.
			if (!m.group(2).isEmpty()) stellen = Integer.parseInt(m.group(2));
			spec = m.group(3).trim();
		}
		try {
			switch (typ) {
				case "S":
					return auswahl(spec, r);
				case "I": {
					Matcher x = RANGE.matcher(spec);
					if (x.find()) {
						long a = Math.round(zahl(x.group(1))), b = Math.round(zahl(x.group(2)));
						// Both bounds are included, in either order: for "I:1-10",
						// (long)(nextDouble*10) is 0..9, giving 1..10.
						return String.valueOf(Math.min(a, b) + (long) (r.nextDouble() * (Math.abs(b - a) + 1)));
					}
					// A list entry or fixed value, rounded to a whole number.
					return format(Math.round(zahl(auswahl(spec, r))), 15);
				}
				case "E": {
					Matcher x = RANGE.matcher(spec);
					// The E series needs a range; a single value gives "".
					if (!x.find()) return "";
					List<Double> werte = eReihe(stellen, zahl(x.group(1)), zahl(x.group(2)));
					// Gives "" when no series value lies within the range.
					return werte.isEmpty() ? "" : format(werte.get(r.nextInt(werte.size())), 3);
				}
				case "C": {
					// Magnitude and angle are split at "arg". Without "arg" the angle is "0"; the
					// angle is rounded to whole degrees and the degree sign is dropped by zahl.
					String[] t = spec.split("\\s*arg\\s*");
					String betrag = zufall(t[0].trim(), r, stellen);
					String winkel = t.length > 1 ? format(Math.round(zahl(zufall(t[1].trim(), r, 15))), 15) : "0";
					return betrag + ";" + winkel;
				}
				default:
					// Covers no prefix as well as F and any other unknown letters.
					return zufall(spec, r, stellen);
			}
		} catch (Exception e) {
			// Any unreadable number or empty entry gives "" instead of an exception; loadDataset
			// then reports the variable as faulty.
			return "";
		}
	}

	/** Number between the bounds of a range with the given digits, a value of a list, or the fixed value. */
	private static String zufall(String spec, Random r, int stellen) {
		Matcher x = RANGE.matcher(spec);
		if (x.find()) {
			double a = zahl(x.group(1)), b = zahl(x.group(2));
			// Uniform between a and b, rounded to the digit count; "5-30" with 3 digits may give
			// "17.4".
			return format(a + (b - a) * r.nextDouble(), stellen);
		}
		// A fixed value or list entry keeps up to 15 digits, so it stays as written.
		return format(zahl(auswahl(spec, r)), 15);
	}

	private static String auswahl(String spec, Random r) {
		String[] l = spec.split(",");
		// Every entry is equally likely. An empty spec gives one empty entry, which zahl rejects.
		return l[r.nextInt(l.length)].trim();
	}

	/** Values of the series E6, E12 or E24 between a and b. */
	private static List<Double> eReihe(int n, double a, double b) {
		// The digit count picks the series: up to 6 gives E6, up to 12 gives E12, anything larger
		// E24. The default 3 gives E6.
		int[] reihe = n <= 6 ? ESERIES[0] : n <= 12 ? ESERIES[1] : ESERIES[2];
		List<Double> ret = new ArrayList<>();
		double lo = Math.min(a, b), hi = Math.max(a, b);
		// Decades run from one below the lower bound's exponent up to the upper bound's. For
		// "E6:1k-5k" the result is 1000, 1500, 2200, 3300, 4700.
		for (int e = (int) Math.floor(Math.log10(lo)) - 1; e <= (int) Math.ceil(Math.log10(hi)); e++)
			for (int v : reihe) {
				// Scaling by BigDecimal avoids binary rounding from v*10^k, so 47 scaled by 10^-2
				// gives exactly 0.47.
				double w = new BigDecimal(v).scaleByPowerOfTen(e - 1).doubleValue();
				// A relative tolerance of 1e-9 keeps bounds that are themselves series values,
				// e.g. 4.7k in "E12:1k-4.7k".
				if (w >= lo * (1 - 1e-9) && w <= hi * (1 + 1e-9)) ret.add(w);
			}
		return ret;
	}

	/**
	 * Number with an optional prefix (p n u µ m k M G T) and an optional degree sign, e.g. "4.7k";
	 * NumberFormatException for any other text.
	 */
	public static double zahl(String s) {
		// The degree sign is removed so angles parse as plain numbers.
		s = s.trim().replace("°", "");
		if (s.isEmpty()) throw new NumberFormatException("leer");
		// The last character is looked up among the prefixes; case matters ("m" is 10^-3, "M" is
		// 10^6). "4.7k" gives 4700.
		int exp = "pnuµmkMGT".indexOf(s.charAt(s.length() - 1));
		if (exp < 0) return Double.parseDouble(s);
		// Exponents in the same positions as "pnuµmkMGT"; "u" and "µ" are both 10^-6.
		int[] pot = {-12, -9, -6, -6, -3, 3, 6, 9, 12};
		return Double.parseDouble(s.substring(0, s.length() - 1)) * Math.pow(10, pot[exp]);
	}

	/** Rounds to the given significant digits and writes the number without exponent if possible. */
	static String format(double v, int stellen) {
		// Returns "0" rather than "0.0".
		if (v == 0) return "0";
		// Rounded from the exact binary value to the given significant digits: 17.3456 with 3
		// gives 17.3.
		double w = new BigDecimal(v).round(new MathContext(stellen)).doubleValue();
		// Whole values below 1e15 are written without ".0": 4700.0 gives "4700".
		if (w == Math.rint(w) && Math.abs(w) < 1e15) return String.valueOf((long) w);
		// Values from 1e-4 up to 1e7 are written plainly without trailing zeros (0.00047 gives
		// "0.00047"). Others keep Java's exponent form, e.g. "2.2E-7".
		if (Math.abs(w) >= 1e-4 && Math.abs(w) < 1e7) return new BigDecimal(String.valueOf(w)).stripTrailingZeros().toPlainString();
		return String.valueOf(w);
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEinheit() { return einheit; }
	public void setEinheit(String einheit) { this.einheit = einheit; }
	public String getBereich() { return bereich; }
	public void setBereich(String bereich) { this.bereich = bereich; }
	public Question getParent() { return parent; }
	public void setParent(Question parent) { this.parent = parent; }
}
