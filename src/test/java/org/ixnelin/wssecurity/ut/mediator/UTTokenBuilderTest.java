/*
 * Tests the UTTokenBuilder class mediator against a JNDI data source of users. A one-time setup
 * fills a USER_DETAILS table. Each test builds the mediator from Synapse class XML with property
 * elements, runs it on a message context holding a username property, and reads the Authorization
 * property it sets.
 */
package org.ixnelin.wssecurity.ut.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactoryFinder;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.apache.synapse.mediators.ext.ClassMediator;
import org.junit.BeforeClass;
import org.junit.Test;

public class UTTokenBuilderTest {

	/**
	 * Every test shares this property, so each mediator reads the table that the setup fills.
	 */
	private static final String USERS = "<property name=\"dataSourceName\" value=\"jdbc/users\"/>";
	private static final SynapseConfiguration config = new SynapseConfiguration();
	private static final Axis2SynapseEnvironment environment = new Axis2SynapseEnvironment(config);

	@BeforeClass
	public static void createUsers() throws Exception {
		// A data source must already be bound under jdbc/users; otherwise the lookup throws and no
		// test runs.
		final DataSource dataSource = (DataSource) InitialContext.doLookup("jdbc/users");
		try (Connection connection = dataSource.getConnection()) {
			connection.createStatement().execute(
					"CREATE TABLE USER_DETAILS (USER_NAME VARCHAR(64), USER_PASSWORD VARCHAR(64))");
			// One statement is reused: rebinding both parameters and executing again adds the
			// second row.
			final PreparedStatement insert = connection.prepareStatement("INSERT INTO USER_DETAILS VALUES (?, ?)");
			insert.setString(1, "alice");
			insert.setString(2, "secret");
			insert.executeUpdate();
			insert.setString(1, "bob");
			insert.setString(2, "pa55word");
			insert.executeUpdate();
		}
	}

	/**
	 * The mediator is built through the factory so that property elements apply as in a real
	 * configuration. A bad data source name already fails inside this method, before any
	 * mediation.
	 */
	private static ClassMediator mediator(final String properties) throws Exception {
		final ClassMediator mediator = (ClassMediator) MediatorFactoryFinder.getInstance().getMediator(
				AXIOMUtil.stringToOM("<class xmlns=\"http://ws.apache.org/ns/synapse\" name=\""
						+ UTTokenBuilder.class.getName() + "\">" + properties + "</class>"), new Properties());
		mediator.init(environment);
		return mediator;
	}

	/**
	 * Each call uses a fresh context, so no Authorization value carries over between users.
	 */
	private static String authorization(final ClassMediator mediator, final String username) throws Exception {
		final MessageContext context = new Axis2MessageContext(
				new org.apache.axis2.context.MessageContext(), config, environment);
		context.setProperty("username", username);
		assertEquals(true, mediator.mediate(context));
		return (String) context.getProperty("Authorization");
	}

	/**
	 * Mediation failures wrap the real error, so the expected text is compared with the cause's
	 * message.
	 */
	private static void assertFails(final String properties, final String username, final String message) {
		assertEquals(message, assertThrows(SynapseException.class,
				() -> authorization(mediator(properties), username)).getCause().getMessage());
	}

	@Test
	public void setsBasicAuthorizationFromStoredPassword() throws Exception {
		final ClassMediator mediator = mediator(USERS);
		// Base64 of "alice:secret" and "bob:pa55word"
		assertEquals("Basic YWxpY2U6c2VjcmV0", authorization(mediator, "alice"));
		assertEquals("Basic Ym9iOnBhNTV3b3Jk", authorization(mediator, "bob"));
	}

	@Test
	public void passwordSQLQueryReplacesDefault() throws Exception {
		// Base64 of "bob:bob": the query returns the user name as the password
		assertEquals("Basic Ym9iOmJvYg==", authorization(mediator(USERS + "<property name=\"passwordSQLQuery\""
				+ " value=\"SELECT USER_NAME FROM USER_DETAILS WHERE USER_NAME=?\"/>"), "bob"));
	}

	@Test
	public void failsWithoutUsernameOrPassword() throws Exception {
		// A blank name counts as missing, while an unknown name finds no password row.
		assertFails(USERS, " ", "Username can not be null");
		assertFails(USERS, "carol", "Password can not be null");
		// This error comes from building the mediator, so the exception's own message is checked.
		assertEquals("Can not look up data source jdbc/none", assertThrows(SynapseException.class,
				() -> mediator("<property name=\"dataSourceName\" value=\"jdbc/none\"/>")).getMessage());
	}
}
