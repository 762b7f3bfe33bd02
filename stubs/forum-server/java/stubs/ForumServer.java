package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the forum's server, which can't be had here. It answers the XML-RPC methods that
 * app.core.forum.ForumManager names and app.core.api.ForumService carries (Apache's XML-RPC server
 * behind the JDK's HttpServer, which keeps each client's session in a cookie), computed from a
 * forum kept in memory and seeded from forum.txt. Start it by itself with
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ForumServer -Dexec.arguments=8090
 */
public class ForumServer {
    static class User {
        String id, name, password, avatar;
        Set<String> read = new HashSet<String>(), topics = new HashSet<String>(), forums = new HashSet<String>();
    }

    static class Post {
        User author;
        Date time;
        String text;
    }

    static class Topic {
        String id, forumId, mode, title;
        boolean deleted, closed;
        int views, likes;
        List<Post> posts = new ArrayList<Post>();

        Date activity() {
            return posts.get(posts.size() - 1).time;
        }
    }

    static class Conversation {
        String id, title, text;
        User author;
        List<User> users = new ArrayList<User>();
        Date time;
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, String[]> forums = new LinkedHashMap<String, String[]>();
    final List<Topic> topics = new ArrayList<Topic>();
    final List<Conversation> conversations = new ArrayList<Conversation>();
    /** Session cookie to signed-in user. */
    final Map<String, User> sessions = new HashMap<String, User>();
    final HttpServer http;

    public ForumServer(int port) throws IOException {
        long now = System.currentTimeMillis();
        InputStream data = ForumServer.class.getResourceAsStream("/forum.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user")) {
                User user = new User();
                user.id = f[1];
                user.name = f[2];
                user.password = f[3];
                user.avatar = f[4];
                users.put(user.id, user);
            } else if (f[0].equals("forum")) {
                forums.put(f[1], f);
            } else if (f[0].equals("topic")) {
                Topic topic = new Topic();
                topic.id = f[1];
                topic.forumId = f[2];
                topic.mode = f[4].equals("-") ? "" : f[4];
                topic.deleted = f[5].contains("d");
                topic.closed = f[5].contains("c");
                topic.views = Integer.parseInt(f[7]);
                topic.likes = Integer.parseInt(f[8]);
                topic.title = f[9];
                topic.posts.add(post(users.get(f[3]), new Date(now - Long.parseLong(f[6]) * 60000), f[10]));
                topics.add(topic);
            } else if (f[0].equals("post")) {
                topic(f[1]).posts.add(post(users.get(f[2]), new Date(now - Long.parseLong(f[3]) * 60000), f[4]));
            } else if (f[0].equals("read")) {
                users.get(f[1]).read.addAll(Arrays.asList(f[2].split(",")));
            } else if (f[0].equals("sub")) {
                (f[2].equals("t") ? users.get(f[1]).topics : users.get(f[1]).forums).add(f[3]);
            } else if (f[0].equals("conv")) {
                Conversation conversation = new Conversation();
                conversation.id = f[1];
                conversation.author = users.get(f[2]);
                conversation.users.add(conversation.author);
                for (String id : f[3].split(",")) {
                    conversation.users.add(users.get(id));
                }
                conversation.time = new Date(now - Long.parseLong(f[4]) * 60000);
                conversation.title = f[5];
                conversation.text = f[6];
                conversations.add(conversation);
            }
        }
        reader.close();

