/*
 * Maps a comment attached one-to-one to a Question, holding a message and an icon type that
 * getImageName turns into an image file name. clone builds an unsaved copy of the comment for
 * another question.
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
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The persistent class for the questioncomment database table.
 */
@Entity
@Table(name="questioncomment")
public class QuestionComment implements Serializable {
	private static final long serialVersionUID = 1L;

	
	/**
	 * Persisted by ordinal, so the order of these constants is part of the stored data.
	 */
	public enum IconType {
		WARNING,
		REVIEWED,
		PROCESSING;
	}
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(unique = true, nullable = false, name="ID")
	private int id;

	@OneToOne
	@JoinColumn(name = "question_id", referencedColumnName ="id") 
	private Question question;

	private String message="";
	
	@Enumerated(EnumType.ORDINAL)
	private IconType icon=IconType.WARNING;
	
	public String getImageName() {
		// Null and any unmatched value fall back to the warning image, the same one WARNING gets.
		if (icon==null) return "warnung.jpg";
		switch (icon) {
		case PROCESSING: return "svn_merge.gif";
		case REVIEWED: return "reviewed.jpg";
		case WARNING: return "warnung.jpg";
		default: return "warnung.jpg";
		}
	}
	
	public QuestionComment clone( Question q ) {
		// Id 0 leaves the copy for the id generator; message and icon are shared by reference,
		// which is harmless since strings and enum constants are immutable.
		return new QuestionComment(0,q,this.message,this.icon);
	}

	public int getId() {
		return id;
	}

	public Question getQuestion() {
		return question;
	}

	public String getMessage() {
		return message;
	}

	public IconType getIcon() {
		return icon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setIcon(IconType icon) {
		this.icon = icon;
	}

	public QuestionComment(int id, Question question, String message, IconType icon) {
		super();
		this.id = id;
		this.question = question;
		this.message = message;
		this.icon = icon;
	}

	public QuestionComment() {
		super();
	}
	

}
