/*
 * Checks that JDBCDataSourceHandler stores each record's level, logger name, message, source
 * class, source method and time as one LOG row. The rows go to an H2 database built from
 * src/main/sql/log.sql and bound in JNDI. Three records pass through a handler with buffer size
 * two; a second pass under an unbound name must write nothing and throw nothing.
 */
package br.gov.garlatro.aghu.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class JDBCDataSourceHandlerTest {

	private static final Level[] NIVEIS = { Level.INFO, Level.WARNING, Level.SEVERE };
	/**
	 * The 300-character message is expected back cut to its first 255 characters.
	 */
	private static final String[] MENSAGENS = { "primeiro", "x".repeat(300), "terceiro" };
	/**
	 * Records are spaced one minute apart from this base, so ORDER BY DATE_TIME returns them in
	 * logging order.
	 */
	private static final long INICIO = 1_767_261_600_000L;

	/** Logs the three records through a Logger whose handler buffers two, then closes the handler. */
	private static void registrar(String dataSourceName) {
		JDBCDataSourceHandler handler = new JDBCDataSourceHandler();
		handler.setDataSourceName(dataSourceName);
		handler.setBufferSize(2);
		Logger logger = Logger.getAnonymousLogger();
		// Keeps the records from reaching parent handlers.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		for (int i = 0; i < 3; i++) {
			LogRecord registro = new LogRecord(NIVEIS[i], MENSAGENS[i]);
			registro.setLoggerName("br.gov.garlatro.aghu.teste");
			registro.setSourceClassName("Origem");
			registro.setSourceMethodName("metodo" + i);
			registro.setMillis(INICIO + i * 60_000L);
			logger.log(registro);
		}
		// All three rows are expected, so whatever the buffer still holds must be written by
		// close.
		handler.close();
	}

	@Test
	void gravaCadaRegistroComSeusDados() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:log;DB_CLOSE_DELAY=-1");
		try (Connection conn = ds.getConnection()) {
			conn.createStatement().execute("RUNSCRIPT FROM 'src/main/sql/log.sql'");
		}
		new InitialContext().rebind("java:/AghuLogDS", ds);

		registrar("java:/AghuLogDS");
		// without a DataSource under its name the handler writes nothing and throws nothing
		registrar("java:/Inexistente");

		try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery(
				"SELECT LOG_LEVEL, LOGGER_NAME, MESSAGE, SOURCE_CLASS, SOURCE_METHOD, DATE_TIME FROM LOG ORDER BY DATE_TIME")) {
			for (int i = 0; i < 3; i++) {
				rs.next();
				// The level is stored as its int value, for example 800 for INFO.
				assertEquals(NIVEIS[i].intValue(), rs.getInt(1));
				assertEquals("br.gov.garlatro.aghu.teste", rs.getString(2));
				assertEquals(MENSAGENS[i].substring(0, Math.min(255, MENSAGENS[i].length())), rs.getString(3));
				assertEquals("Origem", rs.getString(4));
				assertEquals("metodo" + i, rs.getString(5));
				assertEquals(INICIO + i * 60_000L, rs.getTimestamp(6).getTime());
			}
			// Exactly three rows, so the pass under the unbound name added none.
			assertFalse(rs.next());
		}
	}
}
