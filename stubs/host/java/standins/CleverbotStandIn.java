// Stand-in for the Cleverbot web service: answers the form that CleverbotClientAPI posts to
// /webservicexml and /webservicexml_ais_<n> with the XML that CleverbotResponse reads. The reply is
// made from the stimulus, its words turned around into a question, and from the conversation so far
// (which question is asked, and whether the stimulus repeats the last one). The app keeps the real
// host name: the JVM's http.proxyHost and http.proxyPort send its requests here.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CleverbotStandIn extends StandInServer {

    private static final String[] STATEMENT_QUESTIONS = {
        "Why do you say %s?", "What makes you think %s?", "Do you often say %s?", "What's the story behind %s?" };
    private static final String[] QUESTION_QUESTIONS = {
        "Why do you ask %s?", "What would you answer yourself: %s?", "Does it matter to you %s?" };
    private static final Map<String, String> SWAPS = new HashMap<String, String>();
    static {
        String[] pairs = { "i", "you", "me", "you", "my", "your", "mine", "yours", "am", "are", "i'm", "you're",
            "myself", "yourself", "you", "I", "your", "my", "yours", "mine", "are", "am", "you're", "I'm",
            "yourself", "myself" };
        for (int i = 0; i < pairs.length; i += 2) SWAPS.put(pairs[i], pairs[i + 1]);
    }

    private final Map<String, Integer> linesBySession = new HashMap<String, Integer>();
    private int nextSession = 1;

    public CleverbotStandIn start() throws IOException {
        listen();
        return this;
    }

    /** Sends plain-HTTP requests for any host, the Cleverbot service's among them, to this server. */
    public void pointProxyHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!exchange.getRequestMethod().equals("POST") || !path.matches("/webservicexml(_ais_\\d+)?")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            byte[] xml = reply(form).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
        } finally {
            exchange.close();
        }
    }

    private synchronized String reply(Map<String, String> form) {
        String stimulus = clean(form.getOrDefault("stimulus", ""));
        String sessionid = form.getOrDefault("sessionid", "");
        if (!linesBySession.containsKey(sessionid)) {
            sessionid = "SB" + (nextSession++);
            linesBySession.put(sessionid, 0);
        }
        int line = linesBySession.get(sessionid) + 1;
        linesBySession.put(sessionid, line);

        String lastStimulus = clean(form.getOrDefault("vtext3", ""));
        String turned = turnAround(stimulus);
        String response;
        if (turned.isEmpty()) {
            response = line == 1 ? "Hello? Say something." : "You've gone quiet after " + (line - 1) + " lines.";
        } else if (!lastStimulus.isEmpty() && lastStimulus.equalsIgnoreCase(stimulus)) {
            response = "You said that already. Why do you say " + turned + " again?";
        } else {
            String[] questions = stimulus.endsWith("?") ? QUESTION_QUESTIONS : STATEMENT_QUESTIONS;
            response = String.format(questions[(line - 1) % questions.length], turned);
        }

        // The conversation, newest first: this reply, this stimulus, then the earlier lines.
        String[] vtext = new String[9];
        vtext[2] = response;
        vtext[3] = stimulus;
        for (int i = 4; i <= 8; i++) vtext[i] = clean(form.getOrDefault("vtext" + (i - 2), ""));

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<!DOCTYPE webservicexml>\n<webservicexml><session>")
                .append(element("sessionid", sessionid))
                .append(element("rpsais", String.valueOf(1 + Math.floorMod(sessionid.hashCode(), 3))))
                .append(element("stimulus", stimulus))
                .append(element("response", response));
        for (int i = 2; i <= 8; i++) xml.append(element("vtext" + i, vtext[i]));
        xml.append(element("prevref", form.getOrDefault("lineRef", "")))
                .append(element("lineRef", sessionid + "L" + line))
                .append("</session></webservicexml>\n");
        return xml.toString();
    }

    /** Swaps first and second person and drops the closing punctuation. */
    static String turnAround(String text) {
        StringBuilder turned = new StringBuilder();
        for (String word : text.replaceAll("[.!?]+$", "").trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            String bare = word.replaceAll("[,;:]+$", "");
            String swap = SWAPS.get(bare.toLowerCase(Locale.ROOT));
            if (turned.length() > 0) turned.append(' ');
            turned.append(swap == null ? word : swap + word.substring(bare.length()));
        }
        return turned.toString();
    }

    /** Undoes the client's stripped references and drops what its ampersand stripping would spoil. */
    private static String clean(String text) {
        return text.replace("#39;", "'").replace("#191;", "\u00bf").replaceAll("[&<>]", " ").trim();
    }

    /** Apostrophes and inverted question marks go as numeric references, as the real service sends them. */
    private static String element(String name, String value) {
        return "<" + name + ">" + value.replace("'", "&#39;").replace("\u00bf", "&#191;") + "</" + name + ">";
    }
}
