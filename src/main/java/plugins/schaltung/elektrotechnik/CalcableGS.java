package plugins.schaltung.elektrotechnik;

/** Marks circuits that are solved in the group scheme (DC, Laplace and switching states). */
public interface CalcableGS {
}
