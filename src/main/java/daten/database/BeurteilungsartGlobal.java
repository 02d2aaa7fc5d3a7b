/*
 * Database row for a kind of test, such as exercise or exam, with the number of attempts allowed
 * and flags for anonymity, checking answers during the test, online use and visibility to
 * students. It is written to and read from XML under the lowercase tag beurteilungsartglobal with
 * one child element per field, the id included. Equality and hash code go by the database id.
 */
package daten.database;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Art eines Tests (z.B. Übung, Test, Schularbeit): erlaubte Versuche, anonym, Kontrolle möglich,
 * online, für Schüler sichtbar.
 */
@Entity
@Table(name = "beurteilungsartglobal")
@NamedQueries({
	// The query has no condition on online: it returns every row, ordered by id.
	@NamedQuery(name = "BeurteilungsartGlobal.findOnlineTests", query = "SELECT b FROM BeurteilungsartGlobal b order by b.id")
})
public class BeurteilungsartGlobal implements Serializable, XMLsaveable {
	private static final long serialVersionUID = 1L;
	public static final String XMLTAG = "beurteilungsartglobal";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 100)
	private String name;

	/** Abkürzung */
	@Column(length = 20)
	private String abk;

	/** Anzahl der erlaubten Versuche, 0 = beliebig viele */
	private int erlaubteVersuche;

	private boolean anonym;

	/** Schüler dürfen ihre Antworten während des Tests kontrollieren */
	private boolean checkPossible;

	private boolean online;

	private boolean visible;

	public BeurteilungsartGlobal() {
	}

	// The id is kept, so an imported test refers to the existing row.
	public BeurteilungsartGlobal(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		// Only element children count; each name is compared against every field, unknown ones are
		// skipped, and a missing element leaves its field at false, 0 or null, so an export
		// without a visible element imports as not visible.
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			String nn = node.getNodeName();
			if (nn.equals("id")) id = XMLnode.getIntNode(node);
			if (nn.equals("name")) name = XMLnode.getCDataNode(node);
			if (nn.equals("abk")) abk = XMLnode.getCDataNode(node);
			if (nn.equals("erlaubteVersuche")) erlaubteVersuche = XMLnode.getIntNode(node);
			if (nn.equals("anonym")) anonym = XMLnode.getBooleanNode(node);
			if (nn.equals("checkPossible")) checkPossible = XMLnode.getBooleanNode(node);
			if (nn.equals("online")) online = XMLnode.getBooleanNode(node);
			if (nn.equals("visible")) visible = XMLnode.getBooleanNode(node);
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// The element names written here are the ones the XML constructor looks for; renaming one
		// on either side drops that field on import.
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", id));
		xml.add(XMLnode.XMLCData(tabs + 1, "name", name));
		xml.add(XMLnode.XMLCData(tabs + 1, "abk", abk));
		xml.add(XMLnode.XMLInt(tabs + 1, "erlaubteVersuche", erlaubteVersuche));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "anonym", anonym));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "checkPossible", checkPossible));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "online", online));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "visible", visible));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		BeurteilungsartGlobal b = (BeurteilungsartGlobal) obj;
		// An unsaved row (id 0) equals only itself; saved rows are equal when their ids match.
		if (b.id == 0) return b == this;
		return b.id == id;
	}

	@Override
	public int hashCode() {
		// Consistent with equals for saved rows; unsaved rows all hash to 0, and the value changes
		// when the id is assigned.
		return id;
	}

	@Override
	public String toString() {
		// Gives the name alone, null if none was set.
		return name;
	}

	// There is no setter for the id: it comes from the database or from an imported id element.
	public int getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAbk() { return abk; }
	public void setAbk(String abk) { this.abk = abk; }
	public int getErlaubteVersuche() { return erlaubteVersuche; }
	public void setErlaubteVersuche(int erlaubteVersuche) { this.erlaubteVersuche = erlaubteVersuche; }
	public boolean isAnonym() { return anonym; }
	public void setAnonym(boolean anonym) { this.anonym = anonym; }
	public boolean isCheckPossible() { return checkPossible; }
	public void setCheckPossible(boolean checkPossible) { this.checkPossible = checkPossible; }
	public boolean isOnline() { return online; }
	public void setOnline(boolean online) { this.online = online; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
}
