/*
 * Builds, for the logged-in user, two checkbox lists and saves the ticked entries as that user's
 * subscriptions. One list holds the main categories and the other holds users of the same school
 * whose name matches a category name. init fills both lists once per request and preselects
 * entries from the user's stored subscriptions, or from defaults when none are stored. The view
 * toggles the flags, and storeAbos writes them back into the user's two collections inside one
 * transaction. It then hands the merged user to the injected Login.
 */
package letto.config;

import daten.database.Category;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.neu.Toolbar;

@Named
@RequestScoped
public class AboConf implements Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext 
    private EntityManager em;
    @Resource 
    private UserTransaction utx;
    @Inject private Login l;
	@Inject private Toolbar tb;

    /**
     * Pairs one category with its checkbox state; storeAbos reads the fields directly instead of
     * using the accessors.
     */
    public class CategoryList{
		private boolean selected;
		private Category category;
	
		public CategoryList(boolean selected, Category c) {
			super();
			this.category = c;
			this.selected = selected;
		}
		
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		public Category getCategory() {
			return category;
		}
		public void setCategory(Category category) {
			this.category = category;
		}
	}
	public class UserList{
		private boolean selected;
		private User user;
		
		public UserList(boolean selected, User u) {
			super();
			this.user = u;
			this.selected = selected;
		}
		
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		public User getUser() {
			return user;
		}
		public void setUser(User user) {
			this.user = user;
		}
	}
	
    /**
     * Both lists are rebuilt by init; the setters let the view replace them wholesale.
     */
    private List<CategoryList> categoryList = new ArrayList<>();
    private List<UserList> userList = new ArrayList<>();
     
    @PostConstruct
    public void init() {  
		User u = l.getUser();
		List<Category> mainCat = em.createNamedQuery("Category.findMain", Category.class).getResultList();
		// jene Themenbreiche, welche in den Klassen in denen der Lehrer unterrichtet vorkommen
		List<Category> defaultSel = em.createQuery("select c from Category c join c.abteilungen a join a.klasses k join k.lehrerKlasses lk where lk.user = :user",Category.class)
									  .setParameter("user", u).getResultList();
		categoryList.clear();
		// Stored category subscriptions, when there is at least one, decide every preselection.
		// Otherwise a main category is preselected only if the teacher teaches a class in a
		// department linked to it.
		boolean userdefinedAbos = u.getAboCategories().size()>0;
		for (Category c : mainCat) {
			boolean sel = userdefinedAbos ? u.getAboCategories().contains(c) : defaultSel.contains( c );
			categoryList.add(new CategoryList(sel, c));
		}
		// Category names serve as LIKE patterns against user names, restricted to the current
		// user's school; grouping by user removes duplicates when several categories match one
		// user.
		String sql = "SELECT u from User u where exists "
				+ "(SELECT c FROM Category c where u.name like c.name and u.schule = :schule ) "
				+ "group by u order by u.name";
		List<User> userl = em.createQuery(sql,User.class).setParameter("schule", u.getSchule()).getResultList();
		// Adds the current user even when no category name matches, so the user can always
		// subscribe to themselves.
		if (!userl.contains(u))
			userl.add(u);

		userList.clear();
		// A user is preselected if already subscribed. All users are preselected when the user has
		// no category subscriptions, since the check is on categories, not on user subscriptions.
		for (User u1 : userl)
			userList.add(new UserList(l.getUser().getAboUsers().contains(u1) || !userdefinedAbos, u1));
    }
    
    /**
     * Only resets flags in memory; nothing is saved until storeAbos runs.
     */
    public void clearCategoryList() {
		for (CategoryList el : categoryList)
			el.selected = false;
	}
    public void clearUserList() {
		for (UserList el : userList)
			el.selected = false;
	}  
    
    /**
     * Categories are rebuilt from scratch from the ticked entries. Users are diffed instead:
     * ticked ones are added if missing and unticked ones removed if present, so subscribed users
     * absent from the list stay subscribed.
     */
    public void storeAbos() {
    	try {
    		// Daten werden aus der EntityMap des Benutzers genommen
    		User user = l.getUser();

    		user.getAboCategories().clear();
	        utx.begin();
	    	for (AboConf.CategoryList x : categoryList)
	    		if (x.selected)
	    			user.getAboCategories().add(x.category);
	
	    	for (AboConf.UserList u : userList) {
	    		if (u.selected & !l.getUser().getAboUsers().contains(u.user)) l.getUser().getAboUsers().add(u.user);
	    		if (!u.selected & l.getUser().getAboUsers().contains(u.user)) l.getUser().getAboUsers().remove(u.user);
	    	}
	    	
			// merge returns the managed instance, and that instance replaces the user held by
			// Login so later reads see the saved state.
			user = em.merge( user ); 
	    	utx.commit();
	    	l.setUser(user);
	    	Msg.info("Themengebiete wurden gespeichert!", "");
	    	tb.reload(false);			
		} catch (Exception e) {
           // A failing rollback is ignored so that the original error is still reported.
           try { utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {}
      	   Msg.err( e.getMessage(), e.getStackTrace().toString() );
   		   e.printStackTrace();
		}
	}

	public List<CategoryList> getCategoryList() {
		return categoryList;
	}

	public void setCategoryList(List<CategoryList> categoryList) {
		this.categoryList = categoryList;
	}

	public List<UserList> getUserList() {
		return userList;
	}

	public void setUserList(List<UserList> userList) {
		this.userList = userList;
	}
	
}
