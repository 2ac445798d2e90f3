// Stand-in for the maker's server (not part of the app): the SIM store and the SIM services.
// SIM cards are in store.sims, subscriber lines in store.subscribers;
// every sale or service request is an order: a Store.Operation whose trans is the service code and whose status is
// the order state (0 under review, 1 done, 2 failed, 3 at the operator, 4 withdrawn, 5 ready, 6 on hold).
package server;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SimOps {
    static final String[] COMPANIES = {"", "يمن موبايل", "يو", "سبأفون", "واي"};
    static final String[] STATES = {"قيد المراجعة", "تمت بنجاح", "فشل تنفيذ الطلب", "قيد التنفيذ لدى المشغل", "مسترجعة",
            "جاهز للتسليم", "معلق"};
    static final int MAX_RANGE = 1000;

    private final Ops ops;

    private SimOps(Ops ops) {
        this.ops = ops;
    }

    static void register(Ops ops) {
        SimOps s = new SimOps(ops);
        ops.subOps.put("GETUIMTOTALS", s::uimTotals);
        ops.subOps.put("GETCLIENTSUIMTOTALS", s::clientsUimTotals);
        ops.subOps.put("GETCLIENTUIMS", s::clientUims);
        ops.subOps.put("TRANSUIMTOCLIENT", s::transUimToClient);
        ops.subOps.put("ApplQuery", s::applQuery);
        ops.subOps.put("RejectSales", s::rejectSales);
        // DoSales carries several services (O[0]); the others (64, the deposit notice) stay with whoever registered it before
        Ops.SubOp other = ops.subOps.get("DoSales");
        ops.subOps.put("DoSales", c -> company(c.o(0)) != null ? s.sale(c)
                : other != null ? other.run(c) : "ERROR#1#الخدمة غير مدعومة: " + c.o(0));
    }

    // ---- helpers ----

    /** The operator (1-4) of a SIM service code, or null when the code is no SIM service. */
    static String company(String code) {
        switch (code) {
            case "40": case "41": case "42": case "43": case "44": case "45": case "46": case "47": case "48": case "49":
            case "60": case "61": case "62": case "63": case "65": case "66":
                return "1";
            case "111": case "112": case "113": case "114": return "2";
            case "115": case "116": case "117": case "118": return "3";
            case "119": case "120": case "121": case "122": return "4";
            default: return null;
        }
    }

    static boolean newLine(String code) {
        return List.of("40", "41", "42", "43", "111", "112", "115", "116", "119", "120").contains(code);
    }

    static boolean lostSim(String code) {
        return List.of("44", "45", "46", "47", "113", "114", "117", "118", "121", "122").contains(code);
    }

    /** Programmed-number services: the 15-digit number is not a SIM of the store. */
    static boolean programmed(String code) {
        return List.of("41", "43", "45", "47").contains(code);
    }

    /** The service's name: its transaction's name in the synced TRANSACTIONS table. */
    String serviceName(String code) {
        return label("TRANSACTIONS", code);
    }

    /** A CODELIST label (column 1) of a synced table, or null. */
    String label(String table, String code) {
        Store.Table t = ops.store.tables.get(table);
        for (String row : t == null ? List.<String>of() : t.rows) {
            String[] f = row.split("!!");
            if (f[0].equals(code)) {
                return f[1];
            }
        }
        return null;
    }

    /** The fee of a service: SALESSERVICECOST, else the transaction's ServiceMinimum, else 0 (what the app shows). */
    double fee(String code) {
        String v = label("SALESSERVICECOST", code);
        if (v == null) {
            Store.Table t = ops.store.tables.get("TRANSACTIONS");
            for (String row : t == null ? List.<String>of() : t.rows) {
                String[] f = row.split("!!");
                if (f[0].equals(code)) {
                    v = f[7];
                }
            }
        }
        return v == null ? 0 : Double.parseDouble(v);
    }

    Agent subUser(Ops.Call c, String id) {
        Agent a = ops.store.byLogin(id.trim());
        a = a != null ? a : ops.store.byOid(id.trim());
        return a != null && c.agent.oid.equals(a.parent) ? a : null;
    }

    /** The holder a list asks for: the caller (own login, OID or device) or one of its sub-users; null for others. */
    Agent holder(Ops.Call c, String id) {
        Agent a = ops.account(id);
        return a == null || a == c.agent ? c.agent : c.agent.oid.equals(a.parent) ? a : null;
    }

    List<Store.Sim> stock(Agent a, String company, String type) {
        List<Store.Sim> list = new ArrayList<>();
        for (Store.Sim s : ops.store.sims.values()) {
            if (s.owner.equals(a.oid) && s.order == null && (company == null || s.company.equals(company))
                    && (type == null || s.type.equals(type))) {
                list.add(s);
            }
        }
        return list;
    }

    static String typeLabel(String type) {
        return type.equals("2") ? "بدل فاقد" : "جديدة";
    }

    /** Rows company!!name!!count of the SIMs in stock of the given holders. */
    String totals(List<Agent> holders) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Agent a : holders) {
            for (Store.Sim s : stock(a, null, null)) {
                count.merge(s.company, 1, Integer::sum);
            }
        }
        List<String> rows = new ArrayList<>();
        count.forEach((k, n) -> rows.add(k + "!!" + COMPANIES[Integer.parseInt(k)] + "!!" + n));
        return rows.isEmpty() ? "0" : String.join("::", rows);
    }

    List<Agent> subUsers(Agent a) {
        List<Agent> list = new ArrayList<>();
        for (Agent u : ops.store.agents.values()) {
            if (a.oid.equals(u.parent)) {
                list.add(u);
            }
        }
        return list;
    }

    static String date(long millis) {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date(millis));
    }

    // ---- SIM store ----

    /** O = own login. Reply OK#<own stock rows>#<sub-users' stock rows>, rows company!!name!!count ("0" = none). */
    String uimTotals(Ops.Call c) {
        return "OK#" + totals(List.of(c.agent)) + "#" + totals(subUsers(c.agent));
    }

    /** O = own login. Rows key!!login!!login!!name!!type!!count!!company!!description, per sub-user, operator and type. */
    String clientsUimTotals(Ops.Call c) {
        List<String> rows = new ArrayList<>();
        for (Agent u : subUsers(c.agent)) {
            Map<String, Integer> count = new LinkedHashMap<>();
            for (Store.Sim s : stock(u, null, null)) {
                count.merge(s.company + "!!" + s.type, 1, Integer::sum);
            }
            count.forEach((k, n) -> {
                String[] f = k.split("!!");
                rows.add(String.join("!!", u.login + "-" + f[0] + f[1], u.login, u.login, u.name, typeLabel(f[1]),
                        String.valueOf(n), COMPANIES[Integer.parseInt(f[0])], u.commName));
            });
        }
        return rows.isEmpty() ? "ERROR#4#لا توجد شرائح لدى عملائك" : "OK#" + String.join("::", rows);
    }

    /** O = holder # "" # operator (1-4) or a client's name # SIM type (1 new, 2 lost) or a client id.
     *  Rows serial!!operator!!type!!serial!!1 of the SIMs in stock; "OK#0" when there are none. */
    String clientUims(Ops.Call c) {
        Agent a = holder(c, c.o(0));
        if (a == null) {
            return "ERROR#5#المستخدم المطلوب ليس من المستخدمين التابعين لك";
        }
        String company = c.o(2).matches("[1-4]") ? c.o(2) : null;
        String type = c.o(3).matches("[12]") ? c.o(3) : null;
        List<String> rows = new ArrayList<>();
        for (Store.Sim s : stock(a, company, type)) {
            rows.add(String.join("!!", s.serial, COMPANIES[Integer.parseInt(s.company)], typeLabel(s.type), s.serial, "1"));
        }
        return rows.isEmpty() ? "OK#0" : "OK#" + String.join("::", rows);
    }

    /** The serials from..to, or from and the next count-1, as the Transfer_Sim screen fills them; err[0] on a mistake. */
    static List<String> range(String from, String to, String count, String[] err) {
        List<String> list = new ArrayList<>();
        if (!Ops.digits(from)) {
            err[0] = "ERROR#31#رقم بداية الشرائح غير صحيح";
            return null;
        }
        BigInteger first = new BigInteger(from), last;
        if (!to.isEmpty()) {
            if (!Ops.digits(to) || to.length() != from.length() || new BigInteger(to).compareTo(first) < 0) {
                err[0] = "ERROR#32#نهاية الشرائح يجب أن تكون بعد بدايتها وبنفس عدد الخانات";
                return null;
            }
            last = new BigInteger(to);
        } else if (Ops.digits(count) && Integer.parseInt(count) > 0) {
            last = first.add(BigInteger.valueOf(Integer.parseInt(count) - 1));
        } else {
            err[0] = "ERROR#32#عدد الشرائح غير صحيح";
            return null;
        }
        if (last.subtract(first).compareTo(BigInteger.valueOf(MAX_RANGE)) >= 0) {
            err[0] = "ERROR#32#لا يمكن تحويل أكثر من " + MAX_RANGE + " شريحة في العملية الواحدة";
            return null;
        }
        for (BigInteger i = first; i.compareTo(last) <= 0; i = i.add(BigInteger.ONE)) {
            list.add(i.toString());
        }
        return list;
    }

    /** O = sub-user # fromSim # toSim # count # wholesale amount. The SIMs go to the sub-user, who pays the amount. */
    String transUimToClient(Ops.Call c) {
        Agent u = subUser(c, c.o(0));
        if (u == null) {
            return "ERROR#5#العميل غير موجود أو ليس من المستخدمين التابعين لك";
        }
        double amount = ReportsOps.amount(c.o(4));
        if (amount < 0) {
            return "ERROR#6#المبلغ غير صحيح";
        }
        String[] err = new String[1];
        List<String> serials = range(c.o(1).trim(), c.o(2).trim(), c.o(3).trim(), err);
        if (serials == null) {
            return err[0];
        }
        List<Store.Sim> sims = new ArrayList<>();
        for (String serial : serials) {
            Store.Sim s = ops.store.sims.get(serial);
            if (s == null || !s.owner.equals(c.agent.oid) || s.order != null) {
                return "ERROR#33#الشريحة " + serial + " ليست في مخزونك";
            }
            sims.add(s);
        }
        if (!Ops.debit(u, amount)) {
            return "ERROR#3#رصيد العميل لا يكفي لمبلغ الجملة";
        }
        for (Store.Sim s : sims) {
            s.owner = u.oid;
        }
        String details = "تحويل " + sims.size() + " شريحة (" + serials.get(0) + " - " + serials.get(serials.size() - 1) + ")";
        Ops.Call paid = new Ops.Call(u, new String[] {"", "", c.u(2)}, new String[0], c.params);
        ops.record(paid, "UIM", c.agent.login, amount, 0, details);
        c.agent.balance += amount;
        Ops.Call in = new Ops.Call(c.agent, new String[] {"", "", c.u(2) + "In"}, new String[0], c.params);
        ops.record(in, "UIM", u.login, amount, 0, details);
        return "OK#تم تحويل " + sims.size() + " شريحة إلى " + u.name + "#" + Ops.money(c.agent.balance);
    }

    // ---- orders ----

    /** O = user # lastOrderNo # "" # "" # state (0-6, "" all) # operator (1-4). Rows as TRQuery's, row[12] = state. */
    String applQuery(Ops.Call c) {
        Agent a = holder(c, c.o(0));
        if (a == null) {
            return "ERROR#5#المستخدم المطلوب ليس من المستخدمين التابعين لك";
        }
        List<String> rows = new ArrayList<>();
        for (int i = ops.store.operations.size() - 1; i >= 0 && rows.size() < ReportsOps.PAGE; i--) {
            Store.Operation op = ops.store.operations.get(i);
            String company = company(op.trans);
            if (!op.agent.equals(a.oid) || !op.name.equals("DoSales") || company == null
                    || (!c.o(4).isEmpty() && !op.status.equals(c.o(4))) || (!c.o(5).isEmpty() && !company.equals(c.o(5)))
                    || (!c.o(1).isEmpty() && Long.parseLong(op.id) >= Long.parseLong(c.o(1)))) {
                continue;
            }
            rows.add(String.join("!!", op.id, serviceName(op.trans), "خصم", op.number, STATES[Integer.parseInt(op.status)],
                    Ops.money(op.amount + op.fee), date(op.date), date(op.date), Ops.money(op.balanceAfter), a.login, "",
                    op.details, op.status, "", op.details, "0"));
        }
        return rows.isEmpty() ? "ERROR#4#" + Ops.NO_DATA : "OK#" + c.u(2) + "#" + String.join("::", rows);
    }

    /** O = order number: an order under review (0) or ready (5) is withdrawn, paid back, and its SIM goes back to stock. */
    String rejectSales(Ops.Call c) {
        for (Store.Operation op : ops.store.operations) {
            if (op.id.equals(c.o(0).trim()) && op.agent.equals(c.agent.oid) && op.name.equals("DoSales") && company(op.trans) != null) {
                if (!op.status.equals("0") && !op.status.equals("5")) {
                    return "ERROR#51#لا يمكن سحب الطلب في حالته الحالية: " + STATES[Integer.parseInt(op.status)];
                }
                op.status = "4";
                c.agent.balance += op.amount + op.fee;
                for (Store.Sim s : ops.store.sims.values()) {
                    if (op.id.equals(s.order)) {
                        s.order = null;
                    }
                }
                return "OK#" + op.id + "#" + Ops.money(c.agent.balance);
            }
        }
        return "ERROR#4#الطلب غير موجود";
    }

    // ---- DoSales: the SIM sales and services ----

    /** O[0] = service code, then the service's fields. Reply OK#orderNo#balance. */
    String sale(Ops.Call c) {
        String code = c.o(0);
        List<byte[]> pictures = RemittanceOps.pictures(c.params);
        double price = 0;
        String number, details, status = "0";
        Store.Sim sim = null;
        if (newLine(code)) {
            // O = code # docNo # personalNo # personType # simNo # numberClass # classPrice # 4 names # "" # birth # provinces # issued
            if (pictures.size() < 3) {
                return "ERROR#61#يجب إرفاق صور الوثائق الثلاث";
            }
            String err = person(c.o(2), c.o(3));
            if (err != null) {
                return err;
            }
            number = c.o(4).trim();
            if (!programmed(code) && (sim = inStock(c, number, company(code))) == null) {
                return "ERROR#63#الشريحة " + number + " غير موجودة في مخزونك";
            }
            String classPrice = label("NEWNUMTYPECOST" + (company(code).equals("1") ? "" : company(code)), c.o(5));
            price = classPrice == null ? 0 : Double.parseDouble(classPrice);
            details = String.join(" ", c.o(7), c.o(8), c.o(9), c.o(10)).trim() + " - هوية " + c.o(2);
        } else if (lostSim(code)) {
            // O = code # phone # simNo # personalNo
            if (pictures.size() < 2) {
                return "ERROR#61#يجب إرفاق صورتي وثيقة الهوية";
            }
            number = c.o(1).trim();
            if (!number.matches("7\\d{8}")) {
                return "ERROR#65#رقم الجوال غير صحيح";
            }
            if (c.o(3).trim().isEmpty()) {
                return "ERROR#62#رقم الهوية غير صحيح";
            }
            if (!programmed(code) && (sim = inStock(c, c.o(2).trim(), company(code))) == null) {
                return "ERROR#63#الشريحة " + c.o(2).trim() + " غير موجودة في مخزونك";
            }
            details = "الشريحة الجديدة " + c.o(2).trim() + " - هوية " + c.o(3).trim();
        } else if (code.equals("48") || code.equals("49")) {
            // O = code # phone; 48 postpaid to prepaid, 49 prepaid to postpaid; done at once
            if (pictures.isEmpty()) {
                return "ERROR#61#يجب إرفاق صورة الوثيقة";
            }
            number = c.o(1).trim();
            Store.Subscriber s = ops.store.subscribers.get(number);
            if (s == null || !s.service.equals("005")) {
                return "ERROR#21#الرقم " + number + " غير مسجل لدى المشغل";
            }
            if (!s.type.equals(code.equals("48") ? "1" : "2")) {
                return "ERROR#64#نوع الخط الحالي لا يطابق الطلب";
            }
            details = code.equals("48") ? "من فوترة إلى دفع مسبق" : "من دفع مسبق إلى فوترة";
            status = "1";
        } else if (code.equals("65")) {
            // O = 65 # phone # IMSI
            number = c.o(1).trim();
            if (!c.o(2).trim().matches("\\d{10,}")) {
                return "ERROR#67#رقم IMSI غير صحيح";
            }
            details = "IMSI " + c.o(2).trim();
        } else {
            // O = code # phone [# RUIM type for 66]
            number = c.o(1).trim();
            if (!number.matches("77\\d{7}")) {
                return "ERROR#65#رقم الجوال غير صحيح";
            }
            if (code.equals("66") && !c.o(2).matches("[12]")) {
                return "ERROR#68#نوع الشريحة غير صحيح";
            }
            details = code.equals("66") ? (c.o(2).equals("1") ? "شريحة RUIM" : "شريحة مبرمجة")
                    : code.equals("60") || code.equals("62") ? "شريحة RUIM" : "رقم مبرمج";
        }
        for (Store.Operation op : ops.store.operations) {
            if (op.trans.equals(code) && op.number.equals(number) && op.status.equals("0") && op.name.equals("DoSales")) {
                return "ERROR#66#يوجد طلب مفتوح لهذا الرقم برقم " + op.id;
            }
        }
        double fee = fee(code);
        if (!Ops.debit(c.agent, price + fee)) {
            return "ERROR#3#رصيدك لا يكفي لإتمام العملية";
        }
        Store.Operation op = ops.record(c, code, number, price, fee, serviceName(code) + ": " + details);
        op.status = status;
        ops.store.pictures.put(op.id, pictures);
        if (sim != null) {
            sim.order = op.id;
        }
        if (code.equals("48") || code.equals("49")) {
            ops.store.subscribers.get(number).type = code.equals("48") ? "2" : "1";
        }
        return "OK#" + op.id + "#" + Ops.money(c.agent.balance);
    }

    /** The caller's SIM of that serial and operator still in stock, or null. */
    Store.Sim inStock(Ops.Call c, String serial, String company) {
        Store.Sim s = ops.store.sims.get(serial);
        return s != null && s.owner.equals(c.agent.oid) && s.order == null && s.company.equals(company) ? s : null;
    }

    /** The buyer's ID: type 1 (national card, 11 digits), 2 (passport) or 3 (family card). */
    static String person(String number, String type) {
        if (!type.matches("[123]")) {
            return "ERROR#62#نوع الهوية غير صحيح";
        }
        if (number.trim().isEmpty() || (type.equals("1") && !number.trim().matches("\\d{11}"))) {
            return "ERROR#62#رقم الهوية غير صحيح";
        }
        return null;
    }

}
