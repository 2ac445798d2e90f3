// Stand-in for the maker's server (not part of the app): the operation log, receipts, reports and the
// management of sub-users. Everything is computed from store.operations.
// A balance transfer is recorded twice: "TransBal"/"AddUser" for the sender (a deduction) and
// "TransBalIn"/"AddUserIn" for the receiver (a deposit); a remittance pay-out (RemittanceOps.PAY_OUT) is a deposit
// too; every other operation is a deduction.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

final class ReportsOps {
    static final int PAGE = 10;
    static final String TRANSFER = "3"; // transaction code of a balance transfer (also the SMS transfer's type)

    private final Ops ops;

    private ReportsOps(Ops ops) {
        this.ops = ops;
    }

    static void register(Ops ops) {
        ReportsOps r = new ReportsOps(ops);
        ops.subOps.put("TRQuery", r::trQuery);
        ops.subOps.put("GetReciet", r::getReciet);
        ops.subOps.put("TRSearch", r::trSearch);
        ops.subOps.put("TRTotals", r::trTotals);
        ops.subOps.put("CommissionTotals", r::commissionTotals);
        ops.subOps.put("RecivedDiffTotals", r::receivedDiffTotals);
        ops.subOps.put("CollectTotals", r::collectTotals);
        ops.subOps.put("FeedTotals", r::feedTotals);
        ops.subOps.put("AccStat2", r::accStat2);
        ops.subOps.put("QueryUser", r::queryUser);
        ops.subOps.put("TransBal", r::transBal);
        ops.subOps.put("Search", r::search);
        ops.subOps.put("AddUser", r::addUser);
        ops.subOps.put("ChgClientStatus", r::chgClientStatus);
        ops.subOps.put("ChgClienPass", r::chgClienPass);
        ops.subOps.put("RstClientDev", r::rstClientDev);
        Ops.SubOp logIn = ops.subOps.get("LogIn2");
        ops.subOps.put("LogIn2", c -> "2".equals(c.agent.status) ? "ERROR#8#تم إيقاف حسابك، راجع الوكيل" : logIn.run(c));
    }

    // ---- helpers ----

    static boolean deposit(Store.Operation op) {
        return op.name.endsWith("In") || op.trans.equals(RemittanceOps.PAY_OUT);
    }

    /** The account a report asks for: the caller, or one of its sub-users (by login or OID); null for a stranger. */
    Agent subject(Ops.Call c, String id) {
        Agent a = ops.account(id);
        if (a == null || a == c.agent) {
            return c.agent;
        }
        return c.agent.oid.equals(a.parent) ? a : null;
    }

    Agent subUser(Ops.Call c, String id) {
        Agent a = ops.store.byLogin(id.trim());
        a = a != null ? a : ops.store.byOid(id.trim());
        return a != null && c.agent.oid.equals(a.parent) ? a : null;
    }

    /** Start of the day of a yyyy-MM-dd date (any digits the pickers write); -1 when it does not parse. */
    static long day(String text) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            return f.parse(text.trim().replace('/', '-')).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    static String statusText(Store.Operation op) {
        return op.status.equals("1") ? "تمت بنجاح" : op.status.equals("2") ? "فشل تنفيذ العملية" : "قيد التنفيذ";
    }

    /** TRANSACTIONSTATUS code (1 succeeded, 2 failed, 3 pending, 4 cancelled) as a recorded status. */
    static String statusOf(String code) {
        switch (code) {
            case "1": return "1";
            case "2": case "4": return "2";
            case "3": return "0";
            default: return null;
        }
    }

    String typeName(Store.Operation op) {
        if (op.trans.equals(TRANSFER)) {
            return deposit(op) ? "استلام رصيد" : op.name.startsWith("AddUser") ? "رصيد افتتاحي لمستخدم جديد" : "تحويل رصيد";
        }
        Store.Table t = ops.store.tables.get("TRANSACTIONS");
        if (t != null) {
            for (String row : t.rows) {
                String[] f = row.split("!!");
                if (f[0].equals(op.trans)) {
                    return f[1];
                }
            }
        }
        return op.name;
    }

