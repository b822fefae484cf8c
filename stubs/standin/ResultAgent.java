/*
 * Stand-in for the result agent that receives the sessions of designer coverage runs: prints the
 * tests, results and coverage of each session sent to its socket.
 * Usage: ResultAgent [port], by default 4445.
 */
package standin;

import com.zallador.utf.profiler.session.SessionInfo;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ResultAgent {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4445;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Result agent listening on localhost:" + port);
			while (true) {
				try (Socket socket = server.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
					SessionInfo session = (SessionInfo) in.readObject();
					System.out.println("Session of process " + session.getPid());
					for (SessionInfo.TestDescription description : session.getTestDescriptions()) {
						System.out.println("Suite " + description.getTestSuiteId() + ": " + description.getIData());
					}
					if (session.getTestResult() != null) {
						System.out.println("Run " + session.getTestResult().fCount + ", failed " + session.getTestResult().fFCount);
					}
					if (session.getCoverageInfo() != null) {
						System.out.println("Coverage " + session.getCoverageInfo().getElementInstructionCoverage());
						System.out.println("Package coverage " + session.getCoverageInfo().getPackageServiceCoverageData());
					}
				}
			}
		}
	}
}
