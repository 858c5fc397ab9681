// Part of the stand-in for the provider's server (see StubServer, Scripts): the library's virtual-number and call
// scripts dids.php (countries, prices, buy, list), callfwd.php (forwarding of a bought number), passport.php
// (passport data and page scans, which numbers of some countries need), callback.php (callback orders), calls.php
// (statistics of those calls) and cnf.php (saved and running conferences), kept in memory per account. The numbers
// on sale come from dids.txt beside tariffs.txt, read at the first call.
package stubserver;

import stubserver.Scripts.Account;
import stubserver.Scripts.Fail;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NumberScripts {

    record Country(int id, String nameRu, String nameEn, boolean passport) {
    }

    /** A city prefix on sale: currency code -> {connection, monthly fee}. */
    record Prefix(Country country, String phonePrefix, String city, String cityPrefix, Map<String, double[]> prices) {
    }

    record Did(String number, Prefix prefix, String paidUntil) {
    }

    static final class Call {
        String uid, from, to;
        long start, end;
    }

    record Conference(long id, String name, List<String> numbers) { // numbers.get(0) leads it
    }

    static final class State {
        final List<Did> dids = new ArrayList<>();
        final Map<String, String> passport = new HashMap<>();
        final byte[][] pages = new byte[2][];
        final long[] pageIds = new long[2];
        final List<Call> calls = new ArrayList<>();
        final List<Conference> templates = new ArrayList<>();
        final Map<Long, List<String>> running = new HashMap<>();
    }

    private static final Map<Integer, Country> COUNTRIES = new LinkedHashMap<>();
    private static final List<Prefix> PREFIXES = new ArrayList<>();
    private static final Map<Account, State> STATES = new HashMap<>();
    private static final String[] PASSPORT_FIELDS = {"first_name", "middle_name", "last_name", "document_num", "who_issued", "when_issued"};
    private static long lastId = 100;

    private NumberScripts() {
    }

    private static void load() throws IOException {
        if (!COUNTRIES.isEmpty()) return;
        String file = System.getProperty("stub.data");
        InputStream res = NumberScripts.class.getResourceAsStream("dids.txt");
        String text;
        if (file == null && res != null) {
            try (InputStream in = res) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            text = Files.readString(Scripts.dataFile("dids.txt"));
        }
        for (String line : text.split("\n")) {
            String[] f = line.trim().split("\\|", -1);
            if (f[0].equals("country")) COUNTRIES.put(Integer.parseInt(f[1]), new Country(Integer.parseInt(f[1]), f[2], f[3], f[4].equals("1")));
            if (!f[0].equals("did")) continue;
            Map<String, double[]> prices = new LinkedHashMap<>();
            for (int i = 5; i + 2 < f.length; i += 3) prices.put(f[i], new double[]{Double.parseDouble(f[i + 1]), Double.parseDouble(f[i + 2])});
            PREFIXES.add(new Prefix(COUNTRIES.get(Integer.parseInt(f[1])), f[2], f[3], f[4], prices));
        }
    }

    private static State state(Account a) throws IOException {
        load();
        return STATES.computeIfAbsent(a, k -> new State());
    }

    private static List<Object> priceItems(Map<String, double[]> prices) {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, double[]> e : prices.entrySet())
            items.add(Scripts.map("connection", Scripts.money(e.getValue()[0]), "license", Scripts.money(e.getValue()[1]),
                    "currency", Scripts.CURRENCIES.getOrDefault(e.getKey(), e.getKey()), "currency_code", e.getKey()));
        return items;
    }

    // ---- dids.php: the price lists are public; buying and the own list need the account ----
    static Reply countries(Request r) throws IOException {
        load();
        List<Object> items = new ArrayList<>();
        for (Country c : COUNTRIES.values())
            if (PREFIXES.stream().anyMatch(p -> p.country() == c)) items.add(Scripts.map("country_id", c.id()));
        return Reply.ok("OK").put("countries", items);
    }

    static Reply pricesCountry(Request r) throws IOException {
        load();
        List<Object> items = new ArrayList<>();
        for (Prefix p : PREFIXES)
            if (String.valueOf(p.country().id()).equals(r.get("country_id")))
                items.add(Scripts.map("phone_prefix", p.phonePrefix(), "city_name", p.city(), "city_prefix", p.cityPrefix(),
                        "prices", priceItems(p.prices())));
        if (items.isEmpty()) throw new Fail(404, "Нет номеров в стране " + r.get("country_id", ""));
        return Reply.ok("OK").put("prefixes", items);
    }

    /** Each country with its lowest connection and monthly fee in each currency. */
    static Reply pricesAll(Request r) throws IOException {
        load();
        List<Object> items = new ArrayList<>();
        for (Country c : COUNTRIES.values()) {
            Map<String, double[]> lowest = new LinkedHashMap<>();
            for (Prefix p : PREFIXES)
                if (p.country() == c)
                    for (Map.Entry<String, double[]> e : p.prices().entrySet())
                        lowest.merge(e.getKey(), e.getValue().clone(), (x, y) -> new double[]{Math.min(x[0], y[0]), Math.min(x[1], y[1])});
            if (!lowest.isEmpty()) items.add(Scripts.map("country_id", c.id(), "prices", priceItems(lowest)));
        }
        return Reply.ok("OK").put("countries", items);
    }

    /** Takes the connection fee and the first month from the balance; forwarding starts to the SIP account. */
    static Reply buy(Request r) throws IOException {
        Account a = Scripts.auth(r);
        State s = state(a);
        Prefix p = PREFIXES.stream().filter(x -> x.cityPrefix().equals(r.get("prefix"))).findFirst()
                .orElseThrow(() -> new Fail(404, "Нет номеров с префиксом " + r.get("prefix", "")));
        if (p.country().passport() && (s.pages[0] == null || s.pages[1] == null))
            throw new Fail(400, "Для номера в стране «" + p.country().nameRu() + "» нужны паспортные данные со сканами страниц");
        double[] price = p.prices().get(a.crcy);
        if (price == null) throw new Fail(400, "Нет цены в валюте " + a.crcy);
        if (a.balance < price[0] + price[1])
            throw new Fail(402, "Недостаточно средств: нужно " + Scripts.money(price[0] + price[1]) + ", на счёте " + Scripts.money(a.balance));
        a.balance -= price[0] + price[1];
        String number;
        do {
            number = "+" + p.phonePrefix() + String.format("%07d", (long) (Math.random() * 1e7));
        } while (find(number) != null);
        s.dids.add(new Did(number, p, LocalDate.now().plusMonths(1).toString()));
        return Reply.ok("Номер " + number + " подключён").put("number", number);
    }

    private static Did find(String digits) {
        for (State s : STATES.values())
            for (Did d : s.dids) if (Scripts.digits(d.number()).equals(digits) || d.number().equals(digits)) return d;
        return null;
    }

    static Reply list(Request r) throws IOException {
        Account a = Scripts.auth(r);
        List<Object> items = new ArrayList<>();
        boolean en = r.get("ulang", "rus").startsWith("en");
        for (Did d : state(a).dids)
            items.add(Scripts.map("number", d.number(), "country_name", en ? d.prefix().country().nameEn() : d.prefix().country().nameRu(),
                    "city_name", d.prefix().city(), "paid_until", d.paidUntil()));
        return Reply.ok("OK").put("dids", items);
    }

    // ---- callfwd.php: calls to a bought number ring the SIP account first, then (switched off) the mobile ----
    static Reply forwarding(Request r) throws IOException {
        Account a = Scripts.auth(r);
        String digits = Scripts.digits(r.get("did", ""));
        Did did = state(a).dids.stream().filter(d -> Scripts.digits(d.number()).equals(digits)).findFirst()
                .orElseThrow(() -> new Fail(404, "Номер " + digits + " не найден среди ваших номеров"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><response><code>200</code><desc>OK</desc><did>");
        x.append("<did_number>").append(did.number()).append("</did_number><group><group_id>1</group_id><group_type>1</group_type>")
                .append("<dtfm></dtfm><melody>default</melody>");
        String[][] numbers = {{"1", a.sipNumber, "1", "1", "30"}, {"2", "+" + a.mobile, "0", "2", "20"}};
        for (String[] n : numbers)
            x.append("<number><call_number_id>").append(n[0]).append("</call_number_id><call_number>").append(n[1])
                    .append("</call_number><is_active>").append(n[2]).append("</is_active><day_type>0</day_type><valid_from></valid_from>")
                    .append("<valid_until>").append(did.paidUntil()).append("</valid_until><start_at>00:00:00</start_at><stop_at>23:59:59</stop_at>")
                    .append("<priority>").append(n[3]).append("</priority><wait_answer_sec>").append(n[4])
                    .append("</wait_answer_sec><max_lines>1</max_lines><is_did>0</is_did></number>");
        x.append("</group></did></response>");
        return Reply.raw(200, "text/xml", x.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- passport.php ----
    static Reply passport(Request r) throws IOException {
        State s = state(Scripts.auth(r));
        Reply reply = Reply.ok("OK");
        for (String f : PASSPORT_FIELDS) reply.put(f, s.passport.getOrDefault(f, ""));
        return reply.put("page_one_id", s.pageIds[0]).put("page_two_id", s.pageIds[1]);
    }

    static Reply passportScan(Request r) throws IOException {
        State s = state(Scripts.auth(r));
        int page = "2".equals(r.get("page")) ? 1 : 0;
        if (s.pages[page] == null) throw new Fail(404, "Нет скана страницы " + (page + 1));
        return Reply.raw(200, "image/jpeg", s.pages[page]);
    }

    /** All fields are needed, and each page as a new file or as the id of the scan already kept. */
    static Reply passportUpdate(Request r) throws IOException {
        State s = state(Scripts.auth(r));
        for (String f : PASSPORT_FIELDS)
            if (r.get(f, "").isBlank()) throw new Fail(400, "Не заполнено поле " + f);
        String[] names = {"one", "two"};
        for (int i = 0; i < 2; i++) {
            byte[] file = r.files.get("page_" + names[i]);
            if ((file == null || file.length == 0) && (s.pageIds[i] == 0 || !String.valueOf(s.pageIds[i]).equals(r.get("page_" + names[i] + "_id"))))
                throw new Fail(400, "Нет скана страницы " + (i + 1));
        }
        for (int i = 0; i < 2; i++) {
            byte[] file = r.files.get("page_" + names[i]);
            if (file != null && file.length > 0) {
                s.pages[i] = file;
                s.pageIds[i] = ++lastId;
            }
        }
        for (String f : PASSPORT_FIELDS) s.passport.put(f, r.get(f).trim());
        return Reply.ok("Паспортные данные сохранены");
    }

    // ---- callback.php, calls.php: a callback rings number1 (the caller's mobile if not given), then number2 ----
    private static String number(String n) {
        String d = Scripts.digits(n == null ? "" : n);
        if (d.length() < 6 || d.length() > 15 || Scripts.destination(d) == null) throw new Fail(400, "Неверный номер: " + (n == null ? "" : n));
        return "+" + d;
    }

    static Reply callback(Request r) throws IOException {
        Account a = Scripts.auth(r);
        Call c = new Call();
        c.from = number(r.get("number1", a.mobile));
        c.to = number(r.get("number2"));
        c.uid = String.valueOf(++lastId);
        c.start = System.currentTimeMillis();
        state(a).calls.add(c);
        return Reply.ok("Обратный звонок заказан").put("uid", c.uid);
    }

    static Reply callbackTerminate(Request r) throws IOException {
        for (Call c : state(Scripts.auth(r)).calls)
            if (c.uid.equals(r.get("uid")) && c.end == 0) {
                c.end = System.currentTimeMillis();
                return Reply.ok("Звонок завершён");
            }
        throw new Fail(404, "Нет идущего звонка " + r.get("uid", ""));
    }

    /** The calls begun between fromdttm and untildttm; the cost is the plan's price to "to" per started minute. */
    static Reply statistics(Request r) throws IOException, ParseException {
        Account a = Scripts.auth(r);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long from = f.parse(r.get("fromdttm", "1970-01-01 00:00:00")).getTime();
        long until = r.get("untildttm") == null ? Long.MAX_VALUE : f.parse(r.get("untildttm")).getTime() + 999;
        List<Object> items = new ArrayList<>();
        for (Call c : state(a).calls) {
            if (c.start < from || c.start > until) continue;
            long seconds = ((c.end == 0 ? System.currentTimeMillis() : c.end) - c.start) / 1000;
            Object[] d = Scripts.destination(Scripts.digits(c.to));
            double[] v = Scripts.PRICES.get(a.plan.id() + "|" + ((Scripts.Country) d[0]).code());
            double perMinute = v == null ? 0 : v[(Boolean) d[1] ? 1 : 0];
            items.add(Scripts.map("date", f.format(new Date(c.start)), "from", c.from, "to", c.to, "duration", seconds,
                    "cost", Scripts.money(perMinute * ((seconds + 59) / 60))));
        }
        return Reply.ok("OK").put("calls", items);
    }

    // ---- cnf.php: saved conferences (templates) and running ones; the first number leads ----
    private static List<String> numbers(String list) {
        List<String> numbers = new ArrayList<>();
        for (String n : (list == null ? "" : list).split(",")) if (!n.isBlank()) numbers.add(number(n));
        if (numbers.size() < 2) throw new Fail(400, "Нужны ведущий и хотя бы один участник");
        return numbers;
    }

    private static Conference template(State s, Request r) {
        return s.templates.stream().filter(t -> String.valueOf(t.id()).equals(r.get("cnftplid"))).findFirst()
                .orElseThrow(() -> new Fail(404, "Нет конференции " + r.get("cnftplid", "")));
    }

    static Reply conferences(Request r) throws IOException {
        List<Object> items = new ArrayList<>();
        for (Conference t : state(Scripts.auth(r)).templates)
            items.add(Scripts.map("id", t.id(), "name", t.name(), "members_cnt", t.numbers().size(), "schedule_state", 0, "schedule_str", ""));
        return Reply.ok("OK").put("templates", items);
    }

    static Reply conferenceMembers(Request r) throws IOException {
        List<Object> items = new ArrayList<>();
        List<String> numbers = template(state(Scripts.auth(r)), r).numbers();
        for (int i = 0; i < numbers.size(); i++) items.add(Scripts.map("number", numbers.get(i), "name", "", "master", i == 0 ? 1 : 0));
        return Reply.ok("OK").put("members", items);
    }

    static Reply conferenceCreate(Request r) throws IOException {
        State s = state(Scripts.auth(r));
        if (r.get("name", "").isBlank()) throw new Fail(400, "Не указано название конференции");
        Conference t = new Conference(++lastId, r.get("name").trim(), numbers(r.get("numbers")));
        s.templates.add(t);
        return Reply.ok("Конференция «" + t.name() + "» сохранена").put("id", t.id());
    }

    static Reply conferenceStart(Request r) throws IOException {
        State s = state(Scripts.auth(r));
        List<String> numbers = r.get("cnftplid") != null ? template(s, r).numbers() : numbers(r.get("numbers"));
        s.running.put(++lastId, numbers);
        return Reply.ok("Конференция начата").put("id", lastId);
    }

    static Reply conferenceClose(Request r) throws IOException {
        State s = state(Scripts.auth(r));
        try {
            if (s.running.remove(Long.parseLong(r.get("cnftplid", ""))) != null) return Reply.ok("Конференция завершена");
        } catch (NumberFormatException ignored) {
        }
        throw new Fail(404, "Конференция " + r.get("cnftplid", "") + " не идёт");
    }
}