    /** The operations of an account in a date range (dates inclusive) that pass the filter, oldest first. */
    List<Store.Operation> ops(Agent a, long from, long to, Predicate<Store.Operation> filter) {
        List<Store.Operation> list = new ArrayList<>();
        for (Store.Operation op : ops.store.operations) {
            if (op.agent.equals(a.oid) && op.date >= from && op.date < to + 86400000L && filter.test(op)) {
                list.add(op);
            }
        }
        return list;
    }

    /** O fields 0..2 = account # from # to; the checks every report makes. Null with the error in err[0]. */
    Object[] period(Ops.Call c, String[] err) {
        Agent a = subject(c, c.o(0));
        long from = day(c.o(1)), to = day(c.o(2));
        if (a == null) {
            err[0] = "ERROR#5#المستخدم المطلوب ليس من المستخدمين التابعين لك";
        } else if (from < 0 || to < 0) {
            err[0] = "ERROR#6#صيغة التاريخ غير صحيحة";
        } else if (from > to) {
            err[0] = "ERROR#6#تاريخ البداية بعد تاريخ النهاية";
        } else {
            return new Object[] {a, from, to};
        }
        return null;
    }

    static Predicate<Store.Operation> filter(String status, String kind, String number, String trans) {
        String st = statusOf(status);
        return op -> (st == null || op.status.equals(st))
                && (!kind.equals("1") || deposit(op)) && (!kind.equals("2") || !deposit(op))
                && (number.isEmpty() || op.number.contains(number))
                && (trans.isEmpty() || op.trans.equals(trans));
    }

