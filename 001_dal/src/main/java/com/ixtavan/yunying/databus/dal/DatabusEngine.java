/*
 * Streams database row changes from a Canal cluster connector into Kafka. On Spring startup, init
 * builds the connector and a producer configured from a classpath properties file, then starts one
 * worker thread running process. That thread connects and subscribes, then repeatedly fetches a
 * batch without acknowledging it, sends each row-data entry to Kafka, flushes, and then acks or
 * rolls back the batch. close clears the running flag, joins the worker and releases both clients;
 * main boots the context from XML and closes it at JVM shutdown.
 */
package com.ixtavan.yunying.databus.dal;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;
import com.alibaba.otter.canal.protocol.CanalEntry;
import com.alibaba.otter.canal.protocol.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DatabusEngine {
    private static final Logger logger = LoggerFactory.getLogger(DatabusEngine.class);
    /**
     * Logs any Throwable that escapes process; it is attached to the worker before start.
     */
    protected Thread.UncaughtExceptionHandler handler;
    protected Thread thread;
    /**
     * Volatile so that the false written by close is seen by the worker's loops.
     */
    protected volatile boolean running;
    /**
     * Static, so every instance of this class shares one connector and one producer, and a later
     * init replaces them.
     */
    protected static CanalConnector connector;
    private static Producer<byte[], byte[]> producer;
    @Value("${canal.destination:example}")
    protected String destination;
    @Value("${canal.zk.host:172.16.3.4:2181}")
    private String zkHost = "172.16.3.4:2181,172.16.3.4:2182,172.16.3.4:2183";
    @Value("${canal.batch.size:1000}")
    private int batchSize = 1000;
    /**
     * Upper bound for the idle backoff in process; once the doubled delay passes it, the delay
     * restarts at 1 ms.
     */
    @Value("${canal.max_sleep_time:5000}")
    private long maxSleepTime = 5000;

    @Value("${kafak.config_file:kafka.properties}")
    private String kafkaPoperties = "kafka.properties";

    public DatabusEngine(){
        this.handler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("parse events has an error", e);
            }
        };
        this.thread = null;
        this.running = false;
    }

    /**
     * The producer must be built before the thread starts, because process uses it from its first
     * batch.
     */
    @PostConstruct
    public void init() throws  Exception{
        // CanalConnectors.newClusterConnector(zookeeperAddress, destination, username, password)
        // canal server信息
        connector = CanalConnectors.newClusterConnector(zkHost, destination, "", "");
        Assert.notNull(connector, "Connector is null");

        // kafka info
        Properties properties = new Properties();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // If the resource is missing the stream is null, so Properties.load throws; the error is
        // logged and rethrown, and bean creation fails before any thread starts.
        try (InputStream inputStream = classLoader.getResourceAsStream(kafkaPoperties)){
            properties.load(inputStream);
        }catch (Exception e) {
            logger.error("Error while try to resolve kafka properties", e);
            throw e;
        }
        producer = new KafkaProducer<>(properties);
        running = true;
        thread = new Thread(this::process, "databus-" + destination);
        thread.setUncaughtExceptionHandler(handler);
        thread.start();
    }

    @PreDestroy
    public void close() throws  Exception{
        // Ends both loops and waits for the current batch to finish.
        running = false;
        if (thread != null) {
            thread.join();
        }
        // Runs after join, when process has already disconnected in its finally block.
        connector.disconnect();
        producer.close();
    }

    protected void process(){
        // Backoff delay in ms; it is kept across reconnects rather than reset per connection.
        long sleepTime = 1;
        // The outer loop reconnects and resubscribes after any exception while running is true.
        while (running){
            try {
                MDC.put("destination", destination);
                connector.connect();
                connector.subscribe();
                while (running){

                    // Nothing is acknowledged yet, so a crash before ack lets the batch be fetched
                    // again.
                    Message message = connector.getWithoutAck(batchSize);
                    long batchId = message.getId();
                    int size = message.getEntries().size();

                    if (batchId == -1 || size == 0){
                        // no data available, just sleep
                        logger.warn("Can't get any message, will sleep and retry");
                        try {
                            TimeUnit.MILLISECONDS.sleep(sleepTime);
                            // With maxSleepTime 5000 the delays run 1, 2, 4, … 4096 ms; the next
                            // value, 8192, exceeds the limit and resets to 1.
                            sleepTime = sleepTime * 2;
                            if (sleepTime > maxSleepTime) {
                                sleepTime = 1;
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        // process
                        List<CanalEntry.Entry> entries = message.getEntries();
                        // Atomic because Kafka runs the callbacks on its own I/O thread, not on
                        // this one.
                        AtomicBoolean success = new AtomicBoolean(true);
                        for (CanalEntry.Entry entry : entries) {
                            // Other entry types, such as transaction boundaries, are not sent but
                            // are still covered by the batch ack.
                            if (entry.getEntryType() == CanalEntry.EntryType.ROWDATA) {
                                // The topic is the schema name, and the key is the table name in
                                // the platform charset. So with the default partitioner, one
                                // table's changes share a partition and keep their order.
                                producer.send(new ProducerRecord<>(entry.getHeader().getSchemaName(), entry.getHeader().getTableName().getBytes(), entry.toByteArray()),
                                        new Callback() {
                                            @Override
                                            public void onCompletion(RecordMetadata metadata, Exception exception) {
                                                if (exception != null){
                                                    success.set(false);
                                                }
                                            }
                                        });
                            }
                        }
                        // Waits for the sends to complete, so that their callbacks have run.
                        producer.flush();
                        // A single failed send rolls back the whole batch, so entries that were
                        // already delivered are sent again (at-least-once).
                        if (success.get()) {
                            // 提交确认
                            connector.ack(batchId);
                        } else {
                            logger.error("Errow while try to process msg, batchId {}, message {}", batchId, message);
                            // the batch is fetched again
                            connector.rollback(batchId);
                        }
                    }
                }
            }catch (Exception e) {
                // Logged and swallowed; the finally block disconnects and the loop retries at once
                // without sleeping.
                logger.error("process error!", e);
            } finally {
                connector.disconnect();
                MDC.remove("destination");
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // Creating the context runs @PostConstruct init, which starts the worker thread.
        final ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("databus-spring.xml");
        applicationContext.start();

        // return all beans of the specified class type, keyed by their bean names
        System.out.println(applicationContext.getBeansOfType(DatabusEngine.class));

        // Closing the context at JVM exit runs @PreDestroy close, which stops and joins the
        // worker.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("Stop databus gracefully");
                applicationContext.close();
            }
        }));

        // Also registers Spring's own JVM hook for closing this context.
        applicationContext.registerShutdownHook();
    }
}
