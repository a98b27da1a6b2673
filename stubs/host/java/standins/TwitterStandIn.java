// Stand-in for Twitter's API server: the OAuth 1.0a and REST v1.1 calls that twitter4j 4.0.7 makes
// for CleverTwitterAPI, served on 127.0.0.1 from memory. Accounts, who follows whom and tweets come
// from twitter-seed.txt; timelines, mentions, search, follower and friend lists and posting are
// computed from that state. OAuth signatures are not checked: the oauth_token names the account.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

/**
 * Answers twitter4j's sign-in and REST calls from in-memory state. Requests are routed by path,
 * and the OAuth steps hand out request tokens, verifiers and access tokens in turn. Each /1.1/
 * call is tied to an account through its access token before JSON is built. Unlike Twitter, no
 * rate limits are applied and no rate-limit headers are sent.
 */
public class TwitterStandIn extends StandInServer {

    public static class Account {
        final long id;
        public final String screenName;
        final String name;

        Account(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    public static class Tweet {
        public final long id;
        public final Account user;
        public final String text;
        final long createdAt;
        public final long inReplyToStatusId;

        Tweet(long id, Account user, String text, long createdAt, long inReplyToStatusId) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.createdAt = createdAt;
            this.inReplyToStatusId = inReplyToStatusId;
        }
    }

    private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+");
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern SEARCH_TERM = Pattern.compile("\"([^\"]+)\"|(\\S+)");

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Set<String> follows = new LinkedHashSet<String>();
    private final List<Tweet> tweets = new ArrayList<Tweet>();
    private final Map<String, String> callbackByRequestToken = new HashMap<String, String>();
    private final Map<String, String> verifierByRequestToken = new HashMap<String, String>();
    private final Map<String, Account> accountByAccessToken = new HashMap<String, Account>();
    private Account ownAccount;
    private long nextId = 1000;

    public TwitterStandIn() throws IOException {
        reset();
    }

    /** Forgets all that happened and loads the seed again. */
    public synchronized void reset() throws IOException {
        accounts.clear();
        follows.clear();
        tweets.clear();
        callbackByRequestToken.clear();
        verifierByRequestToken.clear();
        accountByAccessToken.clear();
        BufferedReader seed = new BufferedReader(new InputStreamReader(
                TwitterStandIn.class.getResourceAsStream("twitter-seed.txt"), StandardCharsets.UTF_8));
        ownAccount = null;
        long now = System.currentTimeMillis();
        for (String line = seed.readLine(); line != null; line = seed.readLine()) {
            String[] parts = line.trim().split(" ", 4);
            if (parts[0].equals("account")) {
                Account account = new Account(nextId++, parts[1], line.trim().split(" ", 3)[2]);
                accounts.put(account.screenName.toLowerCase(Locale.ROOT), account);
                if (ownAccount == null) ownAccount = account;
            } else if (parts[0].equals("follow")) {
                follows.add(account(parts[1]).id + ">" + account(parts[2]).id);
            } else if (parts[0].equals("tweet")) {
                tweets.add(new Tweet(nextId++, account(parts[1]), parts[3], now - Long.parseLong(parts[2]) * 60000, -1));
            }
        }
    }

    public Account ownAccount() {
        return ownAccount;
    }

    public synchronized Account account(String screenName) {
        Account account = accounts.get(screenName.toLowerCase(Locale.ROOT));
        if (account == null) throw new IllegalArgumentException("no account @" + screenName);
        return account;
    }

    /** The account posts a tweet, as if from its own client. */
    public synchronized Tweet post(String screenName, String text, long inReplyToStatusId) {
        Tweet tweet = new Tweet(nextId++, account(screenName), text, System.currentTimeMillis(), inReplyToStatusId);
        tweets.add(tweet);
        return tweet;
    }

