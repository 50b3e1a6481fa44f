/*
 * Stand-in launcher for a real SolrCloud, used for local runs and tests only.
 *
 * It starts an embedded ZooKeeper on 127.0.0.1:<port> (default 9983) and a MiniSolrCloudCluster
 * of real Solr 9 nodes on free ports, in a fresh temporary folder. The apps then connect with
 * sandi.solr.zookeeper.hosts=127.0.0.1:<port>/solr and upload the project's own configsets.
 * On SIGTERM it shuts the cluster and ZooKeeper down and deletes its temporary folder.
 *
 * Usage: java -cp ... sandi.stubs.SolrLauncher [zkPort] [nodes]
 */
package sandi.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;
import org.apache.solr.embedded.JettyConfig;

public class SolrLauncher {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9983;
        int nodes = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        if (nodes < 1 || nodes > 2) {
            throw new IllegalArgumentException("nodes must be 1 or 2");
        }
        System.setProperty("host", "127.0.0.1");
        Path baseDir = Files.createTempDirectory("sandi-solr-");

        ZkTestServer zkServer;
        MiniSolrCloudCluster cluster;
        try {
            zkServer = new ZkTestServer(baseDir.resolve("zookeeper"), port);
            zkServer.run();
            cluster = new MiniSolrCloudCluster(nodes, baseDir.resolve("solr"),
                    MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML, JettyConfig.builder().build(),
                    zkServer, false);
        } catch (Exception e) {
            e.printStackTrace();
            deleteTree(baseDir);
            System.exit(1);
            return;
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                cluster.shutdown();
            } catch (Exception e) {
                System.err.println("Cluster shutdown failed: " + e);
            }
            try {
                zkServer.shutdown();
            } catch (Exception e) {
                System.err.println("ZooKeeper shutdown failed: " + e);
            }
            deleteTree(baseDir);
            System.out.println("SOLR STOPPED");
        }));

        System.out.println("SOLR READY zk=" + zkServer.getZkAddress() + " nodes="
                + cluster.getJettySolrRunners().size());
        Thread.currentThread().join();
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            System.err.println("Could not delete " + dir + ": " + e);
        }
    }
}
