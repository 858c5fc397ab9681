// The scripts of the stand-in provider server (see StubServer): accounts made by register and checked on each
// call (the app's md5 signature, or the library's login and password), profile fields, avatars (noavatar.png
// beside tariffs.txt for an account without one), friends, personal pages (made on the site's personal-site page),
// tariff plans and prices, sign-in sessions, SMS with a status, payment orders (always unpaid: a billing stand-in) and
// first-start records, all kept in memory. Plans, prices, access numbers and notifications come from the data
// file stubs/stubserver/tariffs.txt (system property stub.data, else that resource beside this class, else the
// file under the working directory), read at start.
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Scripts {

    interface Script {
        Reply run(Request r) throws Exception;
    }

    /** An answer with an error code (HTTP 200, like the provider's scripts). */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    // ---- routing table: "<script file>?<action>" (empty action: no action parameter); web pages by path ----
    private static final Map<String, Script> ROUTES = new HashMap<>();
    private static final Map<String, Script> PAGES = new HashMap<>();

    private static void route(String script, String action, Script s) {
        ROUTES.put(script + "?" + action, s);
    }

    static {
        route("user.php", "", r -> userInfo(auth(r)));
        route("user.php", "profile", r -> userInfo(auth(r)));
        route("user.php", "register", Scripts::register);
        route("user.php", "personal", r -> personal(auth(r)));
        route("user.php", "update_info", Scripts::updateInfo);
        route("user.php", "avatar_delete", r -> avatarDelete(auth(r)));
        route("contacts.php", "list_friends", r -> listFriends(auth(r)));
        route("contacts.php", "add_friend", Scripts::addFriend);
        route("session.php", "open", r -> openSession(auth(r)));
        route("session.php", "touch", Scripts::touchSession);
        route("tariffs.php", "list", r -> listPlans(caller(r), false));
        route("tariffs.php", "gettplan", r -> listPlans(auth(r), true));
        route("tariffs.php", "allprices", r -> allPrices(r, caller(r)));
        route("tariffs.php", "compare", Scripts::compare);
        route("tariffs.php", "getprice", Scripts::getPrice);
        route("tariffs.php", "update", Scripts::updatePlan);
        route("profimg.php", "", Scripts::profImg);
        route("business_card.php", "update_site_summary", Scripts::uploadAvatar);
        route("payments.php", "prepay", Scripts::prepay);
        route("sms.php", "send", Scripts::sendSms);
        route("sms.php", "state", Scripts::smsState);
        route("sms.php", "listsenderids", r -> senderIds(auth(r)));
        route("firststart.php", "", Scripts::firstStart);
        route("accessnums.php", "", r -> accessNumbers());
        route("ads.php", "actual", Scripts::ads);
        route("dids.php", "countries", NumberScripts::countries);
        route("dids.php", "prices_country", NumberScripts::pricesCountry);
        route("dids.php", "prices_all", NumberScripts::pricesAll);
        route("dids.php", "buy", NumberScripts::buy);
        route("dids.php", "list", NumberScripts::list);
        route("callfwd.php", "callfwd_list", NumberScripts::forwarding);
        route("passport.php", "get", NumberScripts::passport);
        route("passport.php", "show", NumberScripts::passportScan);
        route("passport.php", "update", NumberScripts::passportUpdate);
        route("callback.php", "call", NumberScripts::callback);
        route("callback.php", "terminate", NumberScripts::callbackTerminate);
        route("calls.php", "statistics", NumberScripts::statistics);
        route("cnf.php", "gettpls", NumberScripts::conferences);
        route("cnf.php", "getmembers", NumberScripts::conferenceMembers);
        route("cnf.php", "create", NumberScripts::conferenceCreate);
        route("cnf.php", "start", NumberScripts::conferenceStart);
        route("cnf.php", "close", NumberScripts::conferenceClose);
        PAGES.put("/paymobile", Scripts::billingPage);
        PAGES.put("/chronopay", Scripts::orderPage);
        PAGES.put("/card", Scripts::cardPage);
        PAGES.put("/main-menu/myprofile/personal-site", Scripts::personalSitePage);
    }

    static synchronized Reply route(Request r) throws Exception {
        String path = r.path == null ? "/" : r.path;
        String script = path.substring(path.lastIndexOf('/') + 1);
        if (script.endsWith(".php")) {
            if (ROUTES.keySet().stream().noneMatch(k -> k.startsWith(script + "?")))
                return Reply.raw(404, "text/plain; charset=utf-8", ("No script " + path).getBytes(StandardCharsets.UTF_8));
            Script s = ROUTES.get(script + "?" + r.get("action", ""));
            return s == null ? Reply.error(400, "Неизвестное действие: " + r.get("action", "")) : s.run(r);
        }
        Script page = PAGES.get(path);
        return page != null ? page.run(r)
                : Reply.raw(404, "text/plain; charset=utf-8", ("No page " + path).getBytes(StandardCharsets.UTF_8));
    }

    // ---- data of tariffs.txt ----
    record Plan(String id, String name, String currency, String billingIncr) {
    }

    record Country(String code, String prefix, String nameRu, String nameEn, String[] mobilePrefixes) {
        String name(Request r) {
            return r.get("ulang", "rus").startsWith("en") ? nameEn : nameRu;
        }
    }

    record Ad(String type, String title, String message) {
    }

    static final Map<String, String> CURRENCIES = new HashMap<>();
    private static final Map<String, Plan> PLANS = new LinkedHashMap<>();
    private static final List<Country> COUNTRIES = new ArrayList<>();
    static final Map<String, double[]> PRICES = new HashMap<>(); // "<plan id>|<country>" -> landline, mobile
    private static final Map<String, List<String>> NUMBERS = new LinkedHashMap<>();
    private static final List<Ad> ADS = new ArrayList<>();
    private static final Map<String, String[]> SERVICES = new HashMap<>(); // srv_code -> price, members in a block

    static synchronized void load() throws IOException {
        if (!PLANS.isEmpty()) return;
        String text;
        String file = System.getProperty("stub.data");
        InputStream res = Scripts.class.getResourceAsStream("tariffs.txt");
        if (file == null && res != null) {
            try (InputStream in = res) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            text = Files.readString(Path.of(file != null ? file : "stubs/stubserver/tariffs.txt"));
        }
        for (String line : text.split("\n")) {
            String[] f = line.trim().split("\\|", -1);
            switch (f[0]) {
                case "currency" -> CURRENCIES.put(f[1], f[2]);
                case "plan" -> PLANS.put(f[1], new Plan(f[1], f[2], f[3], f[4]));
                case "country" -> COUNTRIES.add(new Country(f[1], f[2], f[3], f[4], f[5].isEmpty() ? new String[0] : f[5].split(",")));
                case "price" -> PRICES.put(f[1] + "|" + f[2], new double[]{Double.parseDouble(f[3]), Double.parseDouble(f[4])});
                case "number" -> NUMBERS.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]);
                case "ad" -> ADS.add(new Ad(f[1], f[2], f[3]));
                case "service" -> SERVICES.put(f[1], new String[]{f[2], f[3]});
                default -> {
                }
            }
        }
    }

    /** A file beside the data file: the one named by stub.data, else stubs/stubserver/tariffs.txt. */
    static Path dataFile(String name) {
        return Path.of(System.getProperty("stub.data", "stubs/stubserver/tariffs.txt")).resolveSibling(name);
    }

    // ---- state ----
    static final class Account {
        final int id;
        final String login;
        String password, mobile, agent, sipNumber, account, crcy;
        double balance;
        Plan plan;
        byte[] avatar;
        int pictureId;
        String personalPage = ""; // the name of the personal page made on the site (<name>.ipcard.example)
        final Map<String, String> info = new HashMap<>();
        final Set<Account> friends = new LinkedHashSet<>();
        final Map<String, SmsTask> sms = new HashMap<>();

        Account(int id, String login) {
            this.id = id;
            this.login = login;
        }

        String displayName() {
            return info.getOrDefault("display_name", "").isEmpty() ? login : info.get("display_name");
        }
    }

    record Session(Account account, String passKey, long until) {
    }

    record SmsTask(String uid, long when, Map<String, Integer> numbers) {
    }

    record Order(int id, Account account, String productId, String price, String crcy, String sign) {
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<Integer, Order> ORDERS = new HashMap<>();
    private static final Map<String, Integer> FIRST_STARTS = new HashMap<>();
    private static final Map<String, Set<Ad>> SEEN_ADS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int lastAccount = 1000, lastPicture, lastSms, lastOrder;

    /** The caller: the app signs (username + signature), the library sends login + password. */
    static Account auth(Request r) {
        String signature = r.get("signature");
        if (signature != null) {
            Account a = ACCOUNTS.get(r.get("username", ""));
            for (String[] p : r.params) // a user name put in the URL without encoding ('+' is not a space there)
                if (a == null && p[0].equals("username") && p.length > 2) a = ACCOUNTS.get(p[2]);
            if (a == null) throw new Fail(401, "Пользователь не найден");
            // signed: "k=enc(v)&" for each parameter in order + "&password=enc(password)"; scripts that build their
            // URL by hand sign the values as they put them in it, so the text as sent is accepted too
            StringBuilder signed = new StringBuilder(), asSent = new StringBuilder();
            for (String[] p : r.params) {
                if (p[0].equals("signature")) continue;
                signed.append(p[0]).append('=').append(enc(p[1])).append('&');
                asSent.append(p[0]).append('=').append(p.length > 2 ? p[2] : enc(p[1])).append('&');
            }
            String password = "&password=" + enc(a.password);
            if (!md5(signed + password).equalsIgnoreCase(signature) && !md5(asSent + password).equalsIgnoreCase(signature))
                throw new Fail(401, "Неверная подпись запроса");
            return a;
        }
        String login = r.get("login");
        if (login == null) throw new Fail(401, "Нужна авторизация");
        Account a = ACCOUNTS.get(login);
        if (a == null || !a.password.equals(r.get("password"))) throw new Fail(401, "Неверный логин или пароль");
        return a;
    }

    /** Prices are public: a caller without a user name (the app logged out) is anonymous (null). */
    static Account caller(Request r) {
        return r.get("username", "").isEmpty() && r.get("login") == null ? null : auth(r);
    }

    // ---- user.php, contacts.php ----
    private static Reply userInfo(Account a) {
        return Reply.ok("OK").put("userinfo", map("username", a.login, "sip_number", a.sipNumber,
                "balance", money(a.balance), "account", a.account, "crcy", a.crcy,
                "crcy_name", CURRENCIES.getOrDefault(a.crcy, a.crcy), "tplan_id", a.plan.id(), "tplan", a.plan.name(),
                "critbalance", money(CRITICAL_BALANCE), "phones", List.of(map("number", "+" + a.mobile, "type", "1"))));
    }

    /** The balance at or below which the library warns the user to recharge. */
    private static final double CRITICAL_BALANCE = 10;

    private static Reply register(Request r) {
        String login = r.get("login", "").trim(), password = r.get("password", ""), mobile = digits(r.get("mobile", ""));
        if (login.length() < 3 || login.length() > 32 || login.contains(" "))
            throw new Fail(400, "Логин: от 3 до 32 знаков без пробелов");
        if (password.length() < 3) throw new Fail(400, "Пароль: не меньше 3 знаков");
        if (mobile.length() < 6 || mobile.length() > 15) throw new Fail(400, "Номер телефона: от 6 до 15 цифр");
        if (ACCOUNTS.containsKey(login)) throw new Fail(400, "Логин " + login + " уже занят");
        Account a = new Account(++lastAccount, login);
        a.password = password;
        a.mobile = mobile;
        a.agent = r.get("agent", "");
        a.sipNumber = String.valueOf(700000 + a.id);
        a.account = String.format("%08d", 10000000 + a.id);
        a.plan = PLANS.values().iterator().next();
        a.crcy = a.plan.currency();
        ACCOUNTS.put(login, a);
        return Reply.ok("Регистрация прошла успешно");
    }

    private static Reply personal(Account a) {
        Map<String, Object> u = map("username", a.displayName());
        for (String k : new String[]{"family_name", "first_name", "middle_name", "birthday", "gender", "company",
                "jobtitle", "add_info_header", "add_info"})
            u.put(k, a.info.getOrDefault(k, ""));
        u.put("personal_page", a.personalPage);
        return Reply.ok("OK").put("userinfo", u);
    }

    /** The site's personal-page page, signed in with the session of session.php open (SID, SID_public): makes the page. */
    private static Reply personalSitePage(Request r) {
        Session s = SESSIONS.get(r.get("SID_public", ""));
        if (s == null || !s.passKey().equals(r.get("SID")) || s.until() < System.currentTimeMillis())
            return page(403, "Сессия недействительна", "Войдите в приложение ещё раз.");
        s.account().personalPage = s.account().login;
        return page(200, "Личная страница", "Ваша страница: " + s.account().personalPage + ".ipcard.example");
    }

    private static Reply updateInfo(Request r) {
        Account a = auth(r);
        for (String k : new String[]{"add_info_header", "birthday", "company", "display_name", "family_name",
                "first_name", "gender", "jobtitle", "middle_name"})
            if (r.get(k) != null) a.info.put(k, r.get(k).trim());
        if (r.get("add_info_text") != null) a.info.put("add_info", r.get("add_info_text").trim());
        return Reply.ok("Данные сохранены");
    }

    private static Reply avatarDelete(Account a) {
        a.avatar = null;
        a.pictureId = 0;
        return Reply.ok("Изображение удалено");
    }

    private static Reply listFriends(Account a) {
        List<Object> friends = new ArrayList<>();
        for (Account f : a.friends)
            friends.add(map("business_card_url", "http://" + f.login + ".ipcard.example", // the page is named by the login
                    "display_name", f.displayName(), "first_name", f.info.getOrDefault("first_name", ""),
                    "info_text", f.info.getOrDefault("add_info", ""), "info_title", f.info.getOrDefault("add_info_header", ""),
                    "username", f.login, "last_name", f.info.getOrDefault("family_name", ""),
                    "middle_name", f.info.getOrDefault("middle_name", ""), "picture_id", String.valueOf(f.pictureId),
                    "profile_id", String.valueOf(f.id), "user_did", f.sipNumber));
        return Reply.ok("OK").put("friends", friends);
    }

    /** friend=<login>: the two accounts become friends of each other. */
    private static Reply addFriend(Request r) {
        Account a = auth(r), f = ACCOUNTS.get(r.get("friend", ""));
        if (f == null) throw new Fail(404, "Пользователь " + r.get("friend", "") + " не найден");
        if (f == a) throw new Fail(400, "Нельзя добавить себя в друзья");
        a.friends.add(f);
        f.friends.add(a);
        return Reply.ok("Друг добавлен");
    }

    // ---- session.php (sign-in stand-in) ----
    private static Reply openSession(Account a) {
        String hash = hex(16), passKey = hex(8);
        SESSIONS.put(hash, new Session(a, passKey, System.currentTimeMillis() + 3600_000L));
        return Reply.ok("OK").put("hash", hash).put("pass_key", passKey);
    }

    private static Reply touchSession(Request r) {
        Account a = auth(r);
        String hash = r.get("session", "");
        Session s = SESSIONS.get(hash);
        if (s == null || s.account() != a || s.until() < System.currentTimeMillis())
            throw new Fail(401, "Сессия не найдена или истекла");
        SESSIONS.put(hash, new Session(a, s.passKey(), System.currentTimeMillis() + 3600_000L));
        return Reply.ok("OK").put("hash", hash).put("pass_key", s.passKey());
    }

    // ---- tariffs.php ----
    private static Map<String, Object> planItem(Plan p) {
        return map("id", p.id(), "tplan_name", p.name(), "billing_incr", p.billingIncr());
    }

    private static Reply listPlans(Account a, boolean current) {
        List<Object> items = new ArrayList<>();
        for (Plan p : current ? List.of(a.plan) : PLANS.values()) items.add(planItem(p));
        return Reply.ok("OK").put("tplans", items);
    }

    private static Plan plan(Request r, Account a) {
        String id = r.get("tplan", "");
        if (id.isEmpty() || id.equals("0")) return a != null ? a.plan : PLANS.values().iterator().next();
        Plan p = PLANS.get(id);
        if (p == null) throw new Fail(400, "Нет тарифа " + id);
        return p;
    }

    private static String price(double value, String crcy, Request r) {
        return money(value) + " " + (r.get("ulang", "rus").startsWith("en") ? crcy : CURRENCIES.getOrDefault(crcy, crcy));
    }

    private static Reply allPrices(Request r, Account a) {
        Plan p = plan(r, a);
        String code = r.get("country_code", "").toLowerCase(Locale.ROOT);
        List<Object> items = new ArrayList<>();
        for (Country c : COUNTRIES) {
            double[] v = PRICES.get(p.id() + "|" + c.code());
            if (v != null && (code.isEmpty() || code.equals(c.code())))
                items.add(map("country", c.name(r), "prefix", c.prefix(), "country_code", c.code(),
                        "price_formatted", price(v[0], p.currency(), r), "price_mobile_formatted", price(v[1], p.currency(), r)));
        }
        if (items.isEmpty()) throw new Fail(404, "Нет цен для страны " + code);
        return Reply.ok("OK").put("countries_prices", items);
    }

    /** The country of a number (longest dialling prefix) and whether it is a mobile number. */
    static Object[] destination(String number) {
        Country best = null;
        for (Country c : COUNTRIES)
            if (number.startsWith(c.prefix()) && (best == null || c.prefix().length() > best.prefix().length())) best = c;
        if (best == null) return null;
        boolean mobile = false;
        for (String m : best.mobilePrefixes()) mobile |= number.startsWith(best.prefix() + m);
        return new Object[]{best, mobile};
    }

    private static Reply compare(Request r) {
        caller(r);
        String number = digits(r.get("number", ""));
        Object[] d = destination(number);
        if (d == null) throw new Fail(404, "Направление не найдено: " + number);
        Country c = (Country) d[0];
        List<Object> items = new ArrayList<>();
        for (Plan p : PLANS.values()) {
            double[] v = PRICES.get(p.id() + "|" + c.code());
            if (v != null) items.add(map("tplan_id", p.id(), "tplan_name", p.name(),
                    "price", money(v[(Boolean) d[1] ? 1 : 0]), "currency", p.currency()));
        }
        return Reply.ok("OK").put("country_code", c.code()).put("place", c.name(r)).put("phone", "+" + number)
                .put("tplans", items);
    }

    private static Reply getPrice(Request r) {
        Account a = auth(r);
        String srv = r.get("srv_code", "");
        String[] service = SERVICES.get(srv);
        if (service != null) // the price of a service under the caller's plan currency: <price>, <freetime>, <currency>
            return Reply.ok("OK").put("price", service[0]).put("freetime", service[1]).put("currency", a.plan.currency());
        if (!srv.isEmpty()) throw new Fail(400, "Услуга " + srv + " не найдена");
        Plan p = plan(r, a);
        List<Object> items = new ArrayList<>();
        for (String n : r.get("number", "").split(",")) {
            String number = digits(n);
            if (number.isEmpty()) continue;
            Object[] d = destination(number);
            double[] v = d == null ? null : PRICES.get(p.id() + "|" + ((Country) d[0]).code());
            items.add(map("phone", "+" + number, "place", d == null ? "" : ((Country) d[0]).name(r),
                    "price", v == null ? "" : money(v[(Boolean) d[1] ? 1 : 0]), "currency", v == null ? "" : p.currency()));
        }
        if (items.isEmpty()) throw new Fail(400, "Не указан номер");
        return Reply.ok("OK").put("prices", items);
    }

    private static Reply updatePlan(Request r) {
        Account a = auth(r);
        Plan p = PLANS.get(r.get("tplan", ""));
        if (p == null) throw new Fail(400, "Нет тарифа " + r.get("tplan", ""));
        a.plan = p;
        return Reply.ok("Тариф изменён на «" + p.name() + "»");
    }

    // ---- profimg.php, business_card.php ----
    private static Reply profImg(Request r) throws IOException {
        Account a = auth(r);
        if (r.get("profileid") != null) {
            a = null;
            for (Account x : ACCOUNTS.values()) if (String.valueOf(x.id).equals(r.get("profileid"))) a = x;
        }
        if (a != null && a.avatar != null) return Reply.raw(200, "image/jpeg", a.avatar);
        if ("xml".equals(r.get("type"))) throw new Fail(404, "Нет изображения");
        // the app keeps whatever picture comes back: an account without one gets the plain default picture
        return Reply.raw(200, "image/png", Files.readAllBytes(dataFile("noavatar.png")));
    }

    private static Reply uploadAvatar(Request r) {
        Account a = auth(r);
        byte[] image = r.files.get("avatar");
        if (image == null || image.length == 0) throw new Fail(400, "Нет файла avatar");
        a.avatar = image;
        a.pictureId = ++lastPicture;
        return Reply.ok("Изображение сохранено");
    }

    // ---- payments.php and the billing pages (billing stand-in: nothing is ever paid) ----
    private static Reply prepay(Request r) {
        Account a = auth(r);
        double sum;
        try {
            sum = Double.parseDouble(r.get("sum", ""));
        } catch (NumberFormatException e) {
            sum = 0;
        }
        if (sum <= 0) throw new Fail(400, "Неверная сумма");
        String crcy = "1".equals(r.get("crcy")) ? "RUB" : "USD", productId = "balance_" + crcy.toLowerCase(Locale.ROOT);
        int id = ++lastOrder;
        String sign = md5(productId + "-" + money(sum) + "-" + id + "-" + a.login);
        ORDERS.put(id, new Order(id, a, productId, money(sum), crcy, sign));
        return Reply.ok("OK").put("url", "https://www.billing-site.example/chronopay").put("product_id", productId)
                .put("product_price", money(sum)).put("order_id", String.valueOf(id)).put("sign", sign)
                .put("decline_url", "https://www.billing-site.example/chronopay").put("language", "ru")
                .put("payment_type_group_id", "1");
    }

    private static Reply orderPage(Request r) {
        Order o = null;
        try {
            o = ORDERS.get(Integer.parseInt(r.get("order_id", "")));
        } catch (NumberFormatException ignored) {
        }
        if (o == null || !o.sign().equals(r.get("sign")))
            return page(404, "Заказ не найден", "Нет заказа с такими номером и подписью.");
        return page(200, "Заказ " + o.id(), "Пополнение счёта " + o.account().account + " (" + o.account().login
                + ") на " + o.price() + " " + o.crcy() + ". Статус: не оплачен.");
    }

    private static Reply billingPage(Request r) {
        Session s = SESSIONS.get(r.get("hash", ""));
        if (s == null || !s.passKey().equals(r.get("pass_key")) || s.until() < System.currentTimeMillis())
            return page(403, "Сессия недействительна", "Войдите в приложение ещё раз.");
        Account a = s.account();
        return page(200, "Пополнение счёта", "Счёт " + a.account + " (" + a.login + "), приложение " + r.get("app", "")
                + ". Баланс: " + money(a.balance) + " " + CURRENCIES.getOrDefault(a.crcy, a.crcy) + ", оплата не проведена.");
    }

    private static Reply cardPage(Request r) {
        Account a = ACCOUNTS.get(r.get("u", ""));
        if (a == null) return page(404, "Визитка не найдена", "Нет такого пользователя.");
        return page(200, a.displayName(), a.info.getOrDefault("add_info_header", "") + " "
                + a.info.getOrDefault("add_info", "") + " SIP: " + a.sipNumber);
    }

    private static Reply page(int status, String title, String text) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
        return Reply.raw(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- sms.php (SMSStatusCommand's codes): a message is queued (20) until its time comes, then delivered (12); a bad number fails (0) ----
    private static Reply sendSms(Request r) throws ParseException {
        Account a = auth(r);
        if (r.get("message", "").isEmpty()) throw new Fail(400, "Пустое сообщение");
        String sender = r.get("senderid", "");
        if (!sender.isEmpty() && !senderIdsOf(a).contains(sender)) throw new Fail(400, "Имя отправителя " + sender + " не разрешено");
        String when = r.get("when", "");
        long at = when.isEmpty() ? System.currentTimeMillis() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(when).getTime();
        Map<String, Integer> numbers = new LinkedHashMap<>();
        for (String n : r.get("number", "").split(",")) {
            String d = digits(n);
            if (!d.isEmpty()) numbers.put(d, d.length() >= 6 && d.length() <= 15 && destination(d) != null ? 20 : 0);
        }
        if (numbers.isEmpty()) throw new Fail(400, "Не указан номер");
        SmsTask t = new SmsTask(String.valueOf(++lastSms), at, numbers);
        a.sms.put(t.uid(), t);
        return Reply.ok("Сообщение принято").put("uid", t.uid());
    }

    private static Reply smsState(Request r) {
        SmsTask t = auth(r).sms.get(r.get("uid", ""));
        Integer status = t == null ? null : t.numbers().get(digits(r.get("number", "")));
        if (status == null) throw new Fail(404, "Сообщение не найдено");
        if (status == 20 && t.when() <= System.currentTimeMillis()) t.numbers().put(digits(r.get("number", "")), status = 12);
        return Reply.ok("OK").put("status", status);
    }

    private static List<String> senderIdsOf(Account a) {
        return List.of(a.login, a.mobile, a.sipNumber);
    }

    private static Reply senderIds(Account a) {
        List<Object> items = new ArrayList<>();
        for (String s : senderIdsOf(a)) items.add(map("senderid", s));
        return Reply.ok("OK").put("senderids", items);
    }

    // ---- firststart.php, accessnums.php, ads.php ----
    private static Reply firstStart(Request r) {
        String key = digits(r.get("mobile", "")) + "|" + r.get("phone_model", "");
        int n = FIRST_STARTS.merge(key, 1, Integer::sum);
        return Reply.ok("Первый запуск учтён: " + r.get("phone_model", "?") + ", запусков " + n);
    }

    private static Reply accessNumbers() {
        Reply reply = Reply.ok("OK");
        for (Map.Entry<String, List<String>> e : NUMBERS.entrySet()) {
            List<Object> items = new ArrayList<>();
            for (String n : e.getValue()) items.add(map("number", n));
            reply.put(e.getKey(), items);
        }
        return reply;
    }

    /** The next notification of this ad_type that the caller has not been shown yet. */
    private static Reply ads(Request r) {
        String user = r.get("signature") != null || r.get("login") != null ? auth(r).login : "";
        Set<Ad> seen = SEEN_ADS.computeIfAbsent(user, k -> new HashSet<>());
        for (Ad ad : ADS)
            if (ad.type().equals(r.get("ad_type", "")) && seen.add(ad))
                return Reply.ok("OK").put("title", ad.title()).put("message", ad.message());
        return Reply.ok("Нет новых уведомлений");
    }

    // ---- helpers ----
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
