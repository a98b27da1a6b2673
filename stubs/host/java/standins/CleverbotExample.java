// An example of the Cleverbot client library's twin, com.gp.CleverbotWebAPI: it starts the Cleverbot
// stand-in, points the JVM's proxy at it as the console host does, and runs the client under
// Robolectric (its AsyncTask needs Android). Each line from standard input is sent to Cleverbot, and
// `retry` sends the last one again in a fresh session; after each it prints what the listener got.
package standins;

import com.gp.CleverbotWebAPI.CleverbotClientAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

public class CleverbotExample {

    public static void main(String[] args) {
        ConsoleHost.runOnDevice(Device.class);
    }

    /** The device: Robolectric runs it as a test so that Android's classes are there. */
    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void run() throws Exception {
            CleverbotStandIn cleverbot = new CleverbotStandIn().start();
            cleverbot.pointProxyHere();
            System.out.println("Cleverbot stand-in on 127.0.0.1:" + cleverbot.port());

            List<String> replies = new ArrayList<String>();
            CleverbotClientAPI client = new CleverbotClientAPI((origin, reply) -> replies.add(reply == null ? "no answer" : reply));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                if (line.equals("retry")) {
                    client.retryLastMessage();
                } else {
                    client.sendMessage(line);
                }
                ConsoleHost.settle();
                for (String reply : replies) System.out.println("  " + reply + "  (session " + client.getSessionid() + ")");
                replies.clear();
            }
            cleverbot.stop();
        }
    }
}
