/*
 * Stand-in for the UPNS server: an MQTT broker (Moquette) on 127.0.0.1 at a free port, with no
 * persistence, that records the clients connecting to it and sends messages as the server does.
 */
package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class UpnsBroker {

    /** Client ids, in order: connects, clean disconnects, and closed connections (after a disconnect too). */
    public final List<String> connects = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> disconnects = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> lost = Collections.synchronizedList(new ArrayList<String>());

    private final Server server = new Server();
    private int port;

    public static UpnsBroker start() {
        UpnsBroker broker = new UpnsBroker();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        // The port is chosen here: with port 0 Moquette records the bound port on its event loop
        // after startServer returns, so Server.getPort() races with it (0, or a
        // ConcurrentModificationException).
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            broker.port = free.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        props.setProperty("port", String.valueOf(broker.port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        List<InterceptHandler> handlers = Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "UpnsBroker";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                broker.connects.add(msg.getClientID());
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage msg) {
                broker.disconnects.add(msg.getClientID());
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage msg) {
                broker.lost.add(msg.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
        try {
            broker.server.startServer(new MemoryConfig(props), handlers);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return broker;
    }

    public int port() {
        return port;
    }

    public int connectedClients() {
        return server.listConnectedClients().size();
    }

    /** Publishes text on the topic (a device's PSID) at QoS 1. */
    public void publish(String topic, String text) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8)).build(), "UpnsBroker");
    }

    /** Drops the client's connection, as a network loss would. */
    public void drop(String clientId) {
        server.disconnectClient(clientId);
    }

    public void stop() {
        server.stopServer();
    }
}
