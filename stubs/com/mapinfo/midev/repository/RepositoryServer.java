package com.mapinfo.midev.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteObject;
import java.util.Properties;

import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.TransientRepository;
import org.apache.jackrabbit.rmi.remote.RemoteRepository;
import org.apache.jackrabbit.rmi.server.ServerAdapterFactory;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the repository server. It opens the local repository of a bootstrap.properties and
 * serves it on loopback only, over RMI at rmi://localhost:&lt;rmi.port&gt;/&lt;rmi.name&gt; and over
 * HTTP at http://localhost:&lt;http.port&gt;/RepositoryService/rmi (the serialized RMI stub), until
 * the process is stopped. rmi.port defaults to 1099, http.port to 8080.
 */
public final class RepositoryServer {

    /**
     * Held so that the repository and the exported objects live as long as the server.
     */
    private static javax.jcr.Session keeper;
    private static RemoteRepository remote;
    private static Registry registry;

    private RepositoryServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: RepositoryServer <bootstrap.properties>");
            return;
        }
        File bootstrapFile = new File(args[0]);
        Properties bootstrap = Repository.loadBootstrap(bootstrapFile);
        int rmiPort = Integer.parseInt(bootstrap.getProperty("rmi.port", "1099"));
        String rmiName = bootstrap.getProperty("rmi.name", bootstrap.getProperty("repository.name", "jackrabbit.repository"));
        int httpPort = Integer.parseInt(bootstrap.getProperty("http.port", "8080"));

        TransientRepository repository = Repository.open(bootstrapFile, bootstrap);
        keeper = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        Repository.registerNodeTypes(keeper);

        final InetAddress loopback = InetAddress.getLoopbackAddress();
        System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {

            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, loopback);
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }
        });
        remote = new ServerAdapterFactory().getRemoteRepository(repository);
        registry = LocateRegistry.createRegistry(rmiPort);
        registry.rebind(rmiName, remote);

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/RepositoryService/rmi", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(RemoteObject.toStub(remote));
            }
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream body = exchange.getResponseBody()) {
                bytes.writeTo(body);
            }
        });
        http.start();
        System.out.println("Repository " + repository.getHomeDir() + " served at rmi://localhost:" + rmiPort + "/" + rmiName
                + " and http://localhost:" + httpPort + "/RepositoryService/rmi");
    }
}
