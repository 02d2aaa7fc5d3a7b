package letto;

import javax.persistence.EntityManager;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * UserTransaction der Beans im Test: die Transaktion des EntityManagers der Testeinheit (resource-local).
 * Wie beim EntityManager des Servers gilt der Persistenzkontext nur für eine Transaktion: vorher und nachher sind die Objekte losgelöst.
 */
public class TestTransaction implements UserTransaction {

	private final EntityManager em;

	public TestTransaction(EntityManager em) { this.em = em; }

	public void begin() {
		// Each transaction starts with an empty persistence context, as on the server.
		em.clear();
		em.getTransaction().begin();
	}

	public void commit() throws RollbackException {
		try {
			em.getTransaction().commit();
			em.clear();
		} catch (javax.persistence.RollbackException e) {
			// The JPA exception is turned into the checked JTA one, keeping its cause, as
			// UserTransaction callers expect.
			throw (RollbackException) new RollbackException(e.getMessage()).initCause(e);
		}
	}

	public void rollback() {
		em.getTransaction().rollback();
		em.clear();
	}

	public void setRollbackOnly() { em.getTransaction().setRollbackOnly(); }

	public int getStatus() {
		return !em.getTransaction().isActive() ? Status.STATUS_NO_TRANSACTION
				: em.getTransaction().getRollbackOnly() ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
	}

	/**
	 * Timeouts are not supported and are ignored.
	 */
	public void setTransactionTimeout(int seconds) { }

	/** Setzt private Felder einer Bean, die im Server der Container injiziert (EntityManager, UserTransaction, Beans): Name, Wert, Name, Wert … */
	public static <T> T inject(T bean, Object... felder) throws ReflectiveOperationException {
		for (int i = 0; i < felder.length; i += 2) {
			// Only fields declared on the bean's own class are found; inherited fields throw
			// NoSuchFieldException.
			java.lang.reflect.Field f = bean.getClass().getDeclaredField((String) felder[i]);
			f.setAccessible(true);
			f.set(bean, felder[i + 1]);
		}
		return bean;
	}
}