        final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {};
        rpc.setHandlerMapping(new XmlRpcHandlerMapping() {
            @Override
            public XmlRpcHandler getHandler(final String method) {
                return new XmlRpcHandler() {
                    @Override
                    public Object execute(XmlRpcRequest request) throws XmlRpcException {
                        Object[] params = new Object[request.getParameterCount()];
                        for (int i = 0; i < params.length; i++) {
                            params[i] = request.getParameter(i);
                        }
                        return call(method, params);
                    }
                };
            }
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (cookie == null || !cookie.contains("session=")) {
                    cookie = "session=" + UUID.randomUUID();
                    exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
                }
                session = cookie.substring(cookie.indexOf("session=") + 8).split(";")[0];
                exchange.getResponseHeaders().add("Content-Type", "text/xml");
                try {
                    rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                        @Override
                        public InputStream newInputStream() {
                            return exchange.getRequestBody();
                        }

                        @Override
                        public OutputStream newOutputStream() throws IOException {
                            exchange.sendResponseHeaders(200, 0);
                            return exchange.getResponseBody();
                        }

                        @Override
                        public void close() {
                            exchange.close();
                        }
                    });
                } catch (XmlRpcException ex) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                }
            }
        });
        http.createContext("/forum/avatars/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                InputStream image = ForumServer.class.getResourceAsStream(path.substring("/forum".length()));
                if (image == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", URLConnection.guessContentTypeFromName(path));
                    exchange.sendResponseHeaders(200, 0);
                    image.transferTo(exchange.getResponseBody());
                    image.close();
                }
                exchange.close();
            }
        });
        http.start();
    }

    /** The session of the request being answered; the JDK's server answers one at a time. */
    String session;

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/forum";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Forum stand-in at " + new ForumServer(Integer.parseInt(args[0])).url());
    }

    static Post post(User author, Date time, String text) {
        Post post = new Post();
        post.author = author;
        post.time = time;
        post.text = text;
        return post;
    }

    Topic topic(String id) {
        for (Topic topic : topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    synchronized Object call(String method, Object[] p) {
        User me = sessions.get(session);
        if (method.equals("login")) {
            User user = named(p[0]);
            if (user == null || !user.password.equals(p[1])) {
                return fail("Incorrect user name or password.");
            }
            sessions.put(session, user);
            Map<String, Object> answer = ok();
            answer.put("username", user.name);
            answer.put("user_id", user.id);
            return answer;
        } else if (method.equals("get_config")) {
            Map<String, Object> answer = ok();
            answer.put("guest_search", true);
            return answer;
        } else if (method.equals("get_features")) {
            Map<String, Object> answer = ok();
            answer.put("unread", me != null);
            return answer;
        } else if (method.equals("get_forum")) {
            return forums(me, forums.keySet());
        } else if (method.equals("get_topic")) {
            List<Topic> found = new ArrayList<Topic>();
            for (Topic topic : topics) {
                if (topic.forumId.equals(p[0]) && topic.mode.equals(p[3])) {
                    found.add(topic);
                }
            }
            return page(me, found, p[1], p[2]);
        } else if (method.equals("get_latest_topic")) {
            return page(me, new ArrayList<Topic>(topics), p[0], p[1]);
        } else if (method.equals("search_topic")) {
            List<Topic> found = new ArrayList<Topic>();
            for (Topic topic : topics) {
                StringBuilder text = new StringBuilder(topic.title);
                for (Post post : topic.posts) {
                    text.append(' ').append(post.text);
                }
                boolean all = true;
                for (String word : ((String) p[0]).toLowerCase().split("\\s+")) {
                    all &= text.toString().toLowerCase().contains(word);
                }
                if (all) {
                    found.add(topic);
                }
            }
            return page(me, found, p[1], p[2]);
        } else if (method.equals("get_user_topic") || method.equals("get_user_reply_post")) {
            User user = users.get(p[1]);
            if (user == null || !user.name.equals(p[0])) {
                return fail("No such user: " + p[0]);
            }
            List<Topic> found = new ArrayList<Topic>();
            for (Topic topic : topics) {
                if (method.equals("get_user_topic") ? topic.posts.get(0).author == user
                        : wrote(user, topic.posts.subList(1, topic.posts.size()))) {
                    found.add(topic);
                }
            }
            return page(me, found, 0, Integer.MAX_VALUE - 1);
        } else if (me == null) {
            return fail("Please sign in first.");
        } else if (method.equals("get_unread_topic") || method.equals("get_subscribed_topic")) {
            List<Topic> found = new ArrayList<Topic>();
            for (Topic topic : topics) {
                if (method.equals("get_unread_topic") ? !me.read.contains(topic.id) && !topic.deleted
                        : me.topics.contains(topic.id)) {
                    found.add(topic);
                }
            }
            return page(me, found, p[0], p[1]);
        } else if (method.equals("get_participated_topic")) {
            User user = named(p[0]);
            List<Topic> found = new ArrayList<Topic>();
            for (Topic topic : topics) {
                if (user != null && wrote(user, topic.posts)) {
                    found.add(topic);
                }
            }
            return page(me, found, p[1], p[2]);
        } else if (method.equals("get_subscribed_forum")) {
            return forums(me, me.forums);
        } else if (method.equals("subscribe_topic") || method.equals("unsubscribe_topic")) {
            if (topic((String) p[0]) == null) {
                return fail("No such topic.");
            }
            if (method.equals("subscribe_topic")) {
                me.topics.add((String) p[0]);
            } else {
                me.topics.remove(p[0]);
            }
            return ok();
        } else if (method.equals("new_topic")) {
            if (!forums.containsKey(p[0]) || forums.get(p[0])[3].equals("1")) {
                return fail("Topics can't be posted in this forum.");
            }
            Topic topic = new Topic();
            topic.id = String.valueOf(topics.size() + 1);
            topic.forumId = (String) p[0];
            topic.mode = "";
            topic.title = (String) p[1];
            topic.posts.add(post(me, new Date(), (String) p[2]));
            topics.add(topic);
            return ok();
        } else if (method.equals("get_conversations")) {
            List<Object> found = new ArrayList<Object>();
            for (Conversation conversation : conversations) {
                if (conversation.users.contains(me)) {
                    Map<String, Object> struct = new HashMap<String, Object>();
                    struct.put("id", conversation.id);
                    struct.put("title", conversation.title);
                    struct.put("author", conversation.author.id);
                    struct.put("date", conversation.time);
                    Map<String, Object> people = new HashMap<String, Object>();
                    for (User user : conversation.users) {
                        Map<String, Object> person = new HashMap<String, Object>();
                        person.put("username", user.name.getBytes(StandardCharsets.UTF_8));
                        person.put("icon_url", icon(user));
                        people.put(user.id, person);
                    }
                    struct.put("users", people);
                    found.add(struct);
                }
            }
            Map<String, Object> answer = ok();
            answer.put("conversations", slice(found, p[0], p[1]).toArray());
            return answer;
        } else if (method.equals("new_conversation")) {
            Conversation conversation = new Conversation();
            conversation.id = String.valueOf(conversations.size() + 1);
            conversation.author = me;
            conversation.users.add(me);
            for (String name : ((String) p[0]).split("\\s*,\\s*")) {
                User recipient = named(name);
                if (recipient == null) {
                    return fail("No such user: " + name);
                }
                conversation.users.add(recipient);
            }
            conversation.title = (String) p[1];
            conversation.text = (String) p[2];
            conversation.time = new Date();
            conversations.add(0, conversation);
            return ok();
        }
        return fail("No such method: " + method);
    }

    User named(Object name) {
        for (User user : users.values()) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    /** The user's avatar on this site, or "" for a user who has none; /forum/avatars/ serves the image. */
    String icon(User user) {
        return user.avatar.isEmpty() ? "" : url() + "/avatars/" + user.avatar;
    }

    static boolean wrote(User user, List<Post> posts) {
        for (Post post : posts) {
            if (post.author == user) {
                return true;
            }
        }
        return false;
    }

    static Map<String, Object> ok() {
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("result", true);
        return answer;
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("result", false);
        answer.put("result_text", message);
        return answer;
    }

    /** Items start to end, both included, of a list. */
    static <T> List<T> slice(List<T> items, Object start, Object end) {
        int from = Math.min((Integer) start, items.size());
        return items.subList(from, Math.max(from, Math.min((Integer) end + 1, items.size())));
    }

    Map<String, Object> forums(User me, Set<String> ids) {
        List<Object> found = new ArrayList<Object>();
        for (String id : ids) {
            String[] f = forums.get(id);
            Map<String, Object> struct = new HashMap<String, Object>();
            struct.put("id", f[1]);
            struct.put("parentId", f[2]);
            struct.put("subOnly", f[3].equals("1"));
            struct.put("name", f[4]);
            struct.put("description", f[5]);
            boolean hasNewPost = false;
            for (Topic topic : topics) {
                hasNewPost |= me != null && topic.forumId.equals(id) && !me.read.contains(topic.id);
            }
            struct.put("hasNewPost", hasNewPost);
            struct.put("isSubscribed", me != null && me.forums.contains(id));
            found.add(struct);
        }
        Map<String, Object> answer = ok();
        answer.put("forums", found.toArray());
        return answer;
    }

    /** The newest-first page start to end of the topics, as the app's Topic structs. */
    Map<String, Object> page(User me, List<Topic> found, Object start, Object end) {
        found.sort(new Comparator<Topic>() {
            @Override
            public int compare(Topic a, Topic b) {
                return b.activity().compareTo(a.activity());
            }
        });
        List<Object> structs = new ArrayList<Object>();
        for (Topic topic : slice(found, start, end)) {
            Post first = topic.posts.get(0), last = topic.posts.get(topic.posts.size() - 1);
            Map<String, Object> struct = new HashMap<String, Object>();
            struct.put("forumId", topic.forumId);
            struct.put("topicId", topic.id);
            struct.put("title", topic.title);
            struct.put("isPinned", topic.mode.equals("TOP"));
            struct.put("isAnnouncement", topic.mode.equals("ANN"));
            struct.put("isClosed", topic.closed);
            struct.put("isDeleted", topic.deleted);
            struct.put("replyCount", topic.posts.size() - 1);
            struct.put("viewCount", topic.views);
            struct.put("likeCount", topic.likes);
            struct.put("authorName", first.author.name);
            struct.put("publishTime", first.time);
            struct.put("shortContent", first.text);
            struct.put("authorIconUrl", icon(first.author));
            struct.put("hasNewPost", me != null && !me.read.contains(topic.id));
            struct.put("isSubscribed", me != null && me.topics.contains(topic.id));
            if (topic.posts.size() > 1) {
                struct.put("lastReplyAuthorName", last.author.name);
                struct.put("lastReplyTime", last.time);
            }
            structs.add(struct);
        }
        Map<String, Object> answer = ok();
        answer.put("topics", structs.toArray());
        return answer;
    }
}
