package letto.config;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Data source of the application (web.xml): MariaDB's data source, offered to the server only as a
 * javax.sql.DataSource, so that its connections take part in transactions without XA. MariaDB refuses
 * ALTER TABLE (the database update steps) inside an XA transaction.
 */
public class LocalDataSource implements DataSource {

	/**
	 * Only the DataSource interface is implemented, so the server cannot use ds as an XA or pooled
	 * data source through this class.
	 */
	private final MariaDbDataSource ds = new MariaDbDataSource();

	/**
	 * Url, user and password must be set before the first getConnection. The setters throw
	 * SQLException just as MariaDB's own do.
	 */
	public void setUrl(String url) throws SQLException { ds.setUrl(url); }
	public void setUser(String user) throws SQLException { ds.setUser(user); }
	public void setPassword(String password) throws SQLException { ds.setPassword(password); }

	@Override public Connection getConnection() throws SQLException { return ds.getConnection(); }
	@Override public Connection getConnection(String user, String password) throws SQLException { return ds.getConnection(user, password); }
	@Override public PrintWriter getLogWriter() throws SQLException { return ds.getLogWriter(); }
	@Override public void setLogWriter(PrintWriter out) throws SQLException { ds.setLogWriter(out); }
	@Override public void setLoginTimeout(int seconds) throws SQLException { ds.setLoginTimeout(seconds); }
	@Override public int getLoginTimeout() throws SQLException { return ds.getLoginTimeout(); }
	/**
	 * Always throws: there is no java.util.logging logger here.
	 */
	@Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
	@Override public <T> T unwrap(Class<T> iface) throws SQLException { return ds.unwrap(iface); }
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return ds.isWrapperFor(iface); }
}
