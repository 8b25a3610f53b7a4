/*
 * Stand-in for the app's web API server, for tests and the README's start command. It serves
 * from its own small data below (word explanations, examples, a glossary, daily sentences and
 * an offline package built from them) and computes every answer from that data and the request.
 * Built on the JDK's com.sun.net.httpserver alone; it binds 127.0.0.1 on a free port.
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    /** Online explanations: word, phonetic, senses separated by |, related words separated by ,. */
    private static final String[] EXPLAIN = {
        "hello\t/həˈləʊ/\tint. 你好（见面或接电话时的招呼语）|int. 喂（用于引起注意）|n. 招呼；问候|v. 打招呼\thi,greeting,goodbye",
        "book\t/bʊk/\tn. 书；书籍；著作|n. 账簿；名册|v. 预订；预约（座位、房间等）|v. 登记；记录在案\tread,library,novel,reserve",
        "good\t/ɡʊd/\tadj. 好的；优良的；令人满意的|adj. 擅长的；有本事的|adj. 善良的；乖的|n. 好处；利益；善行\tbad,better,best,well",
        "apple\t/ˈæp(ə)l/\tn. 苹果；苹果树|n. 苹果公司|phr. the apple of one's eye 掌上明珠\tfruit,pear,orange",
        "water\t/ˈwɔːtə(r)/\tn. 水；饮用水|n. 水域；海域|v. 浇水；灌溉|v. 流口水；流泪\triver,sea,drink",
        "friend\t/frend/\tn. 朋友；友人|n. 支持者；赞助者|v. （在社交网站上）加为好友\tfriendship,companion,enemy",
        "happy\t/ˈhæpi/\tadj. 快乐的；幸福的|adj. 乐意的；满意的|adj. 恰当的；巧妙的\tsad,glad,cheerful",
        "music\t/ˈmjuːzɪk/\tn. 音乐；乐曲|n. 乐谱|n. 悦耳的声音\tsong,musician,melody",
        "time\t/taɪm/\tn. 时间；时刻|n. 次；回|n. 时代；时期|v. 计时；安排……的时间\tday,hour,moment",
        "work\t/wɜːk/\tv. 工作；劳动|v. 运转；起作用|n. 工作；职业|n. 作品；著作\tjob,labour,worker",
        "study\t/ˈstʌdi/\tv. 学习；研究|v. 细看；端详|n. 学习；研究|n. 书房\tlearn,student,research",
        "word\t/wɜːd/\tn. 单词；词|n. 话语；言辞|n. 消息；音信|n. 诺言；保证\tdictionary,vocabulary,phrase",
        "dictionary\t/ˈdɪkʃən(ə)ri/\tn. 词典；字典|n. 专业术语汇编\tword,vocabulary,encyclopedia",
        "phone\t/fəʊn/\tn. 电话；电话机|n. 手机|v. 打电话给\tcall,mobile,telephone",
        "watch\t/wɒtʃ/\tn. 手表|v. 观看；注视|v. 留意；当心|n. 看守；值班\tsee,clock,look",
        "day\t/deɪ/\tn. 天；一日|n. 白天；白昼|n. 时代；时期\tnight,week,today",
        "serendipity\t/ˌserənˈdɪpəti/\tn. 意外发现珍奇事物的本领|n. 机缘凑巧；意外的好运\tchance,luck,fortune",
        "ubiquitous\t/juːˈbɪkwɪtəs/\tadj. 无所不在的；普遍存在的|adj. 十分常见的\teverywhere,common,pervasive",
    };
    /** Online examples: word, English sentence, Chinese sentence. */
    private static final String[] EXAMPLES = {
        "book\tI borrowed a book about the history of tea.\t我借了一本关于茶叶历史的书。",
        "book\tWe booked a table for two at eight o'clock.\t我们订了一张八点钟的双人桌。",
        "hello\tShe waved and said hello to everyone in the room.\t她挥挥手，向屋里的每个人问好。",
        "good\tIt is a good idea to drink plenty of water.\t多喝水是个好主意。",
        "water\tThe plants need water every morning.\t这些植物每天早上都需要浇水。",
        "water\tStill waters run deep.\t静水流深。",
        "music\tHe listens to music on the way to work.\t他在上班路上听音乐。",
        "friend\tA friend in need is a friend indeed.\t患难见真情。",
        "time\tTime flies when you are having fun.\t快乐的时光总是过得很快。",
        "serendipity\tFinding the old letter was pure serendipity.\t找到那封旧信纯属机缘巧合。",
    };
    /** The concise dictionary's entries, as the offline package carries them. */
    private static final String[] CONCISE = {
        "apple\t/ˈæpl/\tn. 苹果；苹果树\tfruit", "good\t/ɡʊd/\tadj. 好的；优良的|n. 好处；利益\tbad,well",
        "bad\t/bæd/\tadj. 坏的；糟糕的\tgood", "book\t/bʊk/\tn. 书；书籍|v. 预订\tread,library",
        "read\t/riːd/\tv. 读；阅读\tbook", "library\t/ˈlaɪbrəri/\tn. 图书馆；藏书\tbook",
        "hello\t/həˈləʊ/\tint. 你好；喂\thi", "hi\t/haɪ/\tint. 嗨；你好\thello",
        "go\t/ɡəʊ/\tv. 去；走；离开\tcome", "come\t/kʌm/\tv. 来；到达\tgo",
        "look\t/lʊk/\tv. 看；看起来|n. 看；外表\tsee", "see\t/siː/\tv. 看见；明白\tlook",
        "day\t/deɪ/\tn. 天；白天\tnight", "night\t/naɪt/\tn. 夜晚；晚上\tday",
        "water\t/ˈwɔːtə(r)/\tn. 水|v. 浇水\triver", "river\t/ˈrɪvə(r)/\tn. 河；江\twater",
        "friend\t/frend/\tn. 朋友\t", "house\t/haʊs/\tn. 房子；住宅\thome",
        "home\t/həʊm/\tn. 家；住所|adv. 在家\thouse", "time\t/taɪm/\tn. 时间；次数\tday",
        "work\t/wɜːk/\tv. 工作；运转|n. 工作；作品\tjob", "job\t/dʒɒb/\tn. 工作；职业\twork",
        "happy\t/ˈhæpi/\tadj. 快乐的；幸福的\tsad", "sad\t/sæd/\tadj. 悲伤的；难过的\thappy",
        "study\t/ˈstʌdi/\tv. 学习；研究|n. 学习；书房\tlearn", "learn\t/lɜːn/\tv. 学习；得知\tstudy",
        "word\t/wɜːd/\tn. 单词；话语\tdictionary", "dictionary\t/ˈdɪkʃənri/\tn. 词典；字典\tword",
        "music\t/ˈmjuːzɪk/\tn. 音乐；乐曲\tsong", "song\t/sɒŋ/\tn. 歌曲；歌\tmusic",
        "watch\t/wɒtʃ/\tn. 手表|v. 观看；注视\tsee", "phone\t/fəʊn/\tn. 电话；手机|v. 打电话\tcall",
        "call\t/kɔːl/\tv. 呼叫；打电话|n. 电话；呼喊\tphone", "city\t/ˈsɪti/\tn. 城市\t",
        "world\t/wɜːld/\tn. 世界；地球\t", "test\t/test/\tn. 测试；考验|v. 测试；检验\t",
        "quick\t/kwɪk/\tadj. 快的；迅速的\tslow", "slow\t/sləʊ/\tadj. 慢的；缓慢的\tquick",
        "run\t/rʌn/\tv. 跑；运行|n. 跑步\twalk", "walk\t/wɔːk/\tv. 走；散步|n. 步行\trun",
    };
    /** Entries only the offline package adds to the concise ones. */
    private static final String[] PACKAGE_ONLY = {
        "serendipity\t/ˌserənˈdɪpəti/\tn. 意外发现珍奇事物的本领；机缘巧合\tluck,chance",
        "zeitgeist\t/ˈzaɪtɡaɪst/\tn. 时代精神；时代思潮\t",
        "quixotic\t/kwɪkˈsɒtɪk/\tadj. 不切实际的；堂吉诃德式的\tidealistic",
        "ephemeral\t/ɪˈfemərəl/\tadj. 短暂的；瞬息的\ttransient",
        "ubiquitous\t/juːˈbɪkwɪtəs/\tadj. 无所不在的；普遍存在的\tcommon",
    };
    /** English-Chinese glossary for the translation endpoint, "english:中文" pairs. */
    private static final String GLOSSARY = "hello:你好 world:世界 good:好 morning:早上 night:晚上 i:我"
            + " you:你 we:我们 love:爱 like:喜欢 book:书 read:读 water:水 apple:苹果 eat:吃 drink:喝"
            + " happy:快乐 friend:朋友 music:音乐 time:时间 work:工作 study:学习 dictionary:词典"
            + " word:单词 thank:谢谢 home:家 city:城市 school:学校 cat:猫 dog:狗 today:今天 is:是";
    /** Daily sentences: English, Chinese. */
    private static final String[] SENTENCES = {
        "Knowledge is power.\t知识就是力量。",
        "Where there is a will, there is a way.\t有志者，事竟成。",
        "Every day is a new beginning.\t每一天都是新的开始。",
        "The best time to plant a tree was twenty years ago; the second best time is now.\t种树最好的时间是二十年前，其次是现在。",
    };

    private static final int PACKAGE_MIN_BYTES = 5_300_000;
    private static final int CHUNK = 64 * 1024;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Pattern EXPLAIN_PATH = Pattern.compile("/api/v2/dicts/[^/]+/explain/([^/]+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Pattern HAN = Pattern.compile("\\p{IsHan}");
    private static final Pattern WORD = Pattern.compile("[^\\s\\p{IsHan}\\p{P}]+");

    private final Map<String, String[]> explain = new HashMap<>();
    private final Map<String, List<String[]>> examples = new HashMap<>();
    private final Map<String, String> toChinese = new HashMap<>();
    private final Map<String, String> toEnglish = new HashMap<>();
    /** Translation tokens: glossary Chinese words (longest first), word runs, any other single mark. */
    private final Pattern tokens;
    private final Map<String, String[]> logins = new ConcurrentHashMap<>();
    private final Map<String, Integer> userIds = new ConcurrentHashMap<>();
    private final Set<String> credentials = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, JSONObject>> lists = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(10001);
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<String> failures = new CopyOnWriteArrayList<>();
    private final String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME
            .format(ZonedDateTime.now(ZoneOffset.UTC).withNano(0));
    private final HttpServer server;
    private final ExecutorService pool;
    private volatile String lastToken;
    private byte[] packageZip;
    public volatile int pauseMillis;

    private ApiServer() throws IOException {
        for (String line : EXPLAIN) {
            String[] f = line.split("\t", -1);
            explain.put(f[0], f);
        }
        for (String line : EXAMPLES) {
            String[] f = line.split("\t");
            examples.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        for (String pair : GLOSSARY.split(" ")) {
            String[] f = pair.split(":");
            toChinese.put(f[0], f[1]);
            toEnglish.put(f[1], f[0]);
        }
        StringBuilder alternatives = new StringBuilder();
        toEnglish.keySet().stream().sorted(Comparator.comparing(String::length).reversed())
                .forEach(w -> alternatives.append(Pattern.quote(w)).append('|'));
        tokens = Pattern.compile(alternatives + WORD.pattern() + "|\\S");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer();
        api.server.start();
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * This stub never sees a phone scan the QR code, as its own waiting tip asks for. A login
     * completes only when this method is called: it gives the user name a stable id, starting at
     * 10001, and a fresh access token, and it records that pair for the sync endpoint's
     * Authorization check. It then fills the entry for the token so that getloginresult reports
     * success.
     */
    public void confirmLogin(String token, String userName) {
        int id = userIds.computeIfAbsent(userName, k -> nextUserId.getAndIncrement());
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        credentials.add(id + "\n" + accessToken);
        logins.put(token, new String[] {String.valueOf(id), accessToken, userName});
    }

    public String lastLoginToken() {
        return lastToken;
    }

    public void failMatching(String fragment) {
        failures.add(fragment);
    }

    public void clearFailures() {
        failures.clear();
    }

    public List<String> requests() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange ex) {
        URI uri = ex.getRequestURI();
        String raw = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        String plain = uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
        Headers h = ex.getRequestHeaders();
        String range = h.getFirst("Range");
        String ifRange = h.getFirst("If-Range");
        log.add(ex.getRequestMethod() + " " + raw
                + (range == null ? "" : " Range:" + range + " If-Range:" + (ifRange == null ? "" : ifRange)));
        try {
            if (failures.stream().anyMatch(f -> raw.contains(f) || plain.contains(f))) {
                send(ex, 500, TEXT, "server error");
            } else {
                route(ex, ex.getRequestMethod(), uri.getRawPath());
            }
        } catch (Exception e) {
            try {
                send(ex, 500, TEXT, "server error");
            } catch (IOException ignored) {
                // The response had already begun.
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws Exception {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Matcher m = EXPLAIN_PATH.matcher(path);
        if (get && m.matches()) {
            explain(ex, URLDecoder.decode(m.group(1).replace("+", "%2B"), StandardCharsets.UTF_8));
        } else if (get && path.equals("/api/v2/dicts/online")) {
            online(ex, q.getOrDefault("word", ""));
        } else if (post && path.equals("/api/v2/speech/Speak")) {
            String txt = form(body(ex)).get("txt");
            if (txt == null || txt.isEmpty()) {
                send(ex, 400, TEXT, "missing txt");
            } else {
                send(ex, 200, "audio/wav", Tone.wav(txt));
            }
        } else if (get && path.equals("/api/v2/auth/getuserlicenseinfo")) {
            json(ex, 200, new JSONObject()
                    .put("user_privacy_qrcode_url", baseUrl() + "/qr/privacy.png")
                    .put("user_protocol_qrcode_url", baseUrl() + "/qr/protocol.png"));
        } else if (get && path.equals("/api/v2/auth/getqrlogininfo")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            logins.put(token, new String[0]);
            lastToken = token;
            json(ex, 200, new JSONObject().put("login_token", token)
                    .put("login_qrcode_url", baseUrl() + "/qr/login-" + token + ".png"));
        } else if (get && path.equals("/api/v2/auth/getloginresult")) {
            loginResult(ex, q.get("token"));
        } else if (get && path.startsWith("/qr/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", qrPng(path));
        } else if (post && path.equals("/api/v2/customize/sync")) {
            sync(ex);
        } else if (get && path.equals("/api/v2/appsupport/DictMobileStartupContent")) {
            LocalDate today = LocalDate.now();
            int n = today.getDayOfYear() % SENTENCES.length;
            String[] f = SENTENCES[n].split("\t");
            json(ex, 200, new JSONObject().put("id", n + 1)
                    .put("uuid", UUID.nameUUIDFromBytes(f[0].getBytes(StandardCharsets.UTF_8)).toString())
                    .put("line", f[0]).put("linecn", f[1]).put("addDate", today.toString()));
        } else if ((get || post) && path.equals("/api/v2/translation/translate")) {
            if (post) {
                q.putAll(form(body(ex)));
            }
            translate(ex, q.get("engine"), q.get("text"));
        } else if ((get || method.equals("HEAD")) && path.equals("/api/v2/dictlib/maindbauth")) {
            offlinePackage(ex, !get);
        } else {
            send(ex, 404, TEXT, "");
        }
    }

    private void explain(HttpExchange ex, String word) throws Exception {
        String[] f = explain.get(word.toLowerCase());
        if (f == null) {
            json(ex, 200, new JSONObject().put("word", word).put("pageResult", 0));
            return;
        }
        json(ex, 200, new JSONObject().put("word", f[0]).put("pageResult", 1).put("phonetic", f[1])
                .put("explain", f[2]).put("related", new JSONArray(Arrays.asList(f[3].split(",")))));
    }

    private void online(HttpExchange ex, String word) throws IOException {
        List<String[]> found = examples.get(word.trim().toLowerCase());
        if (found == null) {
            send(ex, 404, TEXT, "");
            return;
        }
        StringBuilder html = new StringBuilder();
        for (String[] f : found) {
            html.append("<p class=\"example\">").append(f[1]).append("<br>").append(f[2]).append("</p>\n");
        }
        send(ex, 200, "text/html; charset=utf-8", html.toString());
    }

    private void loginResult(HttpExchange ex, String token) throws Exception {
        String[] result = token == null ? null : logins.get(token);
        if (result == null) {
            json(ex, 404, new JSONObject().put("status", -1).put("tips", "二维码已失效"));
        } else if (result.length == 0) {
            json(ex, 200, new JSONObject().put("status", 0).put("tips", "请用手机扫描二维码登录"));
        } else {
            json(ex, 200, new JSONObject().put("status", 1).put("tips", "登录成功")
                    .put("user_id", Integer.parseInt(result[0])).put("access_token", result[1])
                    .put("user_name", result[2]));
        }
    }

    private void sync(HttpExchange ex) throws Exception {
        String userId = authorizedUser(ex.getRequestHeaders().getFirst("Authorization"));
        if (userId == null) {
            json(ex, 401, new JSONObject().put("message", "未登录"));
            return;
        }
        List<JSONObject> incoming = new ArrayList<>();
        try {
            JSONArray words = new JSONObject(body(ex)).getJSONArray("words");
            for (int i = 0; i < words.length(); i++) {
                JSONObject w = words.getJSONObject(i);
                incoming.add(new JSONObject().put("w", w.getString("w")).put("r", w.optInt("r"))
                        .put("t", w.getLong("t")).put("d", w.optBoolean("d")));
            }
        } catch (Exception e) {
            json(ex, 400, new JSONObject().put("message", "bad request"));
            return;
        }
        Map<String, JSONObject> list = lists.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        JSONArray merged = new JSONArray();
        int live = 0;
        synchronized (list) {
            for (JSONObject w : incoming) {
                String key = w.getString("w").toLowerCase();
                JSONObject stored = list.get(key);
                if (stored == null || stored.getLong("t") < w.getLong("t")) {
                    list.put(key, w);
                }
            }
            for (JSONObject w : list.values()) {
                merged.put(w);
                live += w.getBoolean("d") ? 0 : 1;
            }
        }
        json(ex, 200, new JSONObject().put("message", "同步完成，共 " + live + " 个单词")
                .put("words", merged));
    }

    /** The user id of a valid "QYN base64(JSON)" header, or null. */
    private String authorizedUser(String header) {
        if (header == null || !header.startsWith("QYN ")) {
            return null;
        }
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(header.substring(4).trim());
            JSONObject auth = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
            String userId = auth.optString("userid");
            return credentials.contains(userId + "\n" + auth.optString("token")) ? userId : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void translate(HttpExchange ex, String engine, String text) throws Exception {
        if (text == null || text.isEmpty() || !Arrays.asList("google", "bing", "altatro").contains(engine)) {
            send(ex, 400, TEXT, "bad request");
            return;
        }
        boolean fromChinese = HAN.matcher(text).find();
        StringBuilder out = new StringBuilder();
        String previous = "";
        Matcher m = tokens.matcher(text);
        while (m.find()) {
            String t = fromChinese ? toEnglish.getOrDefault(m.group(), m.group())
                    : toChinese.getOrDefault(m.group().toLowerCase(), m.group());
            out.append(isWord(previous) && isWord(t) ? " " : "").append(t);
            previous = t;
        }
        String result = out.toString();
        if (engine.equals("google")) {
            JSONObject sentence = new JSONObject().put("trans", result).put("orig", text);
            json(ex, 200, new JSONObject().put("sentences", new JSONArray().put(sentence)));
        } else if (engine.equals("bing")) {
            send(ex, 200, TEXT, result);
        } else {
            JSONObject data = new JSONObject().put("src", text).put("dst", result);
            json(ex, 200, new JSONObject().put("trans_result",
                    new JSONObject().put("data", new JSONArray().put(data))));
        }
    }

    private static boolean isWord(String s) {
        return WORD.matcher(s).matches();
    }

    /** A 21x21 QR-looking grid, 4 pixels a module: finder squares at three corners, hash bits elsewhere. */
    private static byte[] qrPng(String path) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(path.getBytes(StandardCharsets.UTF_8));
        BitSet bits = BitSet.valueOf(hash);
        BufferedImage img = new BufferedImage(84, 84, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 21; x++) {
                boolean finder = (x < 7 || x >= 14) && (y < 7 || (y >= 14 && x < 7));
                int ring = Math.max(Math.abs(x % 14 - 3), Math.abs(y % 14 - 3));
                boolean dark = finder ? ring != 2 : bits.get(y * 21 + x);
                for (int p = 0; p < 16; p++) {
                    img.setRGB(x * 4 + p % 4, y * 4 + p / 4, dark ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private void offlinePackage(HttpExchange ex, boolean head) throws IOException {
        byte[] zip = packageZip();
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        int start = -1;
        if (m != null && m.matches() && (ifRange == null || ifRange.equals(lastModified))) {
            long n = Long.parseLong(m.group(1));
            start = n < zip.length ? (int) n : -1;
        }
        int code = start < 0 ? 200 : 206;
        start = Math.max(start, 0);
        Headers out = ex.getResponseHeaders();
        out.set("Last-Modified", lastModified);
        out.set("Accept-Ranges", "bytes");
        out.set("Content-Type", "application/zip");
        out.set("Content-Length", String.valueOf(zip.length - start));
        if (code == 206) {
            out.set("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length);
        }
        if (head) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, zip.length - start);
        try (OutputStream body = ex.getResponseBody()) {
            for (int off = start; off < zip.length; off += CHUNK) {
                if (off > start && pauseMillis > 0) {
                    Thread.sleep(pauseMillis);
                }
                body.write(zip, off, Math.min(CHUNK, zip.length - off));
                body.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (or the server is stopping): the exchange just ends.
        }
    }

    /** The offline package: a ZIP with combined.bin, built once from the entries plus fixed padding. */
    private synchronized byte[] packageZip() throws IOException {
        if (packageZip == null) {
            StringBuilder text = new StringBuilder("# offline dictionary: word<TAB>phonetic<TAB>senses"
                    + " separated by |<TAB>related words separated by ,\n");
            text.append(String.join("\n", CONCISE)).append('\n')
                    .append(String.join("\n", PACKAGE_ONLY)).append('\n');
            long size = text.toString().getBytes(StandardCharsets.UTF_8).length;
            Random random = new Random(20240611L);
            while (size <= PACKAGE_MIN_BYTES) {
                text.append("# ");
                for (int i = 0; i < 76; i++) {
                    text.append((char) ('a' + random.nextInt(26)));
                }
                text.append('\n');
                size += 79;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                ZipEntry entry = new ZipEntry("combined.bin");
                entry.setTime(946684800000L);
                zip.putNextEntry(entry);
                zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            packageZip = bytes.toByteArray();
        }
        return packageZip;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int code, JSONObject obj) throws IOException {
        send(ex, code, JSON, obj.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) {
            ex.getResponseBody().write(body);
        }
    }
}
