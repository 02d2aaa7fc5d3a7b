/*
 * Database row for the kind of an activity, holding its description and the image name used to
 * show it. The named query finds a row by its exact description. toXML writes id, description and
 * imageName as child elements of an ActivityType element, and the XML constructor reads the same
 * names back, so an exported and re-imported type keeps all three fields.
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
 * Art einer Aktivität (Test, Folder, Dokument, Projekt, InetLink) mit dem Bild für die Anzeige.
 */
@Entity
@Table(name = "activitytype")
@NamedQueries({
	// Matches the description passed as parameter name exactly; several rows with equal
	// descriptions give several results.
	@NamedQuery(name = "ActivityType.find", query = "SELECT t FROM ActivityType t where t.description = :name")
})
public class ActivityType implements Serializable, XMLsaveable {
	private static final long serialVersionUID = 1L;
	public static final String XMLTAG = "ActivityType";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 100)
	private String description;

	@Column(length = 100)
	private String imageName;

	public ActivityType() {
	}

	// The id is kept, so an imported activity refers to the existing type row.
	public ActivityType(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		// Only element children count: whitespace text between tags is skipped, unknown elements
		// are ignored, and a missing element leaves its field at 0 or null.
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (node.getNodeName().equals("id")) id = XMLnode.getIntNode(node);
			if (node.getNodeName().equals("description")) description = XMLnode.getStringNode(node);
			if (node.getNodeName().equals("imageName")) imageName = XMLnode.getStringNode(node);
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// The element names written here must match those the XML constructor compares against, or
		// that field is lost on import.
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", id));
		xml.add(XMLnode.XMLString(tabs + 1, "description", description));
		xml.add(XMLnode.XMLString(tabs + 1, "imageName", imageName));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getImageName() { return imageName; }
	public void setImageName(String imageName) { this.imageName = imageName; }
}
