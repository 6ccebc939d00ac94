/*
 * Launcher of the canal server that the databus program reads from: one instance that follows the
 * binlog of the local MariaDB, served by canal's embedded and netty servers, and registered in
 * ZooKeeper (the running and cluster nodes of its destination) so that
 * CanalConnectors.newClusterConnector finds it. Positions are kept in memory.
 * Settings: system properties canal.destination, canal.port, canal.zk, canal.db, canal.db.user,
 * canal.db.password.
 */
package com.ixtavan.yunying.servers;

import com.alibaba.otter.canal.common.utils.JsonUtils;
import com.alibaba.otter.canal.common.zookeeper.ZkClientx;
import com.alibaba.otter.canal.common.zookeeper.ZookeeperPathUtils;
import com.alibaba.otter.canal.common.zookeeper.running.ServerRunningData;
import com.alibaba.otter.canal.instance.manager.CanalInstanceWithManager;
import com.alibaba.otter.canal.instance.manager.model.Canal;
import com.alibaba.otter.canal.instance.manager.model.CanalParameter;
import com.alibaba.otter.canal.server.embedded.CanalServerWithEmbedded;
import com.alibaba.otter.canal.server.netty.CanalServerWithNetty;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class CanalLauncher {

	public static void main(String[] args) throws Exception {
		String destination = System.getProperty("canal.destination", "example");
		// Integer.getInteger gives 11111 when canal.port is unset or is not a number.
		int port = Integer.getInteger("canal.port", 11111);
		String zk = System.getProperty("canal.zk", "127.0.0.1:2181");
		// canal.db must be host:port; without a colon, db[1] does not exist and the address line
		// below throws ArrayIndexOutOfBoundsException.
		String[] db = System.getProperty("canal.db", "127.0.0.1:3306").split(":");

		CanalParameter parameter = new CanalParameter();
		// The same 1 is used as the Canal id below and as the cid of the running data.
		parameter.setCanalId(1L);
		parameter.setZkClusters(Arrays.asList(zk));
		parameter.setMetaMode(CanalParameter.MetaMode.MEMORY);
		parameter.setIndexMode(CanalParameter.IndexMode.MEMORY);
		parameter.setStorageMode(CanalParameter.StorageMode.MEMORY);
		// 16 * 1024 = 16384, passed as the memory store's buffer size.
		parameter.setMemoryStorageBufferSize(16 * 1024);
		parameter.setSourcingType(CanalParameter.SourcingType.MYSQL);
		parameter.setHaMode(CanalParameter.HAMode.HEARTBEAT);
		parameter.setDbAddresses(Arrays.asList(new InetSocketAddress(db[0], Integer.parseInt(db[1]))));
		parameter.setDbUsername(System.getProperty("canal.db.user", "canal"));
		parameter.setDbPassword(System.getProperty("canal.db.password", "canal"));
		parameter.setSlaveId(1234L);
		parameter.setConnectionCharset("UTF-8");
		parameter.setDetectingEnable(false);
		parameter.setTsdbEnable(false);
		Canal canal = new Canal();
		canal.setId(1L);
		canal.setName(destination);
		canal.setCanalParameter(parameter);

		CanalServerWithEmbedded embedded = CanalServerWithEmbedded.instance();
		// Every destination asked of the embedded server gets an instance built from this one
		// Canal model, with the filter .*\..* matching every schema and table.
		embedded.setCanalInstanceGenerator(name -> new CanalInstanceWithManager(canal, ".*\\..*"));
		// The server starts first; starting the destination then makes the generator build and
		// start its instance.
		embedded.start();
		embedded.start(destination);

		CanalServerWithNetty netty = CanalServerWithNetty.instance();
		netty.setIp("127.0.0.1");
		netty.setPort(port);
		netty.setEmbeddedServer(embedded);
		netty.start();

		String address = "127.0.0.1:" + port;
		// Carries the address clients connect to and is marshalled to JSON as the running node's
		// data.
		ServerRunningData running = new ServerRunningData(address);
		running.setCid(1L);
		running.setActive(true);
		ZkClientx zkClient = ZkClientx.getZkClient(zk);
		String clusterNode = ZookeeperPathUtils.getDestinationClusterNode(destination, address);
		// Only the cluster node's parent is persistent (created with its own parents); the node
		// itself is ephemeral, so it goes away when the ZooKeeper session ends.
		zkClient.createPersistent(clusterNode.substring(0, clusterNode.lastIndexOf('/')), true);
		zkClient.createEphemeral(clusterNode);
		// The running node marks this address active for the destination; the cluster connector
		// reads it to pick its server.
		zkClient.createEphemeral(ZookeeperPathUtils.getDestinationServerRunning(destination),
				JsonUtils.marshalToByte(running));
		System.out.println("canal server for " + destination + " on " + address);

		// main returns after registering this hook, which closes ZooKeeper first, removing the
		// ephemeral nodes, and then stops netty and the embedded server.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			zkClient.close();
			netty.stop();
			embedded.stop();
		}));
	}
}
