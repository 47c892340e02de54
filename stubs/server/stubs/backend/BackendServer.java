/*
 * Stand-in for the app's backend (XMLProgramRequest.BASE_URL / BASE_SECURE_URL): http and https on
 * 127.0.0.1, answering from the data files in stubs/server/data (-Dbackend.home overrides "stubs/server").
 * Both servers serve every path. Parameters: query string plus a form-urlencoded UTF-8 POST body
 * (the body wins); path ids are URL-decoded. Accounts, ratings and feedback live in memory.
 *
 * XML (text/xml; charset=utf-8, always HTTP 200): root = result class name; one child per field,
 * named as the field: Boolean true/false, Long epoch ms, Double with '.'; a null field is left out.
 * A list is a wrapper named as the field holding items named as the item class
 * (<Regions><RegionInfo>..</RegionInfo></Regions>; empty list = <Regions></Regions>). Success is
 * always sent; a failure is <XResult><Success>false</Success><ErrorCode>n</ErrorCode></XResult>.
 *
 * data/device/init                  DeviceInitResult: TivikoId
 * data/channels (regionid, channelid CSV: the device's selected regions and favourites)
 *                                   ChannelSyncResult: ChannelsChanged, HasRegionSelected,
 *                                   Regions{RegionInfo: Code Id Name IsSelected},
 *                                   Channels{ChannelInfo: Id Title Icon Code RegionId Priority
 *                                   FavouriteNumber IsVisible IsDefault}
 * channels/{Icon}, img/...          PNG files
 * data/channelsql/{id}              text/plain, one INSERT INTO programmes a line, yesterday .. today+7
 * data/user/signin (email password) LoginResult: UserId NewUser LastUpdate Regions{RegionInfo}
 *                                   FavouriteChannels{ChannelInfo: Id FavouriteNumber}; errors 4, 5
 * data/user/signinfb (email name facebookid regionid channelid)   LoginResult; errors 7, 9
 * data/user/signup (email password name regionid channelid ...)   RegistrationResult: UserId; error 6
 * data/user/getrating[fb], setrating[fb] (email, password or facebookid, ratingId[, ratingValue])
 *                                   GetRatingResult: HasRating RatingValue LastRating; error 4
 * data/user/savefeedback (comments) NetworkResult
 * data/user/syncfavourites (email, password or facebookid, regionid, channelid, timestamp)
 *                                   FavouritesSyncResult: ShouldUpdate ChangeTimestamp
 *                                   FavouriteChannels{ChannelInfo} SelectedRegions{RegionInfo}; error 4
 * data/search (keyword regionid)    SearchResult: Channels{ChannelInfo} Shows{ShowInfo: ChannelId Start
 *                                   End Name Image} Series{SerialInfo: Id Name Image}
 * data/searchautocomplete (keyword regionid)  SearchAutocompleteResult: Queries{SearchAutocompleteItem:
 *                                   Query Type}
 * data/serials                      SeriesResult: Series{SerialInfo: Id Name Image}
 * data/serial/{id}                  SeriesDetailResult: SeriesDetail{Id Name Description Image
 *                                   Links{TVEntryLink: Lt Ll} Trailers{TVEntryTrailer: Tl Ti Tt} Images{TVEntryImage: Ur Ti} Epizodes{SerialInfo:
 *                                   Id Name SeriesNum EpizodeNum Description Links}}
 * data/guide (regionid; email with password or facebookid optional)  GuideResult: UserChangeTimestamp
 *                                   Periods{GuidePeriod: Name Code Shows{ShowInfo}}
 *                                   Promo{PromoInfo: Timestamp Start End Name ImageUrl Url LanguageCodes}
 *                                   Sponsored{SponsoredInfo: Timestamp Start End Name ImageUrl RegionCodes}
 * Image URLs in XML are absolute (http base); detail JSON Im.Ur is relative to it.
 *
 * Data files ('|' separates fields): channels.txt "R|id|code|name" (region) and
 * "C|id|title|logo|o2 code|region code|priority|default 0/1"; shows.txt "id|genre|title|short
 * description|description|year|countries|cast|series id|image|rating|flags|trailer|links";
 * schedule/<channel>.txt "<weekdays 1-7> HHMM/minutes/show id ..." (a day runs from 06:00, times
 * past midnight as 24xx); series.txt "S|id|name|image|description|links|trailer" then its
 * episodes "E|id|season|episode|name|description"; promo.txt "P|name|from h|to h|image|url|
 * languages" and "S|name|from h|to h|image|region codes" (hours from today's midnight).
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's data requests from text files that load reads once into ordered maps; airings
 * expands a channel's weekly schedule into dated broadcasts on demand. Both loopback listeners
 * hand every exchange to handle, which merges query and body parameters and, holding the server's
 * lock, returns a PNG from the data folder, a channel's SQL dump, or whatever xml builds for the
 * path. X writes each reply, opening the root with its Success flag; callers close what they open
 * before end closes the root. Accounts from signup or Facebook sign-in stay in memory and drive
 * authentication, favourites sync and the rating averages in show details.
 */
