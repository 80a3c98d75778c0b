/*
 * Runs one file through a folder-backed queue from end to end. It makes a temporary spazio.home
 * that holds the queue folder QM1/IN and an out folder, and it starts an embedded ActiveMQ broker
 * on a free port. It then sends args[0] through ConnectorHelper, receives it back to disk and
 * browses the broker's notification queue. The folder and the broker are set up first because the
 * send writes into the folder and its event goes to that broker.
 */
import com.evvador.gbi.helper.ConnectorHelper;
import com.evvador.gbi.helper.SpazioQueueFile;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverOptions;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverParameters;
import com.evvador.spaziomft.connector.parameters.SpazioSenderParameters;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Sends the file named on the command line to queue QM1/IN under spazio.home, receives it into an
 * output folder, and prints the received file and the events of an embedded governance broker.
 */
public class Transfer {

	public static void main(String[] args) throws Exception {
		File home = Files.createTempDirectory("spazio").toFile();
		// Set before the helper is used, because queue folders are looked up under spazio.home;
		// QM1/IN is queue IN of queue manager QM1.
		System.setProperty("spazio.home", home.getPath());
		new File(home, "QM1/IN").mkdirs();
		File output = new File(home, "out");
		output.mkdirs();

		BrokerService broker = new BrokerService();
		// No persistence and no JMX, so events last only for this run and no management agent is
		// started.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the system pick a free port, and the bound port is read back here so that
		// the helper and the browsing connection below both reach this broker.
		int port = broker.addConnector("tcp://127.0.0.1:0").getServer().getSocketAddress().getPort();
		broker.start();

		// The last two arguments address the embedded broker that receives the transfer events.
		ConnectorHelper helper = new ConnectorHelper("localhost", 0, "user", "secret", "127.0.0.1", port);

		SpazioSenderParameters send = new SpazioSenderParameters();
		send.setQueueManagerName("QM1");
		send.setQueueName("IN");
		send.setLocalModality("BINARY");
		send.setReadFromDisk(true);
		send.setInputFileNameAndPath(args[0]);
		// Only the base name travels with the file, so the receiver writes it straight into the
		// output folder; a name such as ../x is refused on receive.
		send.setDestinationFilename(new File(args[0]).getName());
		// No stream is passed because the body is read from disk, and the null flow context starts
		// a new flow.
		helper.sendFile(send, null, null, null);

		SpazioReceiverParameters receive = new SpazioReceiverParameters();
		receive.setQueueManagerName("QM1");
		receive.setQueueName("IN");
		SpazioReceiverOptions options = new SpazioReceiverOptions();
		options.setReceiveOnDisk(true);
		options.setOutputPath(output.getPath());
		// No output file name is set, so the name carried by the sender is used inside output.
		SpazioQueueFile received = helper.receiveFile(receive, options);

		System.out.println("Received file: " + received.getOutputCompleteFilename());
		System.out.println("Data type:     " + received.getGbiFileDataType());
		System.out.println("Flow context:\n" + received.getFlowContext());

		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue events = session.createQueue("OSEVENT.NOTIFICATION");
		// A browser reads the events without removing them from the queue.
		QueueBrowser browser = session.createBrowser(events);
		for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements();) {
			// Each event is cast to MapMessage; hopLevel is read as an int and the other fields as
			// strings.
			MapMessage event = (MapMessage) e.nextElement();
			System.out.println("Event " + event.getString("operationModality") + " completion "
					+ event.getString("completionCode") + " hop " + event.getInt("hopLevel") + " flow "
					+ event.getString("flowCorrelationKey"));
		}
		// The connection is closed before the broker it uses is stopped.
		connection.close();
		broker.stop();
	}
}
