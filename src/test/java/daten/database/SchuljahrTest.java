package daten.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.Test;

class SchuljahrTest {

    /**
     * Builds a school year whose start and end lie the given numbers of days from now, so the test
     * does not depend on the date it runs. For example, -99 and 200 cover today.
     */
    static Schuljahr jahr(String name, int vonTage, int bisTage) {
        // vonTage * tag is computed as long because tag is long, so the millisecond offsets do not
        // overflow int.
        long tag = 24L * 3600 * 1000, jetzt = System.currentTimeMillis();
        Schuljahr sj = new Schuljahr();
        sj.setName(name);
        sj.setVon(new Date(jetzt + vonTage * tag));
        sj.setBis(new Date(jetzt + bisTage * tag));
        return sj;
    }

    @Test
    void current() {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(jahr("vorjahr", -465, -100));
            em.getTransaction().commit();
            // no year covers today: an empty year, not null
            assertEquals(0, Schuljahr.current(em).getId());
            em.getTransaction().begin();
            // Unlike the year from -465 to -100, this one contains today, so current must now find
            // it by name.
            em.persist(jahr("heuer", -99, 200));
            em.getTransaction().commit();
            assertEquals("heuer", Schuljahr.current(em).getName());
        } finally {
            em.close();
            emf.close();
        }
    }
}