    static String html(String title, Agent a, long from, long to, String[] head, List<String[]> rows, String[] total) {
        StringBuilder b = new StringBuilder("<html dir=\"rtl\"><head><meta charset=\"utf-8\"><style>table{border-collapse:collapse;width:100%}"
                + "td,th{border:1px solid #999;padding:4px}</style></head><body><h3>" + title + "</h3><p>" + a.name + " (" + a.login + ")");
        if (from > 0) {
            b.append("<br>من ").append(date(from).substring(0, 10)).append(" إلى ").append(date(to).substring(0, 10));
        }
        b.append("</p><table><tr>");
        for (String h : head) {
            b.append("<th>").append(h).append("</th>");
        }
        b.append("</tr>");
        for (String[] r : rows) {
            b.append("<tr>");
            for (String cell : r) {
                b.append("<td>").append(cell).append("</td>");
            }
            b.append("</tr>");
        }
        if (rows.isEmpty()) {
            b.append("<tr><td colspan=\"").append(head.length).append("\">").append(Ops.NO_DATA).append("</td></tr>");
        }
        if (total != null) {
            b.append("<tr class=\"total\">");
            for (String cell : total) {
                b.append("<th>").append(cell).append("</th>");
            }
            b.append("</tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    // ---- operation log and receipts ----

    /** O = user # lastOpNo # status # kind(1 deposit, 2 deduction) # serviceNo # transaction [# "1" payments only]. */
    String trQuery(Ops.Call c) {
        Agent a = subject(c, c.o(0));
        if (a == null) {
            return "ERROR#5#المستخدم المطلوب ليس من المستخدمين التابعين لك";
        }
        Predicate<Store.Operation> f = filter(c.o(2), c.o(3), c.o(4), c.o(5));
        boolean payments = c.o(6).equals("1");
        List<String> rows = new ArrayList<>();
        for (int i = ops.store.operations.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
            Store.Operation op = ops.store.operations.get(i);
            if (!op.agent.equals(a.oid) || !f.test(op) || (payments && op.trans.equals(TRANSFER))
                    || (!c.o(1).isEmpty() && Long.parseLong(op.id) >= Long.parseLong(c.o(1)))) {
                continue;
            }
            rows.add(String.join("!!", op.id, typeName(op), deposit(op) ? "إيداع" : "خصم", op.number, statusText(op),
                    Ops.money(op.amount), date(op.date), date(op.date), Ops.money(op.balanceAfter), a.login, "",
                    op.status.equals("2") ? "رفض مزود الخدمة تنفيذ العملية" : "", "", "", op.details == null ? "" : op.details, "0"));
        }
        return rows.isEmpty() ? "ERROR#4#" + Ops.NO_DATA : "OK#" + c.u(2) + "#" + String.join("::", rows);
    }

    /** O = operation number (of the caller or of one of its sub-users). */
    String getReciet(Ops.Call c) {
        for (Store.Operation op : ops.store.operations) {
            Agent owner = ops.store.byOid(op.agent);
            if (op.id.equals(c.o(0).trim()) && owner != null && (owner == c.agent || c.agent.oid.equals(owner.parent))) {
                List<String[]> rows = new ArrayList<>();
                rows.add(new String[] {"رقم العملية", op.id});
                rows.add(new String[] {"نوع العملية", typeName(op)});
                rows.add(new String[] {"الرقم", op.number});
                rows.add(new String[] {"المبلغ", Ops.money(op.amount) + " ريال"});
                rows.add(new String[] {"الرسوم", Ops.money(op.fee) + " ريال"});
                rows.add(new String[] {"الحالة", statusText(op)});
                rows.add(new String[] {"التاريخ", date(op.date)});
                rows.add(new String[] {"الرصيد بعد العملية", Ops.money(op.balanceAfter) + " ريال"});
                if (op.details != null && !op.details.isEmpty()) {
                    rows.add(new String[] {"التفاصيل", op.details});
                }
                return "OK#" + html("إشعار عملية", owner, 0, 0, new String[] {"البيان", "القيمة"}, rows, null)
                        .replace("</body>", "<script>Android.showToast('إشعار العملية رقم " + op.id + "');</script></body>");
            }
        }
        return "ERROR#4#العملية غير موجودة";
    }

    // ---- reports ----

    /** O = account # from # to # status # kind # serviceNo # transaction [# "1"]; every operation listed. */
    String trSearch(Ops.Call c) {
        String[] err = new String[1];
        Object[] p = period(c, err);
        if (p == null) {
            return err[0];
        }
        Agent a = (Agent) p[0];
        List<String[]> rows = new ArrayList<>();
        double sum = 0, fees = 0;
        for (Store.Operation op : ops(a, (long) p[1], (long) p[2], filter(c.o(3), c.o(4), c.o(5), c.o(6)))) {
            rows.add(new String[] {op.id, typeName(op), op.number, deposit(op) ? "إيداع" : "خصم", Ops.money(op.amount),
                    Ops.money(op.fee), statusText(op), date(op.date)});
            sum += op.amount;
            fees += op.fee;
        }
        return "OK#" + html("التقرير التفصيلي", a, (long) p[1], (long) p[2],
                new String[] {"رقم العملية", "العملية", "الرقم", "النوع", "المبلغ", "الرسوم", "الحالة", "التاريخ"}, rows,
                new String[] {"الإجمالي", String.valueOf(rows.size()), "", "", Ops.money(sum), Ops.money(fees), "", ""});
    }

    /** Groups the operations by a key: count, amount and fee of each group, and a grand total. */
    String grouped(Ops.Call c, String title, String keyTitle, java.util.function.Function<Store.Operation, String> key,
                   Predicate<Store.Operation> f) {
        String[] err = new String[1];
        Object[] p = period(c, err);
        if (p == null) {
            return err[0];
        }
        Agent a = (Agent) p[0];
        Map<String, double[]> groups = new TreeMap<>();
        for (Store.Operation op : ops(a, (long) p[1], (long) p[2], f)) {
            double[] g = groups.computeIfAbsent(key.apply(op), k -> new double[3]);
            g[0]++;
            g[1] += op.amount;
            g[2] += op.fee;
        }
        List<String[]> rows = new ArrayList<>();
        double[] t = new double[3];
        for (Map.Entry<String, double[]> e : groups.entrySet()) {
            double[] g = e.getValue();
            rows.add(new String[] {e.getKey(), String.valueOf((int) g[0]), Ops.money(g[1]), Ops.money(g[2])});
            for (int i = 0; i < 3; i++) {
                t[i] += g[i];
            }
        }
        return "OK#" + html(title, a, (long) p[1], (long) p[2], new String[] {keyTitle, "العدد", "المبلغ", "العمولة"}, rows,
                new String[] {"الإجمالي", String.valueOf((int) t[0]), Ops.money(t[1]), Ops.money(t[2])});
    }

    /** O = account # from # to # "1" # kind # "" # transaction: totals by service. */
    String trTotals(Ops.Call c) {
        return grouped(c, "تقرير الإجماليات", "الخدمة", this::typeName,
                filter("1", c.o(4), "", c.o(6)));
    }

    /** O = account # from # to # "" # "" # "" # transaction # "0": the commission (fees) earned by service. */
    String commissionTotals(Ops.Call c) {
        return grouped(c, "تقرير العمولة", "الخدمة", this::typeName,
                filter("1", "2", "", c.o(6)).and(op -> !op.trans.equals(TRANSFER)));
    }

    /** Same O: the piggy-bank, the fees received over the service amounts, by day. */
    String receivedDiffTotals(Ops.Call c) {
        return grouped(c, "تقرير الحصالة", "اليوم", op -> date(op.date).substring(0, 10),
                filter("1", "2", "", c.o(6)).and(op -> !op.trans.equals(TRANSFER)));
    }

    /** Same O: the collections (payments, no balance transfers) by service. */
    String collectTotals(Ops.Call c) {
        return grouped(c, "اجمالي التحصيلات", "الخدمة", this::typeName,
                filter("1", "2", "", c.o(6)).and(op -> !op.trans.equals(TRANSFER)));
    }

    /** O = own # from # to # "1" # (1 incoming, 2 outgoing) # "" # "" # "0" # "1" # sub-user: the balance transfers. */
    String feedTotals(Ops.Call c) {
        String[] err = new String[1];
        Object[] p = period(c, err);
        if (p == null) {
            return err[0];
        }
        Agent a = (Agent) p[0];
        boolean in = !c.o(4).equals("2");
        Agent other = c.o(9).isEmpty() ? null : subUser(c, c.o(9));
        List<String[]> rows = new ArrayList<>();
        double sum = 0;
        for (Store.Operation op : ops(a, (long) p[1], (long) p[2], op -> op.trans.equals(TRANSFER) && deposit(op) == in)) {
            if (other != null && !op.number.equals(other.login)) {
                continue;
            }
            Agent o = ops.store.byLogin(op.number);
            rows.add(new String[] {op.id, op.number, o == null ? "" : o.name, Ops.money(op.amount), date(op.date),
                    op.details == null ? "" : op.details});
            sum += op.amount;
        }
        return "OK#" + html(in ? "التحويلات الواردة" : "التحويلات الصادرة", a, (long) p[1], (long) p[2],
                new String[] {"رقم العملية", in ? "من" : "إلى", "الاسم", "المبلغ", "التاريخ", "ملاحظات"}, rows,
                new String[] {"الإجمالي", String.valueOf(rows.size()), "", Ops.money(sum), "", ""});
    }

    /** O = account # from # to # expected(1 with pending) # type(1 by operation, 2 detailed, 3 by day). */
    String accStat2(Ops.Call c) {
        String[] err = new String[1];
        Object[] p = period(c, err);
        if (p == null) {
            return err[0];
        }
        Agent a = (Agent) p[0];
        long from = (long) p[1], to = (long) p[2];
        boolean pending = c.o(3).equals("1");
        Predicate<Store.Operation> counted = op -> op.status.equals("1") || (pending && op.status.equals("0"));
        // the balance before the period: the current balance less every later movement
        double opening = a.balance;
        for (Store.Operation op : ops.store.operations) {
            if (op.agent.equals(a.oid) && op.date >= from && op.status.equals("1")) {
                opening += deposit(op) ? -op.amount : op.amount + op.fee;
            }
        }
        Map<String, double[]> groups = new LinkedHashMap<>();
        List<String[]> rows = new ArrayList<>();
        double in = 0, out = 0, running = opening;
        for (Store.Operation op : ops(a, from, to, counted)) {
            double credit = deposit(op) ? op.amount : 0, debit = deposit(op) ? 0 : op.amount + op.fee;
            in += credit;
            out += debit;
            running += credit - debit;
            String key = c.o(4).equals("3") ? date(op.date).substring(0, 10) : typeName(op);
            if (c.o(4).equals("2")) {
                rows.add(new String[] {date(op.date), op.id + " " + typeName(op) + " " + op.number, Ops.money(credit), Ops.money(debit),
                        Ops.money(running)});
            } else {
                double[] g = groups.computeIfAbsent(key, k -> new double[2]);
                g[0] += credit;
                g[1] += debit;
            }
        }
        for (Map.Entry<String, double[]> e : groups.entrySet()) {
            rows.add(new String[] {e.getKey(), "", Ops.money(e.getValue()[0]), Ops.money(e.getValue()[1]), ""});
        }
        rows.add(0, new String[] {"", "الرصيد الافتتاحي", "", "", Ops.money(opening)});
        return "OK#" + html("كشف الحساب", a, from, to, new String[] {"التاريخ", "البيان", "له", "عليه", "الرصيد"}, rows,
                new String[] {"الإجمالي", "الرصيد الختامي", Ops.money(in), Ops.money(out), Ops.money(opening + in - out)});
    }

    // ---- sub-users ----

    /** O = user id. Reply OK#QueryUser#name#balance#callerBalance#status#commercialName. */
    String queryUser(Ops.Call c) {
        Agent u = subUser(c, c.o(0));
        if (u == null) {
            return "ERROR#5#المستخدم غير موجود أو ليس من المستخدمين التابعين لك";
        }
        return "OK#" + c.u(2) + "#" + u.name + "#" + Ops.money(u.balance) + "#" + Ops.money(c.agent.balance) + "#" + u.status + "#"
                + (u.commName.isEmpty() ? u.name : u.commName);
    }

    double param(String name, double otherwise) {
        Store.Table t = ops.store.tables.get("SYSTEMPARAMETERS");
        for (String row : t == null ? List.<String>of() : t.rows) {
            String[] f = row.split("!!");
            if (f[0].equals(name)) {
                return Double.parseDouble(f[1]);
            }
        }
        return otherwise;
    }

    static double amount(String text) {
        try {
            return Double.parseDouble(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Moves money from the caller to a sub-user; both sides are recorded. */
    void move(Ops.Call c, Agent to, double amt, String name, String note) {
        c.agent.balance -= amt;
        ops.record(c, TRANSFER, to.login, amt, 0, note);
        to.balance += amt;
        Ops.Call in = new Ops.Call(to, new String[] {"", "", name + "In"}, new String[0], c.params);
        ops.record(in, TRANSFER, c.agent.login, amt, 0, note);
    }

    /** O = user id # amount # notes. Reply OK#TransBal#callerBalance. */
    String transBal(Ops.Call c) {
        Agent u = subUser(c, c.o(0));
        double amt = amount(c.o(1)), min = param("MinimumBalanceTransferAmount", 1000);
        if (u == null) {
            return "ERROR#5#المستخدم غير موجود أو ليس من المستخدمين التابعين لك";
        }
        if (amt < min) {
            return "ERROR#6#لا يمكن تحويل مبلغ أقل من " + Ops.money(min) + " ريال";
        }
        if (amt > c.agent.balance) {
            return "ERROR#3#رصيدك لا يكفي لإتمام العملية";
        }
        move(c, u, amt, "TransBal", c.o(2));
        return "OK#" + c.u(2) + "#" + Ops.money(c.agent.balance);
    }

    /** O = own login [# addedSince # balanceUnder # statuses]. Rows login!!name!!mobile!!balance!!status!!commercialName. */
    String search(Ops.Call c) {
        long since = c.o(1).isEmpty() ? 0 : day(c.o(1));
        double under = c.o(2).isEmpty() ? Double.MAX_VALUE : amount(c.o(2));
        List<String> states = c.o(3).isEmpty() ? null : List.of(c.o(3).split(","));
        if (since < 0 || under < 0) {
            return "ERROR#6#قيم التصفية غير صحيحة";
        }
        List<String> rows = new ArrayList<>();
        for (Agent u : ops.store.agents.values()) {
            if (c.agent.oid.equals(u.parent) && u.created >= since && u.balance < under && (states == null || states.contains(u.status))) {
                rows.add(String.join("!!", u.login, u.name, u.phone, Ops.money(u.balance), u.status, u.commName));
            }
        }
        return rows.isEmpty() ? "ERROR#4#" + Ops.NO_DATA : "OK#" + c.u(2) + "#" + String.join("::", rows);
    }

    /** O = login # name # password # mobile # smsFee # smsFee # openingBalance # type # commercialName # address. */
    String addUser(Ops.Call c) {
        double opening = amount(c.o(6)), min = param("MinimumNewUserStartingBalance", 500);
        if (!Ops.digits(c.o(0)) || ops.store.byLogin(c.o(0)) != null) {
            return "ERROR#5#رقم المستخدم غير صالح أو مستخدم من قبل";
        }
        if (Des.key(c.o(2)) == null) {
            return "ERROR#6#كلمة المرور يجب ألا تقل عن 8 خانات";
        }
        if (opening < min) {
            return "ERROR#6#لا يقل الرصيد الافتتاحي عن " + Ops.money(min) + " ريال";
        }
        if (opening > c.agent.balance) {
            return "ERROR#3#رصيدك لا يكفي لإتمام العملية";
        }
        Agent u = new Agent();
        u.login = c.o(0);
        u.name = c.o(1).trim();
        u.password = c.o(2);
        u.phone = c.o(3);
        u.smsFee = Math.max(0, amount(c.o(4)));
        u.type = c.o(7);
        u.commName = c.o(8);
        u.address = c.o(9);
        u.parent = c.agent.oid;
        long oid = 10000;
        for (Agent a : ops.store.agents.values()) {
            oid = Math.max(oid, Long.parseLong(a.oid));
        }
        u.oid = String.valueOf(oid + 1);
        ops.store.agents.put(u.login, u);
        move(c, u, opening, "AddUser", "رصيد افتتاحي");
        return "OK#" + c.u(2) + "#" + Ops.money(c.agent.balance);
    }

    /** O = user id # new status (1 active, 2 stopped). */
    String chgClientStatus(Ops.Call c) {
        Agent u = subUser(c, c.o(0));
        if (u == null || !(c.o(1).equals("1") || c.o(1).equals("2"))) {
            return "ERROR#5#المستخدم غير موجود أو الحالة غير صحيحة";
        }
        u.status = c.o(1);
        return "OK#" + c.u(2) + "#" + u.status;
    }

    /** O = user id # new password. */
    String chgClienPass(Ops.Call c) {
        Agent u = subUser(c, c.o(0));
        if (u == null) {
            return "ERROR#5#المستخدم غير موجود أو ليس من المستخدمين التابعين لك";
        }
        if (Des.key(c.o(1)) == null) {
            return "ERROR#6#كلمة المرور يجب ألا تقل عن 8 خانات";
        }
        u.password = c.o(1);
        u.encKey = null;
        return "OK#" + c.u(2);
    }

    /** O = user id: the sub-user may sign up again from another device. */
    String rstClientDev(Ops.Call c) {
        Agent u = subUser(c, c.o(0));
        if (u == null) {
            return "ERROR#5#المستخدم غير موجود أو ليس من المستخدمين التابعين لك";
        }
        u.device = null;
        u.encKey = null;
        return "OK#" + c.u(2);
    }
}