public class BackendServer {
    static final Path HOME = Paths.get(System.getProperty("backend.home", "stubs/server"));
    static final Path DATA = HOME.resolve("data").toAbsolutePath().normalize();
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final String FLAG_LETTERS = "SRLTB";
    static final String[] FLAGS = {"SR", "AR", "AL", "AT", "VBW"};
    static final String SQL = "INSERT INTO programmes (channel,start,stop,title,normalized_title,descriptionshort,description,genre,xml_detail) VALUES (";

    record Region(String id, String code, String name) {}
    record Chan(String id, String title, String icon, String code, String region, int priority, boolean isDefault) {}
    record Show(String id, int genre, String title, String shortDesc, String desc, String year, String countries,
                String cast, String series, String image, String rating, String flags, String trailer, String links) {}
    record Slot(int minute, int duration, Show show) {}
    record Air(Chan ch, Show show, long start, long stop) {}

    static final class Series {
        String id, name, image, desc, links, trailer;
        final List<String[]> eps = new ArrayList<>();
    }

    static final class Account {
        String id, password, fb;
        List<String> regions, channels;
        long changed;
        final Map<String, long[]> ratings = new HashMap<>();
    }

    final Map<String, Region> regions = new LinkedHashMap<>();
    final Map<String, Chan> channels = new LinkedHashMap<>();
    final Map<String, Show> shows = new LinkedHashMap<>();
    final Map<String, List<List<Slot>>> week = new HashMap<>();
    final Map<String, Series> series = new LinkedHashMap<>();
    final List<String[]> promos = new ArrayList<>();
    final Map<String, Account> accounts = new HashMap<>();
    final List<String> feedback = new ArrayList<>(), requests = new ArrayList<>();
    long channelsChanged;
    HttpServer http;
    HttpsServer https;

