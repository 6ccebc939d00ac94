/*
 * Runs DatabusEngine's fetch-and-forward loop on its own thread between two doubles:
 * ScriptedConnector replays queued messages and exceptions, and Kafka's MockProducer records every
 * sent record. Each test queues its script before calling start(), which puts the doubles into the
 * engine's static connector and producer fields and starts process() on a new thread. The test
 * then polls with await() until the expected acks or rollbacks appear, calls close(), and checks
 * the producer history. The last test instead builds an engine through a bare Spring bean factory
 * to read its injected defaults.
 */
package com.ixtavan.yunying.databus.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.protocol.CanalEntry;
import com.alibaba.otter.canal.protocol.Message;
import com.alibaba.otter.canal.protocol.exception.CanalClientException;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.Test;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.annotation.QualifierAnnotationAutowireCandidateResolver;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.StandardEnvironment;

/**
 * DatabusEngine's loop over a scripted canal connector and Kafka's MockProducer.
 */
public class DatabusEngineTest {

	/** Hands out the scripted messages (or throws the scripted failures), then empty batches. */
	static class ScriptedConnector implements CanalConnector {
		/**
		 * Items come out in insertion order; tests fill it before start(), and Thread.start()
		 * makes those additions visible to the engine thread that polls it.
		 */
		final Deque<Object> script = new ArrayDeque<>();
		/**
		 * Copy-on-write lists, so the test thread can read the batch ids while the engine thread
		 * appends them.
		 */
		final List<Long> acks = new CopyOnWriteArrayList<>();
		final List<Long> rollbacks = new CopyOnWriteArrayList<>();
		/**
		 * Volatile so the test thread sees the count written by the engine thread; the reconnect
		 * test expects at least two calls.
		 */
		volatile int connects;

		public void connect() {
			connects++;
		}

		public Message getWithoutAck(int batchSize) {
			Object next = script.poll();
			// A scripted exception is thrown as a failed fetch would be; once the script is used
			// up, a Message with id -1 and no entries comes back, so the engine can keep polling
			// after the scripted batches.
			if (next instanceof RuntimeException) {
				throw (RuntimeException) next;
			}
			return next == null ? new Message(-1, Collections.<CanalEntry.Entry>emptyList()) : (Message) next;
		}

		public void ack(long batchId) {
			acks.add(batchId);
		}

		public void disconnect() {
		}

		public boolean checkValid() {
			return true;
		}

		public void subscribe(String filter) {
		}

		public void subscribe() {
		}

		public void unsubscribe() {
		}

		/**
		 * Only getWithoutAck(int) is scripted; the other fetch variants throw instead of returning
		 * data.
		 */
		public Message get(int batchSize) {
			throw new UnsupportedOperationException();
		}

		public Message get(int batchSize, Long timeout, TimeUnit unit) {
			throw new UnsupportedOperationException();
		}

		public Message getWithoutAck(int batchSize, Long timeout, TimeUnit unit) {
			throw new UnsupportedOperationException();
		}

		public void rollback(long batchId) {
			rollbacks.add(batchId);
		}

		public void rollback() {
		}
	}

	static CanalEntry.Entry entry(CanalEntry.EntryType type, String schema, String table) {
		// The store value is a serialized RowChange with one INSERT row whose key column id holds
		// "1"; the forwarding test parses it back from a sent record to check that the payload
		// arrives whole.
		CanalEntry.RowChange change = CanalEntry.RowChange.newBuilder().setEventType(CanalEntry.EventType.INSERT)
				.addRowDatas(CanalEntry.RowData.newBuilder().addAfterColumns(
						CanalEntry.Column.newBuilder().setName("id").setValue("1").setIndex(0).setSqlType(4).setIsKey(true)))
				.build();
		return CanalEntry.Entry.newBuilder().setEntryType(type)
				.setHeader(CanalEntry.Header.newBuilder().setSchemaName(schema).setTableName(table))
				.setStoreValue(change.toByteString()).build();
	}

	static CanalEntry.Entry row(String schema, String table) {
		return entry(CanalEntry.EntryType.ROWDATA, schema, table);
	}

	final ScriptedConnector connector = new ScriptedConnector();
	/**
	 * With autoComplete true every send completes at once; the field is not final so a test can
	 * put a failing producer in before start().
	 */
	MockProducer<byte[], byte[]> producer = new MockProducer<>(true, new ByteArraySerializer(), new ByteArraySerializer());
	final DatabusEngine engine = new DatabusEngine();