    /** The account's tweets, newest first. */
    public synchronized List<Tweet> timeline(Account account) {
        List<Tweet> result = new ArrayList<Tweet>();
        for (int i = tweets.size() - 1; i >= 0; i--) {
            if (tweets.get(i).user == account) result.add(tweets.get(i));
        }
        return result;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String authorizationUrl() {
        return baseUrl() + "/oauth/authorize";
    }

    public TwitterStandIn start() throws IOException {
        listen();
        return this;
    }

    /**
     * Points twitter4j's own settings at this server. twitter4j would also take the JVM's
     * http.proxyHost as its proxy; its own empty proxy setting keeps it direct.
     */
    public void pointTwitter4jHere() {
        System.setProperty("twitter4j.http.proxyHost", "");
        System.setProperty("twitter4j.restBaseURL", baseUrl() + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl() + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl() + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authorizationURL", authorizationUrl());
        System.setProperty("twitter4j.oauth.authenticationURL", baseUrl() + "/oauth/authenticate");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = formParams(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            params.putAll(formParams(new String(body, StandardCharsets.UTF_8)));
            // OAuth parameters come in the Authorization header, or with the form.
            Map<String, String> oauth = new HashMap<String, String>(params);
            oauth.putAll(oauthParams(exchange.getRequestHeaders().getFirst("Authorization")));
            synchronized (this) {
                if (path.startsWith("/img/") || path.startsWith("/banner/")) {
                    image(exchange, path);
                } else if (path.startsWith("/oauth/")) {
                    oauth(exchange, path.substring("/oauth/".length()), params, oauth);
                } else if (path.startsWith("/1.1/")) {
                    Account account = accountByAccessToken.get(oauth.get("oauth_token"));
                    if (account == null) {
                        error(exchange, 401, 89, "Invalid or expired token.");
                    } else {
                        rest(exchange, path.substring("/1.1/".length()), params, account);
                    }
                } else {
                    error(exchange, 404, 34, "Sorry, that page does not exist.");
                }
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 404, 50, e.getMessage());
        } catch (Exception e) {
            error(exchange, 500, 131, "Internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void oauth(HttpExchange exchange, String step, Map<String, String> params, Map<String, String> oauth) throws IOException {
        if (step.equals("request_token")) {
            String token = "request-" + (nextId++);
            callbackByRequestToken.put(token, oauth.getOrDefault("oauth_callback", "oob"));
            send(exchange, 200, "application/x-www-form-urlencoded",
                    "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
        } else if (step.equals("authorize") || step.equals("authenticate")) {
            String token = params.get("oauth_token");
            String callback = callbackByRequestToken.get(token);
            if (callback == null) {
                send(exchange, 404, "text/plain", "Unknown request token");
                return;
            }
            // The user approves at once, signed in as the seed's own account.
            String verifier = "verifier-" + (nextId++);
            verifierByRequestToken.put(token, verifier);
            exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + verifier);
            send(exchange, 302, "text/plain", "Approved for @" + ownAccount.screenName);
        } else if (step.equals("access_token")) {
            String token = oauth.get("oauth_token");
            String verifier = verifierByRequestToken.get(token);
            if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
                send(exchange, 401, "text/plain", "Invalid request token or verifier");
                return;
            }
            verifierByRequestToken.remove(token);
            callbackByRequestToken.remove(token);
            String accessToken = ownAccount.id + "-access" + (nextId++);
            accountByAccessToken.put(accessToken, ownAccount);
            send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + accessToken
                    + "&oauth_token_secret=secret-" + accessToken + "&user_id=" + ownAccount.id
                    + "&screen_name=" + ownAccount.screenName);
        } else {
            send(exchange, 404, "text/plain", "Unknown OAuth step");
        }
    }

    private void rest(HttpExchange exchange, String call, Map<String, String> params, Account me) throws Exception {
        // since_id, max_id and the other paging parameters are ignored, unlike Twitter, which
        // honours them. count has no upper limit here, while Twitter caps it.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
        if (call.equals("account/verify_credentials.json")) {
            json(exchange, user(me, true));
        } else if (call.equals("statuses/user_timeline.json")) {
            json(exchange, statuses(timeline(named(params, me)), count));
        } else if (call.equals("statuses/mentions_timeline.json")) {
            List<Tweet> mentions = new ArrayList<Tweet>();
            String handle = "@" + me.screenName.toLowerCase(Locale.ROOT);
            for (int i = tweets.size() - 1; i >= 0; i--) {
                Tweet tweet = tweets.get(i);
                // A mention is any text that contains the handle, so @abc also matches inside
                // @abcd. Twitter goes by the tweet's mention entities instead.
                if (tweet.user != me && tweet.text.toLowerCase(Locale.ROOT).contains(handle)) mentions.add(tweet);
            }
            json(exchange, statuses(mentions, count));
        } else if (call.equals("followers/list.json") || call.equals("friends/list.json")) {
            Account of = named(params, me);
            boolean followers = call.startsWith("followers");
            JSONArray users = new JSONArray();
            for (Account other : accounts.values()) {
                String link = followers ? other.id + ">" + of.id : of.id + ">" + other.id;
                if (follows.contains(link) && users.length() < count) users.put(user(other, true));
            }
            // Cursors are always 0, so all follows come back in one page, cut off at count.
            // Twitter pages through longer lists with cursors.
            json(exchange, new JSONObject().put("users", users).put("next_cursor", 0).put("previous_cursor", 0)
                    .put("next_cursor_str", "0").put("previous_cursor_str", "0"));
        } else if (call.equals("search/tweets.json")) {
            search(exchange, params.getOrDefault("q", ""), params.containsKey("count") ? count : 15);
        } else if (call.equals("statuses/update.json")) {
            String text = params.get("status");
            if (text == null || text.isEmpty()) {
                error(exchange, 403, 170, "Missing required parameter: status.");
                return;
            }
            // Length is a plain code-point count. Twitter weighs characters instead, counting a
            // link as 23 and many CJK characters as two, so the limits differ.
            if (text.codePointCount(0, text.length()) > 280) {
                error(exchange, 403, 186, "Tweet needs to be a bit shorter.");
                return;
            }
            // Twitter refuses an identical repeat of a recent tweet, but here duplicates are
            // accepted.
            long replyTo = params.containsKey("in_reply_to_status_id") ? Long.parseLong(params.get("in_reply_to_status_id")) : -1;
            json(exchange, status(post(me.screenName, text, replyTo)));
        } else {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private void search(HttpExchange exchange, String query, int count) throws Exception {
        List<String> terms = new ArrayList<String>();
        Matcher matcher = SEARCH_TERM.matcher(query);
        while (matcher.find()) {
            String term = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (!term.equals("OR")) terms.add(term.toLowerCase(Locale.ROOT));
        }
        List<Tweet> found = new ArrayList<Tweet>();
        for (int i = tweets.size() - 1; i >= 0; i--) {
            String text = tweets.get(i).text.toLowerCase(Locale.ROOT);
            // A single matching term is enough here. On Twitter, space-separated terms must all
            // appear, and only OR makes them alternatives. Operators such as from: or a leading
            // minus are searched as plain text.
            for (String term : terms) {
                if (text.contains(term)) {
                    found.add(tweets.get(i));
                    break;
                }
            }
        }
        JSONArray statuses = statuses(found, count);
        long maxId = found.isEmpty() ? 0 : found.get(0).id;
        json(exchange, new JSONObject().put("statuses", statuses).put("search_metadata", new JSONObject()
                .put("completed_in", 0.001).put("max_id", maxId).put("max_id_str", String.valueOf(maxId))
                .put("since_id", 0).put("since_id_str", "0").put("count", count)
                .put("query", URLEncoder.encode(query, "UTF-8"))
                .put("refresh_url", "?since_id=" + maxId + "&q=" + URLEncoder.encode(query, "UTF-8"))));
    }

    private Account named(Map<String, String> params, Account me) {
        if (params.containsKey("screen_name")) return account(params.get("screen_name"));
        if (params.containsKey("user_id")) {
            long id = Long.parseLong(params.get("user_id"));
            for (Account account : accounts.values()) {
                if (account.id == id) return account;
            }
            throw new IllegalArgumentException("User not found.");
        }
        return me;
    }

    private JSONArray statuses(List<Tweet> list, int count) throws Exception {
        JSONArray array = new JSONArray();
        for (Tweet tweet : list) {
            if (array.length() < count) array.put(status(tweet));
        }
        return array;
    }

    private JSONObject status(Tweet tweet) throws Exception {
        JSONArray urls = new JSONArray();
        Matcher matcher = URL_PATTERN.matcher(tweet.text);
        while (matcher.find()) {
            // Links are left as typed, so url, expanded_url and display_url are the same. Twitter
            // would give a t.co link in url.
            urls.put(new JSONObject().put("url", matcher.group()).put("expanded_url", matcher.group())
                    .put("display_url", matcher.group()).put("indices", new JSONArray().put(matcher.start()).put(matcher.end())));
        }
        // hashtags and user_mentions are always empty arrays, unlike Twitter, which fills them
        // from the text. source is always "web".
        JSONObject status = new JSONObject().put("id", tweet.id).put("id_str", String.valueOf(tweet.id))
                .put("text", tweet.text).put("created_at", date(tweet.createdAt)).put("source", "web")
                .put("user", user(tweet.user, false)).put("entities", new JSONObject().put("urls", urls)
                        .put("hashtags", new JSONArray()).put("user_mentions", new JSONArray()));
        if (tweet.inReplyToStatusId != -1) {
            status.put("in_reply_to_status_id", tweet.inReplyToStatusId);
        }
        return status;
    }

    private JSONObject user(Account account, boolean withStatus) throws Exception {
        int followers = 0, friends = 0;
        for (String link : follows) {
            if (link.endsWith(">" + account.id)) followers++;
            if (link.startsWith(account.id + ">")) friends++;
        }
        List<Tweet> own = timeline(account);
        JSONObject user = new JSONObject().put("id", account.id).put("id_str", String.valueOf(account.id))
                .put("name", account.name).put("screen_name", account.screenName)
                .put("profile_image_url", baseUrl() + "/img/" + account.screenName + ".png")
                .put("profile_image_url_https", baseUrl() + "/img/" + account.screenName + ".png")
                .put("profile_banner_url", baseUrl() + "/banner/" + account.screenName)
                .put("followers_count", followers).put("friends_count", friends).put("statuses_count", own.size());
        if (withStatus && !own.isEmpty()) user.put("status", status(own.get(0)));
        return user;
    }

    /** A plain square in a colour of the account's own, or a wide strip for the banner. */
    private void image(HttpExchange exchange, String path) throws IOException {
        boolean banner = path.startsWith("/banner/");
        String name = path.substring(banner ? "/banner/".length() : "/img/".length()).replace(".png", "").split("/")[0];
        Account account = account(name);
        BufferedImage image = new BufferedImage(banner ? 150 : 48, banner ? 50 : 48, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((account.id % 7) / 7f, 0.6f, banner ? 0.5f : 0.9f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static Map<String, String> formParams(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Map<String, String> oauthParams(String header) {
        Map<String, String> params = new HashMap<String, String>();
        if (header == null) return params;
        Matcher matcher = OAUTH_PARAM.matcher(header);
        while (matcher.find()) {
            params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void json(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json;charset=utf-8", json.toString());
    }

    private static void error(HttpExchange exchange, int code, int errorCode, String message) throws IOException {
        try {
            send(exchange, code, "application/json;charset=utf-8", new JSONObject().put("errors",
                    new JSONArray().put(new JSONObject().put("code", errorCode).put("message", message))).toString());
        } catch (twitter4j.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
