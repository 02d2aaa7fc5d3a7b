package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Notenschlüssel: die Bewertungen (z.B. 1 bis 5) mit den dafür nötigen Prozentsätzen. Ohne
 * Lehrer-Klasse gilt er für alle.
 */
@Entity
@Table(name = "beurteilungsart")
public class Beurteilungsart implements Serializable, XMLsaveable {
	private static final long serialVersionUID = 1L;
	public static final String XMLTAG = "Beurteilungsart";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 100)
	private String name;

	/**
	 * Grades belong to this key; removing one from the list deletes its row.
	 */
	@OneToMany(mappedBy = "beurteilungsart", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Bewertungen> bewertungen = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	public Beurteilungsart() {
	}

	/**
	 * Liest einen Notenschlüssel aus XML (als neuen Eintrag mit id 0)
	 * @param lehrerKlasse Lehrer-Klasse, für die er gilt (null: für alle)
	 * @param config       Konfiguration, in die er eingetragen wird (kann null sein)
	 */
	public Beurteilungsart(Node n, XMLconfig conf, LehrerKlasse lehrerKlasse, BeurteilungsConfig config) {
		this.lehrerKlasse = lehrerKlasse;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (node.getNodeName().equals("name")) name = XMLnode.getCDataNode(node);
			// Each grade gets this key as its owner, which the mappedBy side needs.
			if (node.getNodeName().equals(Bewertungen.XMLTAG)) bewertungen.add(new Bewertungen(node, conf, this));
		}
		// Registers itself in config, so config's list must accept additions.
		if (config != null) config.getBeurteilungsarten().add(this);
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLCData(tabs + 1, "name", name));
		for (Bewertungen b : bewertungen) b.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	/**
	 * Bewertung für den erreichten Prozentsatz: jene mit dem höchsten minProzent, der nicht über proz
	 * liegt; liegt proz unter allen, die mit dem kleinsten minProzent. Ohne Bewertungen null.
	 */
	public Bewertungen getBewertung(double proz) {
		// Example with minimum percentages 0, 50, 65, 80 and 90: proz 72 gives the 65 grade, and
		// proz -5 gives the 0 grade. With equal minimums the first in the list wins.
		Bewertungen erg = null;
		for (Bewertungen b : bewertungen)
			if (b.getMinProzent() <= proz && (erg == null || b.getMinProzent() > erg.getMinProzent())) erg = b;
		if (erg == null)
			for (Bewertungen b : bewertungen)
				if (erg == null || b.getMinProzent() < erg.getMinProzent()) erg = b;
		return erg;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		Beurteilungsart b = (Beurteilungsart) obj;
		// An unsaved key (id 0) equals only itself. The hash is the id, so it changes when the key
		// is saved.
		if (b.id == 0) return b == this;
		return b.id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		// Null for a key without a name.
		return name;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<Bewertungen> getBewertungen() { return bewertungen; }
	public LehrerKlasse getLehrerKlasse() { return lehrerKlasse; }
	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) { this.lehrerKlasse = lehrerKlasse; }
}
