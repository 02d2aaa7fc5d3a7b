package daten.database;

import at.letto.math.Werte;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * Node of the question catalogue. The root has no parent; its children are the main categories
 * (subjects), which departments and users subscribe to and which carry the competences. A
 * category prints its questions.
 */
@Entity
@Table(name = "category")
@NamedQueries({
	// findRoot may return several parentless categories, with the lowest id first. findMain
	// returns the children of every root, sorted by name.
	@NamedQuery(name = "Category.findAll", query = "SELECT c FROM Category c"),
	@NamedQuery(name = "Category.findRoot", query = "SELECT c FROM Category c WHERE c.parent IS NULL ORDER BY c.id"),
	@NamedQuery(name = "Category.findMain", query = "SELECT c FROM Category c JOIN c.parent p WHERE p.parent IS NULL ORDER BY c.name")
})
public class Category implements Serializable, TexPrintable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 255)
	private String name = "";

	@ManyToOne
	private Category parent;

	/** Subcategories in display order. */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<Category> categories = new ArrayList<>();

	/** Questions in display order. */
	@OneToMany(mappedBy = "category")
	@OrderColumn
	private List<Question> questions = new ArrayList<>();

	// Competences are saved and merged with the category but never removed with it.
	@ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
	@JoinTable(name = "categorykompetenz")
	private List<Kompetenz> kompetenzen = new ArrayList<>();

	@ManyToMany(mappedBy = "categories")
	private List<Abteilung> abteilungen = new ArrayList<>();

	/** Ids from the top to this category, e.g. "/1/12/40": identifies the node in the tree. */
	public String getPath() {
		// Recursive up to the root; an unsaved category contributes "/0".
		return (parent == null ? "" : parent.getPath()) + "/" + id;
	}

	/** Names from the main category down to this one, separated by "/"; the root has no name. */
	public String getCategoryPath() {
		// Empty names are skipped at the start: root "", main "Mathe" and child "Algebra" give
		// "Mathe/Algebra". A named root would appear at the front.
		if (parent == null) return name == null ? "" : name;
		String p = parent.getCategoryPath();
		return p.isEmpty() ? name : p + "/" + name;
	}

	/** The first category below this one (searched level by level) with the given name, or null. */
	public Category findSubCategory(String name) {
		// Searches breadth first, so a shallower match wins over a deeper one. This category
		// itself is not checked.
		List<Category> level = categories;
		while (!level.isEmpty()) {
			List<Category> next = new ArrayList<>();
			for (Category c : level) {
				if (c.getName().equals(name)) return c;
				next.addAll(c.getCategories());
			}
			level = next;
		}
		return null;
	}

	/** Competences of this category and all categories above it, each once, sorted by text. */
	public List<Kompetenz> searchKompetenzen() {
		List<Kompetenz> ret = new ArrayList<>();
		for (Category c = this; c != null; c = c.parent)
			for (Kompetenz k : c.kompetenzen) if (!ret.contains(k)) ret.add(k);
		ret.sort(Comparator.comparing(Kompetenz::getKompetenz));
		return ret;
	}

	/**
	 * Appends each question of the category, loaded with the dataset of the context, with a head
	 * line; with a recursive print mode the subcategories follow.
	 */
	@Override
	public void toTEX(TexPrintContext context) {
		for (Question q : questions) {
			// Each question must be loaded with the context's dataset before its head line and
			// text are printed.
			q.loadQuestion(context.getDatasetNr(), null, context.getLicense(), context.getUser());
			context.getTexCode().add(Tex.generateBspKopf(q.getName(), "{\\color{blue}", Werte.doubleToString(q.getPunkte()), "", context.getMode().isLine()));
			context.getTexCode().add(q.toTEX(context) + "\n");
		}
		// Subcategories follow after all questions of this one, depth first.
		if (context.getMode().isRekursiv()) for (Category c : categories) c.toTEX(context);
	}

	/** Saved categories are equal by id, unsaved ones only to themselves. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Category)) return false;
		// Id 0 never equals another object. hashCode falls back to identity then, so the hash
		// changes when the category is saved.
		return id != 0 && ((Category) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id != 0 ? id : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return name;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Category getParent() { return parent; }
	public void setParent(Category parent) { this.parent = parent; }
	public List<Category> getCategories() { return categories; }
	public List<Question> getQuestions() { return questions; }
	public List<Kompetenz> getKompetenzen() { return kompetenzen; }
	public List<Abteilung> getAbteilungen() { return abteilungen; }
}
