/*
 * Stand-in for the Aliyun MNS cloud service, for this project's tests and example only: not the real
 * service. JDK only, in memory. It answers the HTTP calls that the MNS SDK makes for this library
 * (queues, messages, topics, subscriptions) and pushes each published message to every subscription's
 * endpoint, signed with an RSA key and a self-signed certificate made at start (keytool) and served
 * at /cert.pem. It does not check the clients' request signatures.
 *
 *   java stubs/MnsStandIn.java PORT        clients use http://127.0.0.1:PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MnsStandIn implements HttpHandler {

    static final String NS = "http://mns.aliyuncs.com/doc/v1";
    static final String OWNER = "standin-owner";

    /** A queue, topic or subscription, with its attributes. */
    static class Resource {
        final Map<String, String> attrs = new HashMap<>();
    }

    static class Queue extends Resource {
        final List<Msg> msgs = new ArrayList<>();
    }

    static class Msg {
        String id, body, md5, handle, priority;
        long enqueued, firstDequeued, visibleAt;
        int dequeueCount;
    }

    static class Topic extends Resource {
        final Map<String, Resource> subs = new TreeMap<>();
    }

    static class MnsError extends Exception {
        final int status;
        final String code;

        MnsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, Queue> queues = new TreeMap<>();
    private final Map<String, Topic> topics = new TreeMap<>();
    private final ExecutorService pusher = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final PrivateKey key;
    private final byte[] cert;

    public static void main(String[] args) throws Exception {
        System.out.println("MNS stand-in at " + new MnsStandIn(Integer.parseInt(args[0])).endpoint());
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public MnsStandIn(int port) throws Exception {
        File dir = Files.createTempDirectory("mns-standin").toFile();
        File store = new File(dir, "key.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "mns", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=mns-standin",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "standin".toCharArray());
        }
        store.delete();
        dir.delete();
        key = (PrivateKey) ks.getKey("mns", "standin".toCharArray());
        cert = ks.getCertificate("mns").getEncoded();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange ex) {
        int status = 500;
        String reply;
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
                in.write(buf, 0, n);
            }
            Map<String, String> body = new HashMap<>();
            if (in.size() > 0) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(in.toByteArray())).getDocumentElement();
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        body.put(n.getNodeName(), n.getTextContent());
                    }
                }
            }
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq < 0 ? pair.length() : eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            String[] path = ex.getRequestURI().getPath().split("/");
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.length == 2 && path[1].equals("cert.pem")) {
                ex.getResponseHeaders().set("Content-Type", "application/x-pem-file");
                status = 200;
                reply = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert)
                        + "\n-----END CERTIFICATE-----\n";
            } else {
                Object[] result = route(method, path, query, body, ex);
                status = (Integer) result[0];
                reply = (String) result[1];
            }
        } catch (MnsError e) {
            status = e.status;
            reply = xml(NS, "Error", "Code", e.code, "Message", e.getMessage(), "RequestId", newId(),
                    "HostId", endpoint());
        } catch (Exception e) {
            e.printStackTrace();
            reply = xml(NS, "Error", "Code", "InternalError", "Message", String.valueOf(e), "RequestId", newId(),
                    "HostId", endpoint());
        }
        try {
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Does one call; returns {status, reply body or null}. */
    private synchronized Object[] route(String method, String[] path, Map<String, String> query,
            Map<String, String> body, HttpExchange ex) throws Exception {
        // e.g. "GET queues", "PUT queues/" (one queue), "POST topics messages/" (a topic's messages)
        String kind = path.length > 1 ? path[1] : "";
        String call = method + " " + kind + (path.length > 3 ? " " + path[3] : "") + (path.length > 2 ? "/" : "");
        boolean override = "true".equals(query.get("metaoverride"));
        switch (call) {
        case "GET queues":
            List<String> names = new ArrayList<>();
            String prefix = ex.getRequestHeaders().getFirst("x-mns-prefix");
            String marker = ex.getRequestHeaders().getFirst("x-mns-marker");
            for (String name : queues.keySet()) {
                if ((prefix == null || name.startsWith(prefix)) && (marker == null || name.compareTo(marker) >= 0)) {
                    names.add(name);
                }
            }
            String number = ex.getRequestHeaders().getFirst("x-mns-ret-number");
            int page = Math.min(names.size(), number == null ? 1000 : Integer.parseInt(number));
            StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Queues xmlns=\"" + NS + "\">");
            for (String name : names.subList(0, page)) {
                list.append("<Queue><QueueURL>http://").append(ex.getRequestHeaders().getFirst("Host"))
                        .append("/queues/").append(escape(name)).append("</QueueURL></Queue>");
            }
            if (page < names.size()) {
                list.append("<NextMarker>").append(escape(names.get(page))).append("</NextMarker>");
            }
            return new Object[] {200, list.append("</Queues>").toString()};
        case "PUT queues/":
            // MessageRetentionPeriod is stored here but never applied: messages stay until
            // deleted. MNS removes them once that period has passed.
            return put(queues, path[2], new Queue(), body, override, "Queue", "DelaySeconds", "0", "VisibilityTimeout",
                    "30", "MaximumMessageSize", "65536", "MessageRetentionPeriod", "345600", "PollingWaitSeconds", "0");
        case "DELETE queues/":
            return delete(queues, path[2], "Queue");
        case "POST queues messages/":
            Queue queue = get(queues, path[2], "Queue");
            Msg msg = new Msg();
            msg.id = newId();
            msg.body = body.get("MessageBody");
            checkSize(msg.body, queue.attrs);
            msg.md5 = md5(msg.body).toUpperCase();
            msg.priority = body.getOrDefault("Priority", "8");
            msg.enqueued = System.currentTimeMillis();
            msg.visibleAt = msg.enqueued + 1000L * Long.parseLong(body.getOrDefault("DelaySeconds",
                    queue.attrs.get("DelaySeconds")));
            queue.msgs.add(msg);
            notifyAll();
            return new Object[] {201, xml(NS, "Message", "MessageId", msg.id, "MessageBodyMD5", msg.md5)};
        case "GET queues messages/":
            queue = get(queues, path[2], "Queue");
            long wait = Long.parseLong(query.getOrDefault("waitseconds", queue.attrs.get("PollingWaitSeconds")));
            long deadline = System.currentTimeMillis() + 1000L * Math.min(wait, 30);
            while (true) {
                queue = get(queues, path[2], "Queue");
                long now = System.currentTimeMillis();
                for (Msg m : queue.msgs) {
                    if (m.visibleAt <= now) {
                        m.handle = UUID.randomUUID().toString();
                        m.dequeueCount++;
                        m.firstDequeued = m.firstDequeued == 0 ? now : m.firstDequeued;
                        m.visibleAt = now + 1000L * Long.parseLong(queue.attrs.get("VisibilityTimeout"));
                        return new Object[] {200, xml(NS, "Message", "MessageId", m.id, "ReceiptHandle", m.handle,
                                "MessageBodyMD5", m.md5, "MessageBody", m.body, "EnqueueTime", "" + m.enqueued,
                                "NextVisibleTime", "" + m.visibleAt, "FirstDequeueTime", "" + m.firstDequeued,
                                "DequeueCount", "" + m.dequeueCount, "Priority", m.priority)};
                    }
                }
                if (now >= deadline) {
                    throw new MnsError(404, "MessageNotExist", "Message not exist.");
                }
                wait(Math.min(deadline - now, 100));
            }
        case "DELETE queues messages/":
            String handle = query.getOrDefault("ReceiptHandle", "");
            for (Iterator<Msg> it = get(queues, path[2], "Queue").msgs.iterator(); it.hasNext(); ) {
                if (handle.equals(it.next().handle)) {
                    it.remove();
                    return new Object[] {204, null};
                }
            }
            throw new MnsError(404, "MessageNotExist", "Message not exist.");
        case "PUT topics/":
            return put(topics, path[2], new Topic(), body, override, "Topic", "MaximumMessageSize", "65536");
        case "DELETE topics/":
            return delete(topics, path[2], "Topic");
        case "PUT topics subscriptions/":
            return put(get(topics, path[2], "Topic").subs, path[4], new Resource(), body, override, "Subscription",
                    "NotifyStrategy", "BACKOFF_RETRY", "NotifyContentFormat", "XML");
        case "DELETE topics subscriptions/":
            return delete(get(topics, path[2], "Topic").subs, path[4], "Subscription");
        case "POST topics messages/":
            Topic topic = get(topics, path[2], "Topic");
            String text = body.get("MessageBody");
            checkSize(text, topic.attrs);
            String id = newId();
            String md5 = md5(text).toUpperCase();
            String tag = body.get("MessageTag");
            for (Map.Entry<String, Resource> s : topic.subs.entrySet()) {
                String filter = s.getValue().attrs.get("FilterTag");
                if (filter == null || filter.isEmpty() || filter.equals(tag)) {
                    String subName = s.getKey();
                    Map<String, String> subAttrs = new HashMap<>(s.getValue().attrs);
                    pusher.execute(() -> push(path[2], subName, subAttrs, id, md5, text, tag));
                }
            }
            return new Object[] {201, xml(NS, "Message", "MessageId", id, "MessageBodyMD5", md5)};
        default:
            throw new MnsError(400, "InvalidArgument", "Unsupported call: " + method + " " + ex.getRequestURI());
        }
    }

    /** POSTs one message to a subscription's endpoint as MNS does, signed with the stand-in's key. */
    private void push(String topic, String sub, Map<String, String> attrs, String id, String md5, String text,
            String tag) {
        try {
            boolean xml = "XML".equals(attrs.get("NotifyContentFormat"));
            String body = !xml ? text : xml(NS + "/", "Notification", "TopicOwner", OWNER, "TopicName", topic,
                    "Subscriber", OWNER, "SubscriptionName", sub, "MessageId", id, "Message", text,
                    "MessageMD5", md5, "MessageTag", tag,
                    "PublishTime", "" + System.currentTimeMillis());
            URL url = new URL(attrs.get("Endpoint"));
            String path = url.getPath().isEmpty() ? "/notifications" : url.getPath();
            Base64.Encoder b64 = Base64.getEncoder();
            Map<String, String> headers = new TreeMap<>();
            headers.put("Content-MD5", b64.encodeToString(md5(body).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type", xml ? "text/xml;charset=UTF-8" : "text/plain;charset=UTF-8");
            headers.put("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            headers.put("x-mns-request-id", newId());
            headers.put("x-mns-version", "2015-06-06");
            headers.put("x-mns-signing-cert-url",
                    b64.encodeToString((endpoint() + "/cert.pem").getBytes(StandardCharsets.UTF_8)));
            if (!xml) {
                headers.put("x-mns-message-id", id);
                if (tag != null) {
                    headers.put("x-mns-message-tag", tag);
                }
            }
            StringBuilder toSign = new StringBuilder("POST\n").append(headers.get("Content-MD5")).append('\n')
                    .append(headers.get("Content-Type")).append('\n').append(headers.get("Date")).append('\n');
            headers.forEach((name, value) -> toSign.append(name.startsWith("x-mns-") ? name + ":" + value + "\n" : ""));
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(toSign.append(path).toString().getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", b64.encodeToString(signer.sign()));

            HttpURLConnection conn = (HttpURLConnection) new URL(url, path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            headers.forEach(conn::setRequestProperty);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Each push is tried once, and its status is only printed. MNS, under the
            // BACKOFF_RETRY strategy stored here as the default, retries a push that fails.
            System.out.println("MNS stand-in pushed " + id + " to " + url + ": " + conn.getResponseCode());
        } catch (Exception e) {
            System.out.println("MNS stand-in failed to push " + id + " to " + attrs.get("Endpoint") + ": " + e);
        }
    }

    /**
     * PUT of a queue, topic or subscription: creates it (defaults are name, value pairs), accepts the
     * same attributes again, or changes it (metaoverride).
     */
    private static <R extends Resource> Object[] put(Map<String, R> map, String name, R created, Map<String, String> body,
            boolean override, String kind, String... defaults) throws MnsError {
        if (override) {
            get(map, name, kind).attrs.putAll(body);
            return new Object[] {204, null};
        }
        for (int i = 0; i < defaults.length; i += 2) {
            created.attrs.put(defaults[i], defaults[i + 1]);
        }
        created.attrs.putAll(body);
        R old = map.get(name);
        if (old == null) {
            map.put(name, created);
        } else if (!old.attrs.equals(created.attrs)) {
            throw new MnsError(409, kind + "AlreadyExist", "The " + kind + " already exists with other attributes.");
        }
        return new Object[] {old == null ? 201 : 204, null};
    }

    private static <R> R get(Map<String, R> map, String name, String kind) throws MnsError {
        R found = map.get(name);
        if (found == null) {
            throw new MnsError(404, kind + "NotExist", "The " + kind + " " + name + " does not exist.");
        }
        return found;
    }

    private static <R> Object[] delete(Map<String, R> map, String name, String kind) throws MnsError {
        get(map, name, kind);
        map.remove(name);
        return new Object[] {204, null};
    }

    private static void checkSize(String body, Map<String, String> attrs) throws MnsError {
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > Integer.parseInt(attrs.get("MaximumMessageSize"))) {
            throw new MnsError(400, "InvalidArgument", "The message body is missing or larger than MaximumMessageSize.");
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** An XML document: root element in namespace ns, with one text child per name and non-null value. */
    private static String xml(String ns, String root, String... children) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + ns + "\">");
        for (int i = 0; i < children.length; i += 2) {
            if (children[i + 1] != null) {
                xml.append('<').append(children[i]).append('>').append(escape(children[i + 1]))
                        .append("</").append(children[i]).append('>');
            }
        }
        return xml.append("</").append(root).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