    /** TLS with the self-signed key of backend.p12. */
    public static SSLContext tls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(HOME.resolve("backend.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public static BackendServer start(int httpPort, int httpsPort) throws Exception {
        BackendServer s = new BackendServer();
        s.load();
        SSLContext ssl = tls();
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer h : List.of(s.http, s.https)) {
            h.createContext("/", s::handle);
            h.start();
        }
        return s;
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.baseUrl() + " " + s.secureBaseUrl());
    }

    public String baseUrl() {
        return url("http", http);
    }

    public String secureBaseUrl() {
        return url("https", https);
    }

    static String url(String scheme, HttpServer h) {
        InetSocketAddress a = h.getAddress();
        return scheme + "://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Paths asked so far, without query, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Feedback texts received by data/user/savefeedback. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    static List<String[]> rows(Path p) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(p, UTF_8))
            if (!l.isEmpty()) r.add(l.split("\\|", -1));
        return r;
    }

    void load() throws IOException {
        Path ch = DATA.resolve("channels.txt");
        channelsChanged = Files.getLastModifiedTime(ch).toMillis();
        for (String[] f : rows(ch))
            if (f[0].equals("R")) regions.put(f[1], new Region(f[1], f[2], f[3]));
            else channels.put(f[1], new Chan(f[1], f[2], f[3], f[4].isEmpty() ? null : f[4],
                    regions.values().stream().filter(r -> r.code.equals(f[5])).findFirst().get().id,
                    Integer.parseInt(f[6]), f[7].equals("1")));
        for (String[] f : rows(DATA.resolve("shows.txt")))
            shows.put(f[0], new Show(f[0], Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], f[8],
                    f[9].isEmpty() ? "img/p/g" + f[1] + ".png" : f[9], f[10], f[11], f[12], f[13]));
        for (Chan c : channels.values()) {
            List<List<Slot>> w = new ArrayList<>();
            for (int i = 0; i < 8; i++) w.add(new ArrayList<>());
            for (String line : Files.readAllLines(DATA.resolve("schedule/" + c.id + ".txt"))) {
                String[] t = line.split(" ");
                for (int i = 1; i < t.length; i++) {
                    String[] s = t[i].split("/");
                    int m = Integer.parseInt(s[0].substring(0, 2)) * 60 + Integer.parseInt(s[0].substring(2));
                    for (char d : t[0].toCharArray()) w.get(d - '0').add(new Slot(m, Integer.parseInt(s[1]), shows.get(s[2])));
                }
            }
            week.put(c.id, w);
        }
        Series cur = null;
        for (String[] f : rows(DATA.resolve("series.txt")))
            if (f[0].equals("S")) {
                cur = new Series();
                cur.id = f[1]; cur.name = f[2]; cur.image = f[3]; cur.desc = f[4]; cur.links = f[5]; cur.trailer = f[6];
                series.put(cur.id, cur);
            } else cur.eps.add(f);
        promos.addAll(rows(DATA.resolve("promo.txt")));
    }

    /** Airings of a channel on the days today+fromDay .. today+toDay-1 (server zone), by start. */
    List<Air> airings(Chan c, int fromDay, int toDay) {
        List<Air> r = new ArrayList<>();
        LocalDate today = LocalDate.now(ZONE);
        for (int d = fromDay; d < toDay; d++) {
            LocalDate day = today.plusDays(d);
            for (Slot s : week.get(c.id).get(day.getDayOfWeek().getValue())) {
                long st = day.atStartOfDay().plusMinutes(s.minute).atZone(ZONE).toInstant().toEpochMilli();
                r.add(new Air(c, s.show, st, st + s.duration * 60000L));
            }
        }
        r.sort(Comparator.comparingLong(Air::start));
        return r;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(1), type = "text/xml; charset=utf-8";
        int code = 200;
        byte[] out = null;
        try {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            synchronized (this) {
                requests.add(path);
                if (path.startsWith("channels/") || path.startsWith("img/")) {
                    Path f = DATA.resolve(path).normalize();
                    if (f.startsWith(DATA) && Files.isRegularFile(f)) out = Files.readAllBytes(f);
                    type = "image/png";
                } else {
                    boolean sql = path.startsWith("data/channelsql/");
                    Chan c = sql ? channels.get(dec(path.substring(16))) : null;
                    String r = !sql ? xml(path, p) : c == null ? null : sql(c);
                    if (sql) type = "text/plain; charset=utf-8";
                    if (r != null) out = r.getBytes(UTF_8);
                }
            }
            if (out == null) {
                code = 404;
                out = new byte[0];
            }
        } catch (Exception e) {
            code = 500;
            out = e.toString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    static void form(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    static List<String> csv(String s) {
        List<String> r = new ArrayList<>();
        if (s != null)
            for (String v : s.split(","))
                if (!v.trim().isEmpty()) r.add(v.trim());
        return r;
    }

    /** Accent-free text (the data holds only the Czech/Slovak letters Tools.removeAccents maps). */
    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    static boolean match(String kw, String s) {
        return !kw.isEmpty() && plain(s).toLowerCase(Locale.ROOT).contains(kw);
    }

    static String q(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    static String js(String k, String v) {
        return "\"" + k + "\":\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    String sql(Chan c) {
        StringBuilder b = new StringBuilder();
        for (Air a : airings(c, -1, 8)) {
            Show s = a.show;
            b.append(SQL).append(q(c.id)).append(',').append(a.start).append(',').append(a.stop).append(',')
                    .append(q(s.title)).append(',').append(q(plain(s.title))).append(',').append(q(s.shortDesc)).append(',')
                    .append(q(s.desc)).append(',').append(s.genre).append(',').append(q(detail(s))).append(");\n");
        }
        return b.toString();
    }

    /** TVEntryDetail as JSON (keys = its field names). */
    String detail(Show s) {
        List<String> p = new ArrayList<>();
        if (!s.year.isEmpty()) p.add(js("Yr", s.year));
        if (!s.rating.isEmpty()) {
            p.add(js("RI", s.id));
            p.add("\"RV\":" + average(s));
        }
        if (!s.series.isEmpty()) p.add(js("SId", s.series));
        for (int i = 0; i < FLAGS.length; i++)
            if (s.flags.indexOf(FLAG_LETTERS.charAt(i)) >= 0) p.add("\"" + FLAGS[i] + "\":true");
        objs(p, "Co", s.countries, "Code", "Name");
        objs(p, "Cr", s.cast, "Na", "Ro", "RT");
        objs(p, "Li", s.links, "Lt", "Ll");
        if (!s.image.isEmpty())
            p.add("\"Im\":[{" + js("Ur", s.image) + "," + js("Ti", s.title) + "}]");
        if (!s.trailer.isEmpty())
            p.add("\"Tr\":[{" + js("Tl", s.trailer) + "," + js("Ti", s.image) + "," + js("Tt", s.title) + "}]");
        return "{" + String.join(",", p) + "}";
    }

    /** "a=b;c=d" as a JSON list of objects with the given keys; empty values are left out. */
    static void objs(List<String> p, String name, String spec, String... keys) {
        if (spec.isEmpty()) return;
        List<String> items = new ArrayList<>();
        for (String item : spec.split(";")) {
            String[] v = item.split("=", keys.length);
            List<String> kv = new ArrayList<>();
            for (int i = 0; i < v.length; i++)
                if (!v[i].isEmpty()) kv.add(js(keys[i], v[i]));
            items.add("{" + String.join(",", kv) + "}");
        }
        p.add("\"" + name + "\":[" + String.join(",", items) + "]");
    }

    double average(Show s) {
        double sum = 0;
        int n = 0;
        for (Account a : accounts.values()) {
            long[] r = a.ratings.get(s.id);
            if (r != null) {
                sum += r[0];
                n++;
            }
        }
        return n == 0 ? Double.parseDouble(s.rating) : sum / n;
    }

    static final class X {
        final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        final String root;

        X(String root, boolean ok) {
            this.root = root;
            o(root).v("Success", ok);
        }

        X o(String n) {
            b.append('<').append(n).append('>');
            return this;
        }

        X c(String n) {
            b.append("</").append(n).append('>');
            return this;
        }

        X v(String n, Object v) {
            if (v != null) {
                o(n);
                b.append(v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                c(n);
            }
            return this;
        }

        String end() {
            return c(root).b.toString();
        }
    }

    static String fail(String root, String code) {
        return new X(root, false).v("ErrorCode", code).end();
    }

    void region(X x, Region r, boolean selected) {
        x.o("RegionInfo").v("Code", r.code).v("Id", r.id).v("Name", r.name).v("IsSelected", selected).c("RegionInfo");
    }

    void channel(X x, Chan c, Integer fav) {
        x.o("ChannelInfo").v("Id", c.id).v("Title", c.title).v("Icon", c.icon).v("Code", c.code).v("RegionId", c.region)
                .v("Priority", c.priority).v("FavouriteNumber", fav).v("IsVisible", true).v("IsDefault", c.isDefault).c("ChannelInfo");
    }

    void profile(X x, String favName, String regName, Account a) {
        x.o(favName);
        for (int i = 0; i < a.channels.size(); i++)
            x.o("ChannelInfo").v("Id", a.channels.get(i)).v("FavouriteNumber", i + 1).c("ChannelInfo");
        x.c(favName).o(regName);
        for (String id : a.regions)
            if (regions.containsKey(id)) region(x, regions.get(id), true);
        x.c(regName);
    }

    void show(X x, Air a) {
        x.o("ShowInfo").v("ChannelId", a.ch.id).v("Start", a.start).v("End", a.stop).v("Name", a.show.title)
                .v("Image", baseUrl() + a.show.image).c("ShowInfo");
    }

    void links(X x, String spec) {
        x.o("Links");
        for (String l : csv(spec.replace(';', ','))) {
            String[] v = l.split("=", 2);
            x.o("TVEntryLink").v("Lt", v[0]).v("Ll", v[1]).c("TVEntryLink");
        }
        x.c("Links");
    }

    List<Chan> chans(List<String> regs) {
        List<Chan> r = new ArrayList<>();
        for (Chan c : channels.values())
            if (regs.isEmpty() || regs.contains(c.region)) r.add(c);
        return r;
    }

    /** Account of email when password (or facebookid, if given) matches, else null. */
    Account auth(Map<String, String> p) {
        Account a = accounts.get(p.get("email"));
        if (a == null) return null;
        String fb = p.get("facebookid"), pw = p.get("password");
        return fb != null ? (fb.equals(a.fb) ? a : null) : (a.password != null && a.password.equals(pw) ? a : null);
    }

    Account create(Map<String, String> p) {
        Account a = new Account();
        a.id = String.valueOf(1001 + accounts.size());
        a.password = p.get("password");
        a.regions = csv(p.get("regionid"));
        a.channels = csv(p.get("channelid"));
        a.changed = System.currentTimeMillis();
        accounts.put(p.get("email"), a);
        return a;
    }

    String login(Account a, boolean newUser) {
        X x = new X("LoginResult", true).v("UserId", a.id).v("NewUser", newUser).v("LastUpdate", a.changed);
        profile(x, "FavouriteChannels", "Regions", a);
        return x.end();
    }

    String xml(String path, Map<String, String> p) {
        String kw = plain(p.getOrDefault("keyword", "")).toLowerCase(Locale.ROOT);
        List<String> regs = csv(p.get("regionid"));
        Account a = auth(p);
        switch (path) {
            case "data/device/init":
                return new X("DeviceInitResult", true).v("TivikoId", UUID.randomUUID().toString()).end();
            case "data/channels": {
                List<String> favs = csv(p.get("channelid"));
                X x = new X("ChannelSyncResult", true).v("ChannelsChanged", channelsChanged)
                        .v("HasRegionSelected", regions.keySet().stream().anyMatch(regs::contains)).o("Regions");
                for (Region r : regions.values()) region(x, r, regs.contains(r.id));
                x.c("Regions").o("Channels");
                for (Chan c : channels.values()) channel(x, c, favs.indexOf(c.id) + 1);
                return x.c("Channels").end();
            }
            case "data/user/signin": {
                Account u = accounts.get(p.get("email"));
                return u == null ? fail("LoginResult", "4") : a == null ? fail("LoginResult", "5") : login(a, false);
            }
            case "data/user/signinfb": {
                String fb = p.get("facebookid");
                Account u = accounts.get(p.get("email"));
                for (Account o : accounts.values())
                    if (o != u && fb != null && fb.equals(o.fb)) return fail("LoginResult", "9");
                if (u != null && u.fb != null && !u.fb.equals(fb)) return fail("LoginResult", "7");
                boolean fresh = u == null;
                if (fresh) u = create(p);
                u.fb = fb;
                return login(u, fresh);
            }
            case "data/user/signup":
                return accounts.containsKey(p.get("email")) ? fail("RegistrationResult", "6")
                        : new X("RegistrationResult", true).v("UserId", create(p).id).end();
            case "data/user/getrating": case "data/user/getratingfb": case "data/user/setrating": case "data/user/setratingfb": {
                if (a == null) return fail("GetRatingResult", "4");
                String id = p.get("ratingId");
                if (path.startsWith("data/user/set"))
                    a.ratings.put(id, new long[]{Long.parseLong(p.get("ratingValue")), System.currentTimeMillis()});
                long[] r = a.ratings.get(id);
                X x = new X("GetRatingResult", true).v("HasRating", r != null);
                return (r == null ? x : x.v("RatingValue", (double) r[0]).v("LastRating", r[1])).end();
            }
            case "data/user/savefeedback":
                feedback.add(p.get("comments"));
                return new X("NetworkResult", true).end();
            case "data/user/syncfavourites": {
                if (a == null) return fail("FavouritesSyncResult", "4");
                long ts = Long.parseLong(p.getOrDefault("timestamp", "0"));
                if (ts > a.changed) {
                    a.regions = regs;
                    a.channels = csv(p.get("channelid"));
                    a.changed = ts;
                }
                X x = new X("FavouritesSyncResult", true).v("ShouldUpdate", ts < a.changed).v("ChangeTimestamp", a.changed);
                profile(x, "FavouriteChannels", "SelectedRegions", a);
                return x.end();
            }
            case "data/search": {
                X x = new X("SearchResult", true).o("Channels");
                for (Chan c : chans(regs)) if (match(kw, c.title)) channel(x, c, null);
                x.c("Channels").o("Shows");
                long now = System.currentTimeMillis();
                int n = 0;
                for (Chan c : chans(regs))
                    for (Air s : airings(c, 0, 7))
                        if (s.stop > now && match(kw, s.show.title) && n++ < 50) show(x, s);
                x.c("Shows").o("Series");
                for (Series s : series.values())
                    if (match(kw, s.name)) x.o("SerialInfo").v("Id", s.id).v("Name", s.name).v("Image", baseUrl() + s.image).c("SerialInfo");
                return x.c("Series").end();
            }
            case "data/searchautocomplete": {
                List<String[]> q = new ArrayList<>();
                for (Series s : series.values()) if (match(kw, s.name)) q.add(new String[]{s.name, "SERIES"});
                for (Show s : shows.values()) if (s.series.isEmpty() && match(kw, s.title)) q.add(new String[]{s.title, "FILM"});
                for (Chan c : chans(regs)) if (match(kw, c.title)) q.add(new String[]{c.title, "CHANNEL"});
                X x = new X("SearchAutocompleteResult", true).o("Queries");
                for (String[] i : q)
                    x.o("SearchAutocompleteItem").v("Query", i[0]).v("Type", i[1]).c("SearchAutocompleteItem");
                return x.c("Queries").end();
            }
            case "data/serials": {
                X x = new X("SeriesResult", true).o("Series");
                for (Series s : series.values())
                    x.o("SerialInfo").v("Id", s.id).v("Name", s.name).v("Image", baseUrl() + s.image).c("SerialInfo");
                return x.c("Series").end();
            }
            case "data/guide":
                return guide(regs, a);
        }
        if (!path.startsWith("data/serial/")) return null;
        Series s = series.get(dec(path.substring(12)));
        if (s == null) return fail("SeriesDetailResult", null);
        X x = new X("SeriesDetailResult", true).o("SeriesDetail").v("Id", s.id).v("Name", s.name)
                .v("Description", s.desc).v("Image", baseUrl() + s.image);
        links(x, s.links);
        if (!s.trailer.isEmpty())
            x.o("Trailers").o("TVEntryTrailer").v("Tl", s.trailer).v("Ti", baseUrl() + s.image).v("Tt", s.name).c("TVEntryTrailer").c("Trailers");
        x.o("Images").o("TVEntryImage").v("Ur", baseUrl() + s.image).v("Ti", s.name).c("TVEntryImage").c("Images").o("Epizodes");
        for (String[] e : s.eps) {
            x.o("SerialInfo").v("Id", e[1]).v("Name", e[4]).v("SeriesNum", e[2]).v("EpizodeNum", e[3]).v("Description", e[5]);
            links(x, "");
            x.c("SerialInfo");
        }
        return x.c("Epizodes").c("SeriesDetail").end();
    }

    /** Shows running now and starting tonight (20-23 h), plus promo/sponsored entries not yet ended. */
    String guide(List<String> regs, Account a) {
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now(ZONE);
        long day = today.atStartOfDay(ZONE).toInstant().toEpochMilli();
        long ev0 = today.atTime(20, 0).atZone(ZONE).toInstant().toEpochMilli(), ev1 = ev0 + 3 * 3600000L;
        X x = new X("GuideResult", true).v("UserChangeTimestamp", a == null ? null : a.changed).o("Periods");
        period(x, "Now", "now", regs, s -> s.start <= now && now < s.stop);
        period(x, "Tonight", "tonight", regs, s -> s.start >= ev0 && s.start < ev1);
        x.c("Periods");
        for (String kind : new String[]{"P", "S"}) {
            String list = kind.equals("P") ? "Promo" : "Sponsored", item = list + "Info";
            x.o(list);
            for (String[] f : promos) {
                long st = day + Long.parseLong(f[2]) * 3600000L, en = day + Long.parseLong(f[3]) * 3600000L;
                if (!f[0].equals(kind) || en <= now) continue;
                // an entry's version is its place in the data file, so a later entry is a newer one
                x.o(item).v("Timestamp", (long) promos.indexOf(f) + 1).v("Start", st).v("End", en).v("Name", f[1]).v("ImageUrl", baseUrl() + f[4]);
                if (kind.equals("P")) x.v("Url", f[5]).v("LanguageCodes", f[6]);
                else x.v("RegionCodes", f[5]);
                x.c(item);
            }
            x.c(list);
        }
        return x.end();
    }

    void period(X x, String name, String code, List<String> regs, Predicate<Air> when) {
        x.o("GuidePeriod").v("Name", name).v("Code", code).o("Shows");
        for (Chan c : chans(regs))
            for (Air s : airings(c, -1, 1))
                if (when.test(s)) show(x, s);
        x.c("Shows").c("GuidePeriod");
    }
}
