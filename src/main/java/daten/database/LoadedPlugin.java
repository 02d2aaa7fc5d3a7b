/*
 * Records a plug-in to load: a display name, the class name to instantiate, the path of its jar
 * file and the outcome of the last load attempt. The named query LoadedPlugin.findAll returns
 * every stored row, in no defined order.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Plugin, das beim Start aus einer Jar-Datei (fullPath) nachgeladen und mit Name und Klasse
 * registriert wird.
 */
@Entity
@Table(name = "loadedplugin")
@NamedQueries({
	@NamedQuery(name = "LoadedPlugin.findAll", query = "SELECT p FROM LoadedPlugin p")
})
public class LoadedPlugin implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Ergebnis des letzten Ladeversuchs */
	public enum PluginStatus { geladen, Fehler }

	// Assigned by the provider on persist; there is no setter.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	private String classpath;

	private String fullPath;

	// Stored as the constant's name, so reordering PluginStatus keeps old rows readable but
	// renaming a constant does not.
	@Enumerated(EnumType.STRING)
	private PluginStatus status;

	public int getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getClasspath() { return classpath; }
	public void setClasspath(String classpath) { this.classpath = classpath; }
	public String getFullPath() { return fullPath; }
	public void setFullPath(String fullPath) { this.fullPath = fullPath; }
	public PluginStatus getStatus() { return status; }
	public void setStatus(PluginStatus status) { this.status = status; }
}
