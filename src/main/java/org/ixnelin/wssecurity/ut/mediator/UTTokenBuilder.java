/*
 * Turns a "username" message property into an HTTP Basic "Authorization" property, looking the
 * user's password up through a JNDI data source. init resolves the data source and sets the
 * default query if none is configured, so the setters must run before it. mediate reads the name,
 * fetches the password with retrievePassword and encodes the pair with base64Encode. If no data
 * source name is configured, dataSource stays null and mediate fails with the password error.
 */
package org.ixnelin.wssecurity.ut.mediator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.ManagedLifecycle;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.mediators.AbstractMediator;

public class UTTokenBuilder extends AbstractMediator implements ManagedLifecycle {

	private String dataSourceName;
	private String passwordSQLQuery;
	private DataSource dataSource;

	/**
	 * Any replacement query must take one parameter, bound to the user name, and return the
	 * password in its first column.
	 */
	private static final String FIND_PASSWORD_SQL = "SELECT USER_PASSWORD FROM USER_DETAILS WHERE USER_NAME=?";

	private static final Log log = LogFactory.getLog(UTTokenBuilder.class);

	public boolean mediate(final MessageContext context) {

		if (log.isDebugEnabled()) {
			log.debug("UT Token Builder mediator is invoked");
		}

		try {
			final String userName = (String) context.getProperty("username");

			// Blank or whitespace-only names are rejected before any database work.
			if (userName == null || userName.trim().length() == 0) {
				throw new SynapseException("Username can not be null");
			}

			final String password = retrievePassword(userName);
			// A null here covers both a missing row and a missing data source.
			if (password == null || password.trim().length() == 0) {
				throw new SynapseException("Password can not be null");
			}

			context.setProperty("Authorization", "Basic "
					+ base64Encode(userName, password));

			if (log.isDebugEnabled()) {
				log.debug("UT Token Builder mediator is finished");
			}

			return true;
		} catch (SynapseException e) {
			log.error(e);
			throw e;
		} catch (Exception e) {
			log.error("Error while building UT Token");
			throw new SynapseException("Error while building UT Token");
		}
	}

	public void init(final SynapseEnvironment synapseEnvironment) {
		// The lookup runs only when a name is set; otherwise dataSource stays null.
		if (this.dataSourceName != null
				&& this.dataSourceName.trim().length() > 0) {
			try {
				this.dataSource = InitialContext
						.doLookup(this.dataSourceName);
			} catch (NamingException e) {
				log.error(e);
				throw new SynapseException("Can not look up data source " + this.dataSourceName, e);
			}
		}
		// A blank query falls back to the default.
		if (this.passwordSQLQuery == null
				|| this.passwordSQLQuery.trim().length() == 0) {
			this.passwordSQLQuery = FIND_PASSWORD_SQL;
		}

	}

	public void destroy() {
	}

	private String retrievePassword(final String userName) {
		if (this.dataSource == null) {
			return null;
		}
		Connection dbConnection = null;
		ResultSet resultSet = null;
		PreparedStatement prepStatement = null;

		String password = null;

		try {
			dbConnection = dataSource.getConnection();
			dbConnection.setAutoCommit(false);
			dbConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			prepStatement = dbConnection.prepareStatement(passwordSQLQuery);
			prepStatement.setString(1, userName);
			resultSet = prepStatement.executeQuery();
			// Only the first row is read; other rows for the same name are ignored.
			if (resultSet.next()) {
				password = resultSet.getString(1);
			}
		} catch (SQLException e) {
			log.error(e);
			throw new SynapseException("Error while retrieving password", e);
		} finally {
			// Each close failure is only logged, so it cannot replace the password result or the
			// original exception.
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			if (prepStatement != null) {
				try {
					prepStatement.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
			if (dbConnection != null) {
				try {
					dbConnection.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}
		return password;
	}

	private String base64Encode(final String username, final String password) {
		final String authDetails = username + ":" + password;
		// The bytes use the platform default charset. For example, "bob:pw" encodes to "Ym9iOnB3".
		final byte[] encodedBytes = Base64.encodeBase64(authDetails.getBytes());
		return new String(encodedBytes);
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getPasswordSQLQuery() {
		return passwordSQLQuery;
	}

	public void setPasswordSQLQuery(String passwordSQLQuery) {
		this.passwordSQLQuery = passwordSQLQuery;
	}
}
