/*
 * Buffers java.util.logging records in a bounded queue and batch-inserts them into a LOG table
 * through a DataSource found by JNDI name. The first publish calls initialize, which builds the
 * queue and looks up the data source; until that lookup succeeds, flush writes nothing. Records
 * reach the database when the queue fills or when flush or close is called, and each flush drains
 * the whole queue into one batch.
 */
package br.gov.garlatro.aghu.logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Handler para salvar logs em banco de dados. 
 */
public class JDBCDataSourceHandler extends Handler {
	
	/**
	 * Queue capacity used when setBufferSize was never called or was given null.
	 */
	private static final Integer BUFFER_SIZE_DEFAULT = 100;
	
	protected static final String INSERT_SQL = 
			"INSERT INTO LOG (LOG_LEVEL, LOGGER_NAME, MESSAGE, SOURCE_CLASS, SOURCE_METHOD, DATE_TIME) " 
					+ "VALUES( ?, ?, ?, ?, ?, ?)";
	
	private Integer bufferSize;
	
	private String dataSourceName;
	
	private DataSource dataSource;
	
	private Queue<LogRecord> buffer = null;
	
	private boolean initialized;

	@Override
	public void publish(LogRecord record) {
		if (!initialized) {
			initialize();
		}
		 
		// offer fails only when the queue is at capacity; flushing empties it so the retried offer
		// has room, unless flush returned early without a data source.
		if (!buffer.offer(record)) {
			flush();
			buffer.offer(record);
		}		
	}

	@Override
	public void close() throws SecurityException {
		flush();
	}

	@Override
	public void flush() {		
		// Sem datasource ainda nao ha onde gravar
		if (!initialized) {
			return;
		}
		try (Connection connection = this.dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT_SQL)){
			
		    LogRecord record;
		    while ((record = buffer.poll()) != null) {
		        statement.setInt(1, record.getLevel().intValue());
		        statement.setString(2, truncate(record.getLoggerName(), 100));
		        statement.setString(3, truncate(record.getMessage(), 255));
		        statement.setString(4, truncate(record.getSourceClassName(), 100));
		        statement.setString(5, truncate(record.getSourceMethodName(), 50));
		        statement.setTimestamp(6, new Timestamp(record.getMillis()));
		        statement.addBatch();
		    }
		    statement.executeBatch();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	private synchronized void initialize() {
		if (buffer == null) {
			buffer = new LinkedBlockingQueue<>(Objects.requireNonNullElse(bufferSize, BUFFER_SIZE_DEFAULT));
		}
		try {
			InitialContext context = new InitialContext();
			dataSource = (DataSource) context.lookup(dataSourceName);
			// Set only after the lookup succeeds, so a NamingException leaves the handler
			// uninitialized and the next publish repeats the lookup while keeping the existing
			// queue.
			initialized = true;

		} catch (NamingException e) {
			e.printStackTrace();
		}
	}
	
	private String truncate(String str, int length) {
		// With limit 255, a 300-character message keeps its first 255 characters; null passes
		// through unchanged.
		if (Objects.nonNull(str) && str.length() >= length) {
			return str.substring(0, length);
		}
		return str;
	}

	public void setBufferSize(Integer bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

}
