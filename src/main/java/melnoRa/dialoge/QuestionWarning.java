/*
 * Shows, saves and deletes the warning comment of a question. loadMsg reloads the question and
 * fills message, then saveMsg or delMsg write it back in a user transaction. On success the
 * category tree and the question list are refreshed.
 */
package melnoRa.dialoge;

import daten.database.Question;
import daten.database.QuestionComment;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.LettoWeb;
import melnoRa.neu.TreeBean;

import org.primefaces.PrimeFaces;

@Named("warning")
@ViewScoped
public class QuestionWarning implements Serializable {

	private static final long serialVersionUID = -1L;

	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	@Inject private LettoWeb lettoWeb;
	@Inject private TreeBean tree;

	/**
	 * Question reloaded by loadMsg; saveMsg and delMsg do nothing to the database while it is
	 * null.
	 */
	private Question q;

	private String message="";

	@PostConstruct
	public void init() {
	}

	public void loadMsg(Question qu) {
		message = "";
		if (qu==null) return;
		// Loaded again by id, so later edits work on the stored state rather than the passed
		// instance.
		q = Question.findId(qu.getId(), em);
		if (q.getQuestionComment()!=null) this.message = q.getQuestionComment().getMessage();
	}

	public void saveMsg(QuestionComment.IconType icon) {
		QuestionComment c = null;
		if (q!=null) {
			// Reuses the existing comment or creates a new one tied to the question.
			if (q.getQuestionComment()!=null) c = q.getQuestionComment();
			else {
				c = new QuestionComment();
				c.setQuestion(q);
			}
			c.setMessage(this.message);
			c.setIcon(icon);
			try {
				utx.begin();
				// An id above zero means the comment is already stored, so it is merged; otherwise
				// it is persisted as new.
				if (c.getId() > 0) {
					em.merge(c);
				} else {
					em.persist(c);
				}
				utx.commit();
				// After the commit the category is reloaded and the list form redrawn so the new
				// icon shows.
				tree.loadSelCat();
				PrimeFaces.current().ajax().update(new String[]{"questionListForm"});
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (IllegalStateException e1) {
				} catch (SecurityException e1) {
				} catch (SystemException e1) {
				}
				Msg.err(e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
			}
		}
		// Runs even when saving failed or q is null.
		lettoWeb.showQuestion(q);
	}

	public void delMsg() {
		if (q==null || q.getQuestionComment()==null) return;
		try {
			utx.begin();
			// The entity manager can only remove a managed instance, so the comment is merged
			// first and the returned copy is removed.
			QuestionComment c = em.merge(q.getQuestionComment());
			em.remove(c);
			utx.commit();
			tree.loadSelCat();
			PrimeFaces.current().ajax().update(new String[]{"questionListForm"});
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException e1) {
			} catch (SecurityException e1) {
			} catch (SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
		lettoWeb.showQuestion(q);
	}

	/**
	 * @return the em
	 */
	public EntityManager getEm() {
		return em;
	}

	/**
	 * @return the utx
	 */
	public UserTransaction getUtx() {
		return utx;
	}

	/**
	 * @return the lettoWeb
	 */
	public LettoWeb getLettoWeb() {
		return lettoWeb;
	}

	/**
	 * @return the tree
	 */
	public TreeBean getTree() {
		return tree;
	}

	/**
	 * @return the q
	 */
	public Question getQ() {
		return q;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param em the em to set
	 */
	public void setEm(EntityManager em) {
		this.em = em;
	}

	/**
	 * @param utx the utx to set
	 */
	public void setUtx(UserTransaction utx) {
		this.utx = utx;
	}

	/**
	 * @param lettoWeb the lettoWeb to set
	 */
	public void setLettoWeb(LettoWeb lettoWeb) {
		this.lettoWeb = lettoWeb;
	}

	/**
	 * @param tree the tree to set
	 */
	public void setTree(TreeBean tree) {
		this.tree = tree;
	}

	/**
	 * @param q the q to set
	 */
	public void setQ(Question q) {
		this.q = q;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

}