	/** Starts the engine's loop as init() does, with the doubles in place of the real clients. */
	void start() throws Exception {
		DatabusEngine.connector = connector;
		// producer is set with a null target, so it is a static field like connector, while
		// maxSleepTime is set on this engine instance.
		Field producerField = DatabusEngine.class.getDeclaredField("producer");
		producerField.setAccessible(true);
		producerField.set(null, producer);
		Field sleep = DatabusEngine.class.getDeclaredField("maxSleepTime");
		sleep.setAccessible(true);
		sleep.set(engine, 8L);
		engine.destination = "example";
		engine.running = true;
		engine.thread = new Thread(engine::process);
		// The handler is attached before start(), so an exception thrown even on the loop's first
		// pass reaches it.
		engine.thread.setUncaughtExceptionHandler(engine.handler);
		engine.thread.start();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms at most 100 times, about five seconds; the final assert turns a
		// timeout into a test failure instead of a silent return.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void forwardsRowsAndAcksEachBatchOnce() throws Exception {
		// Five entries arrive but three records are expected: only the two row entries of batch 1
		// and the one of batch 2, not the transaction begin and end entries.
		connector.script.add(new Message(1, Arrays.asList(entry(CanalEntry.EntryType.TRANSACTIONBEGIN, "shop", ""),
				row("shop", "orders"), row("shop", "items"), entry(CanalEntry.EntryType.TRANSACTIONEND, "shop", ""))));
		connector.script.add(new Message(2, Arrays.asList(row("crm", "users"))));
		start();
		await(() -> connector.acks.size() == 2 && connector.script.isEmpty());
		engine.close();

		assertFalse(engine.thread.isAlive());
		assertTrue(producer.closed());
		assertEquals(Arrays.asList(1L, 2L), connector.acks);
		// Each record's topic is the schema, its key is the table name, and its value is the whole
		// serialized entry, which parses back to the same header and row data.
		List<ProducerRecord<byte[], byte[]>> sent = producer.history();
		assertEquals(3, sent.size());
		assertEquals("shop", sent.get(0).topic());
		assertEquals("orders", new String(sent.get(0).key()));
		assertEquals("items", new String(sent.get(1).key()));
		assertEquals("crm", sent.get(2).topic());
		CanalEntry.Entry back = CanalEntry.Entry.parseFrom(sent.get(2).value());
		assertEquals("users", back.getHeader().getTableName());
		assertEquals("1", CanalEntry.RowChange.parseFrom(back.getStoreValue()).getRowDatas(0).getAfterColumns(0).getValue());
	}

	@Test
	public void reconnectsAfterAConnectorFailure() throws Exception {
		// The first fetch throws; the engine is expected to connect again and still forward and
		// ack batch 3, sending exactly one record.
		connector.script.add(new CanalClientException("connection lost"));
		connector.script.add(new Message(3, Arrays.asList(row("shop", "orders"))));
		start();
		await(() -> connector.acks.contains(3L));
		engine.close();
		assertTrue(connector.connects >= 2);
		assertEquals(1, producer.history().size());
	}

	@Test
	public void aBatchWhoseSendFailsIsRolledBackNotAcked() throws Exception {
		// the broker's answer, a failure, comes while the producer is flushed
		producer = new MockProducer<byte[], byte[]>(false, new ByteArraySerializer(), new ByteArraySerializer()) {
			@Override
			public synchronized void flush() {
				while (errorNext(new KafkaException("broker down"))) {
				}
			}
		};
		connector.script.add(new Message(4, Arrays.asList(row("shop", "orders"))));
		start();
		// A send that fails at flush is expected to make the engine roll batch 4 back and never
		// ack it.
		await(() -> connector.rollbacks.contains(4L));
		engine.close();
		assertTrue(connector.acks.isEmpty());
	}

	@Test
	public void defaultSettingsNameTheDestinationAndKafkaFile() throws Exception {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		factory.setAutowireCandidateResolver(new QualifierAnnotationAutowireCandidateResolver());
		factory.addEmbeddedValueResolver(new StandardEnvironment()::resolvePlaceholders);
		AutowiredAnnotationBeanPostProcessor values = new AutowiredAnnotationBeanPostProcessor();
		values.setBeanFactory(factory);
		factory.addBeanPostProcessor(values);
		// The factory resolves placeholders against the standard environment and lets the
		// autowired post-processor inject annotated values, so the engine gets its declared
		// defaults without its loop being started.
		DatabusEngine defaults = factory.createBean(DatabusEngine.class);
		assertEquals("example", defaults.destination);
		Field kafkaFile = DatabusEngine.class.getDeclaredField("kafkaPoperties");
		kafkaFile.setAccessible(true);
		// The default kafkaPoperties value must name a resource found on the test class path.
		assertNotNull(getClass().getClassLoader().getResource((String) kafkaFile.get(defaults)));
	}
}
