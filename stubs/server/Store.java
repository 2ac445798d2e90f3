// Stand-in for the maker's server (not part of the app): the server's data, loaded from seed.txt
// (format described at the top of that file) and then kept in memory.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    /** A reference table served by Synch3: rows in wire form (columns joined by "!!"). */
    public static final class Table {
        public String key;
        public String type;
        public int version;
        public final List<String> rows = new ArrayList<>();
    }

    public static final class WifiCat {
        public String id, name, price, description, title;
        public String unitCount = "1", addAmount = "0", state = "1";   // state 1 on sale, 2 stopped
        public final List<String> cards = new ArrayList<>();            // card stock, unsold (MANAGEWIFICATCARDS)
        public final Map<String, String> sold = new LinkedHashMap<>();  // card -> the operation that sold it
    }

    public static final class WifiNet {
        public String id, name, address, province, district;
        public String code = "", owner, status = "1";   // owner: OID of the managing agent; status 0 pending approval
        public final List<WifiCat> cats = new ArrayList<>();
    }

    /** One money operation (payment, sale, transfer) as the server recorded it. */
    public static final class Operation {
        public String id;           // operation number (the receipt token)
        public String agent;        // OID of the agent who made it
        public String name;         // sub-operation name (UserToken field 2)
        public String trans;        // transaction code (operator service, WiFi card, remittance, ...)
        public String number;       // subscriber number, account, card or other target
        public double amount, fee;
        public String status;       // "1" done, "0" pending, "2" rejected
        public long date;           // millis
        public String details;      // extra text shown on the receipt
        public double balanceAfter; // the agent's balance after it
    }

    /** A remittance sent through an agent (Remmit 75), paid out by another (Remmit 76). */
    public static final class Remittance {
        public String number, network, purpose;
        public String senderName, senderPhone, benfName, benfPhone, benfAddress;
        public double amount, fee;
        public String sentBy, paidBy;   // OIDs of the sending and the paying agent (paidBy null until paid)
        public String idType, idNumber; // the beneficiary's ID shown at pay-out
    }

    /** A remittance fee tier: amounts up to upTo on a network cost fee. */
    public static final class RemitFee {
        public String network;
        public double upTo, fee;
    }

    /** A SIM card of the SIM store: held by an agent or a sub-user until sold. */
    public static final class Sim {
        public String serial;       // the SIM's serial number (20 digits)
        public String company;      // 1 Yemen Mobile, 2 YOU, 3 SabaFon, 4 Y
        public String type;         // "1" new line, "2" replacement for a lost SIM
        public String owner;        // OID of the agent or sub-user who holds it
        public String order;        // the sale (operation id) that used it; null while in stock
    }

    /** A subscriber line or account at an operator (mobile, landline, ADSL, 4G, Aden Net). */
    public static final class Subscriber {
        public String number;
        public String service;      // QueryBalance service code: 005, 006, 00, 027, 001, 025, 98, 79
        public String type;         // "1" postpaid, "2" prepaid ("3" SabaNet)
        public double balance;      // the line's credit (or the ADSL/4G data balance)
        public double due;          // the bill due (postpaid, landline, ADSL)
        public String name;         // the subscriber's name
        public String plan;         // current package or bundle
        public String expiry;       // yyyyMMdd of the package
        public double loan;         // an open loan (Yemen Mobile prepaid)
        public final List<String> bundles = new ArrayList<>(); // active bundles: offerId!start!end (yyyyMMdd)
    }

    public final List<Operation> operations = new ArrayList<>();
    public final Map<String, Sim> sims = new LinkedHashMap<>();               // by serial
    public final Map<String, Subscriber> subscribers = new LinkedHashMap<>(); // by number
    public final Map<String, Remittance> remittances = new LinkedHashMap<>(); // by number
    public final List<RemitFee> remitFees = new ArrayList<>();
    public final Map<String, List<byte[]>> pictures = new LinkedHashMap<>();  // pictures sent with an operation, by operation id
    public byte[] appKey;
    public byte[] appIv;
    public String syncNumber = "1";
    public String smsNumber = "";
    public final Map<String, String> settings = new LinkedHashMap<>();
    public final Map<String, Agent> agents = new LinkedHashMap<>();   // by login id
    public final Map<String, Table> tables = new LinkedHashMap<>();   // by upper-case key
    public final Map<String, WifiNet> nets = new LinkedHashMap<>();   // by network id

    public Agent byLogin(String login) {
        return login == null ? null : agents.get(login.trim());
    }

    public Agent byOid(String oid) {
        for (Agent a : agents.values()) {
            if (a.oid.equals(oid)) {
                return a;
            }
        }
        return null;
    }

    public Agent byDevice(String serial) {
        for (Agent a : agents.values()) {
            if (a.device != null && a.device.equals(serial)) {
                return a;
            }
        }
        return null;
    }

    /** Loads the seed from the classpath (/server/seed.txt), else from stubs/server/seed.txt. */
    static Store load() {
        try (InputStream in = Store.class.getResourceAsStream("/server/seed.txt")) {
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of("stubs/server/seed.txt"), StandardCharsets.UTF_8);
            return parse(text);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read server seed", e);
        }
    }

    static Store parse(String text) {
        Store s = new Store();
        Table table = null;
        int n = 0;
        for (String line : text.split("\n")) {
            n++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            String kind = f[0];
            switch (kind) {
                case "config":
                    String v = line.split("\\|", 3)[2];
                    switch (f[1]) {
                        case "appKey": s.appKey = Des.hex(v); break;
                        case "appIv": s.appIv = Des.hex(v); break;
                        case "syncNumber": s.syncNumber = v; break;
                        case "smsNumber": s.smsNumber = v; break;
                        default: throw new IllegalArgumentException("seed line " + n + ": unknown config " + f[1]);
                    }
                    break;
                case "setting":
                    String[] kv = line.split("\\|", 3);
                    s.settings.merge(kv[1], kv[2], (a, b) -> a + "::" + b);
                    break;
                case "agent":
                    Agent a = new Agent();
                    a.login = f[1];
                    a.password = f[2];
                    a.oid = f[3];
                    a.name = f[4];
                    a.phone = f[5];
                    a.balance = Double.parseDouble(f[6]);
                    a.deferred = Double.parseDouble(f[7]);
                    a.mustChange = f[8].equals("1");
                    s.agents.put(a.login, a);
                    break;
                case "subuser":
                    Agent u = new Agent();
                    u.parent = f[1];
                    u.login = f[2];
                    u.password = f[3];
                    u.oid = f[4];
                    u.name = f[5];
                    u.phone = f[6];
                    u.balance = Double.parseDouble(f[7]);
                    u.status = f[8];
                    u.type = f[9];
                    u.commName = f[10];
                    u.address = f[11];
                    s.agents.put(u.login, u);
                    break;
                case "table":
                    table = new Table();
                    table.key = f[1].toUpperCase();
                    table.type = f[2].toUpperCase();
                    table.version = Integer.parseInt(f[3]);
                    s.tables.put(table.key, table);
                    break;
                case "row":
                    if (table == null) {
                        throw new IllegalArgumentException("seed line " + n + ": row before any table");
                    }
                    table.rows.add(line.split("\\|", 2)[1]);
                    break;
                case "table+": // more rows of a table declared earlier
                    table = s.tables.get(f[1].toUpperCase());
                    break;
                case "subscriber": // number|service|type|balance|due|name|plan|expiry
                    Subscriber sub = new Subscriber();
                    sub.number = f[1];
                    sub.service = f[2];
                    sub.type = f[3];
                    sub.balance = Double.parseDouble(f[4]);
                    sub.due = Double.parseDouble(f[5]);
                    sub.name = f[6];
                    sub.plan = f[7];
                    sub.expiry = f[8];
                    s.subscribers.put(sub.number, sub);
                    break;
                case "bundle": // number|offerId|start|end|loan
                    Subscriber owner = s.subscribers.get(f[1]);
                    owner.bundles.add(f[2] + "!" + f[3] + "!" + f[4]);
                    owner.loan = Double.parseDouble(f[5]);
                    break;
                case "wifinet":
                    WifiNet w = new WifiNet();
                    w.id = f[1];
                    w.name = f[2];
                    w.address = f[3];
                    w.province = f[4];
                    w.district = f[5];
                    w.owner = f.length > 6 ? s.agents.get(f[6]).oid : null;
                    s.nets.put(w.id, w);
                    break;
                case "wificat":
                    WifiCat c = new WifiCat();
                    c.id = f[2];
                    c.name = f[3];
                    c.price = f[4];
                    c.description = f[5];
                    c.title = f[6];
                    s.nets.get(f[1]).cats.add(c);
                    break;
                case "wificards": // netId|catId|card,card,...
                    for (WifiCat k : s.nets.get(f[1]).cats) {
                        if (k.id.equals(f[2])) {
                            k.cards.addAll(List.of(f[3].split(",")));
                        }
                    }
                    break;
                case "remitfee":
                    RemitFee fee = new RemitFee();
                    fee.network = f[1];
                    fee.upTo = Double.parseDouble(f[2]);
                    fee.fee = Double.parseDouble(f[3]);
                    s.remitFees.add(fee);
                    break;
                case "profile":
                    s.agents.get(f[1]).telephone = f[2];
                    s.agents.get(f[1]).email = f[3];
                    break;
                case "sim": // firstSerial|count|company|type|holderLogin, consecutive serials
                    java.math.BigInteger first = new java.math.BigInteger(f[1]);
                    for (int i = 0; i < Integer.parseInt(f[2]); i++) {
                        Sim sim = new Sim();
                        sim.serial = first.add(java.math.BigInteger.valueOf(i)).toString();
                        sim.company = f[3];
                        sim.type = f[4];
                        sim.owner = s.agents.get(f[5]).oid;
                        s.sims.put(sim.serial, sim);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("seed line " + n + ": unknown kind " + kind);
            }
        }
        if (s.appKey == null || s.appIv == null) {
            throw new IllegalArgumentException("seed lacks config|appKey or config|appIv");
        }
        return s;
    }
}
