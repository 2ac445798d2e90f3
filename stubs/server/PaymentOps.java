// Stand-in for the maker's server (not part of the app): subscriber enquiries, payment pricing, top-ups and bill
// payments, and their receipts. Subscribers are in Store.subscribers, price plans in the PRICINGPLAN table.
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

final class PaymentOps {
    private final Ops ops;

    PaymentOps(Ops ops) {
        this.ops = ops;
    }

    static void register(Ops ops) {
        PaymentOps p = new PaymentOps(ops);
        ops.methods.put("QueryBalance", p::queryBalance);
        ops.subOps.put("CheckPaymentPrice", p::checkPaymentPrice);
        ops.subOps.put("DoAnyPayment", c -> p.pay(c, false));
        ops.subOps.put("DoAnyPaymentDefault", c -> p.pay(c, true));
        ops.methods.put("DoPaymentYTC", p::doPaymentYtc);
        // bundles
        ops.methods.put("QueryOffer1", p::queryOffer);
        ops.methods.put("RemoveOffer", p::removeOffer);
        for (String name : new String[] {"AddYMOffer", "RenewYMOffer", "AddMTNOffer", "AddSFOffer", "AddSFADOffer"}) {
            ops.subOps.put(name, p::bundle);
            ops.subOps.put(name + "Default", p::bundle);
        }
    }

    /** The QueryBalance service code of the subscribers a transaction pays. */
    static String serviceOf(String trans) {
        switch (trans) {
            case "5": return "005";
            case "8": case "81": return "006";
            case "9": case "36": case "72": case "70": return "027";
            case "10": return "00";
            case "11": return "001";
            case "12": return "025";
            case "13": return "003";
            case "14": return "004";
            case "73": return "79";
            case "98": case "109": return "98";
            case "7": return "005";
            case "16": return "006";
            case "23": case "71": return "027";
            default: return null;
        }
    }

    /** A row of a Synch3 table whose first column is `id`, as its columns; null if none. */
    String[] row(String table, String id) {
        Store.Table t = ops.store.tables.get(table);
        if (t != null) {
            for (String r : t.rows) {
                String[] f = r.split("!!", -1);
                if (f[0].equals(id)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** What the agent pays for `amount` of transaction `trans` under its price plan (PricingType 1 factor, 3 fixed fee). */
    double price(String trans, double amount) {
        String[] plan = row("PRICINGPLAN", trans);
        if (plan == null) {
            return amount;
        }
        double factor = Double.parseDouble(plan[3]);
        switch (plan[2]) {
            case "1": return Math.ceil(amount * factor);
            case "2": return Math.ceil(factor);
            case "3": return Math.ceil(amount + factor);
            default: return amount;
        }
    }

    String serviceName(String trans) {
        String[] t = row("TRANSACTIONS", trans);
        return t == null ? trans : t[1];
    }

    /** The subscriber a transaction is paid to, or null when the operator does not know the number. */
    Store.Subscriber subscriber(String trans, String number) {
        Store.Subscriber s = ops.store.subscribers.get(number.trim());
        return s != null && s.service.equals(serviceOf(trans)) ? s : null;
    }

    /** The calling agent of a SOAP method that carries only a UserToken (password # stamp # ...), with its fields. */
    Ops.Call soapCall(Map<String, Object> p, String name) {
        Agent a = ops.store.byOid(Ops.str(p, "UserID"));
        String token = Ops.str(p, "UserToken");
        byte[] key = a == null ? null : ops.keyOf(token, f -> f.length >= 4 && Ops.digits(f[1]), ops.keysFor(a));
        String[] t = key == null ? new String[0] : ops.open(token, key);
        if (a == null || t.length == 0 || !t[0].equals(a.password)) {
            return null;
        }
        String[] u = {t[0], t[1], name};
        return new Ops.Call(a, u, t, p);
    }

    // ---- SOAP DoPaymentYTC: T = password # stamp # number # amount # JD|RMBT # deviceInfo # clientCost ----

    /**
     * JD is a wholesale dealer charge (32 Yemen Mobile, 33 YOU in rial, 34 SabaFon north and 79 south in units at the
     * dealer price), RMBT a Rial Mobile balance transfer (38). Reply OK#balance#operationNumber.
     */
    String doPaymentYtc(Map<String, Object> p) {
        Ops.Call c = soapCall(p, "DoPaymentYTC");
        if (c == null) {
            return "ERROR#2#تعذر التحقق من هوية المستخدم";
        }
        String number = c.o(2).trim();
        Store.Subscriber s = ops.store.subscribers.get(number);
        double amount;
        try {
            amount = Double.parseDouble(c.o(3).replace(",", ""));
        } catch (NumberFormatException e) {
            return "ERROR#24#المبلغ غير صحيح";
        }
        String trans, rate, minimum;
        if (c.o(4).equals("RMBT")) {
            trans = "38";
            rate = null;
            minimum = "MinmumRialMobBalTranAmount";
        } else if (number.startsWith("77") || number.startsWith("78") || number.startsWith("97")) {
            trans = "32";
            rate = "YMSellPriceJomlaDealer";
            minimum = "MinmumYMJomlaDealerAmount";
        } else if (number.startsWith("73") || number.startsWith("26")) {
            trans = "33";
            rate = "MTNSellPriceJomlaDealer";
            minimum = "MinmumMTNJomlaDealerAmount";
        } else if (number.startsWith("71") && s != null && "south".equals(s.plan)) {
            trans = "79";
            rate = "SabaFone2SellPriceJomlaDealer";
            minimum = "MinmumSF2JomlaDealerAmount";
        } else {
            trans = "34";
            rate = "SabaFoneSellPriceJomlaDealer";
            minimum = "MinmumSFJomlaDealerAmount";
        }
        if (s == null || (trans.equals("38") && !s.service.equals("005"))) {
            return "ERROR#21#الرقم " + number + " غير مسجل لدى المشغل";
        }
        double least = Double.parseDouble(row("SYSTEMPARAMETERS", minimum)[1]);
        if (amount < least) {
            return "ERROR#26#المبلغ أقل من الحد الأدنى (" + Ops.money(least) + ")";
        }
        double price = rate == null ? amount : Math.ceil(amount * Double.parseDouble(row("SYSTEMPARAMETERS", rate)[1]));
        if (!Ops.debit(c.agent, price)) {
            return "ERROR#12#رصيدك لا يكفي لإتمام العملية";
        }
        s.balance += amount;
        String what = trans.equals("38") ? "تحويل رصيد ريال موبايل" : "شحن جملة " + Ops.money(amount) + (trans.equals("34") || trans.equals("79") ? " وحدة" : " ريال");
        Store.Operation op = ops.record(c, trans, number, price, 0, what + " - " + s.name);
        return "OK#" + Ops.money(c.agent.balance) + "#" + op.id;
    }

    // ---- SOAP QueryBalance: T = password # stamp # number # serviceCode # region # deviceInfo [# type # 0] ----

    String queryBalance(Map<String, Object> p) {
        Agent a = ops.store.byOid(Ops.str(p, "UserID"));
        if (a == null) {
            return "ERROR#2#الحساب غير معروف، يرجى تسجيل الدخول";
        }
        String token = Ops.str(p, "UserToken");
        byte[] key = ops.keyOf(token, f -> f.length >= 4 && Ops.digits(f[1]), ops.keysFor(a));
        if (key == null) {
            return "ERROR#2#تعذر التحقق من هوية المستخدم";
        }
        String[] t = ops.open(token, key);
        if (!t[0].equals(a.password)) {
            return "ERROR#2#كلمة المرور غير صحيحة";
        }
        // the subscriber is found by number (the app re-queries every mobile number with code 005 after a payment)
        Store.Subscriber s = ops.store.subscribers.get(t[2].trim());
        if (s == null) {
            return "ERROR#21#الرقم " + t[2] + " غير مسجل لدى المشغل";
        }
        String agent = Ops.money(a.balance);
        String credit = Ops.money(s.balance), due = Ops.money(s.due);
        switch (s.service) {
            case "001": // landline: f1 amount due, f2 subscriber name
                return String.join("#", "OK", due, s.name, credit, s.expiry, "1", "", "", s.type, agent, "", "");
            case "025": // ADSL: f1 package cost, f3 amount due, f4 expiry
                return String.join("#", "OK", s.plan, s.type, due, s.expiry, "1", "", "", s.type, agent, "", "");
            case "003": case "004": // electricity / water: the account is kept in its region (plan); f1 amount due, f5 name
                if (!s.plan.equals(t[4].trim())) {
                    return "ERROR#21#الحساب " + t[2] + " غير مسجل في هذه المنطقة";
                }
                return String.join("#", "OK", due, s.type, credit, "", s.name, "", "", s.type, agent, "", "");
            case "98": // 4G: f1 bundle price, f3 data balance, f4 expiry, f6 amount due, f10 call balance, f11 bundle
                return String.join("#", "OK", offerPrice("98", s.plan), s.type, credit, s.expiry, "1", due, "", s.type, agent,
                        "0", offerName("98", s.plan));
            default: // mobile: f1 credit, f2 line type, f3 bill due, f4 status, f7 and f9 the agent's balance
                return String.join("#", "OK", credit, s.type, due, "0", s.name, "", agent, s.type, agent, "", "");
        }
    }

    /** The catalogue row (TRANSACTIONCATEGORIES) of a category or bundle, or null. */
    String[] category(String trans, String category) {
        return ops.store.tables.values().stream().filter(t -> t.type.equals("TRANSACTIONCATEGORIES"))
                .flatMap(t -> t.rows.stream()).map(r -> r.split("!!", -1))
                .filter(f -> f[0].equals(trans) && f[1].equalsIgnoreCase(category)).findFirst().orElse(null);
    }

    String offerPrice(String trans, String category) {
        String[] c = ops.store.tables.values().stream().filter(t -> t.type.equals("TRANSACTIONCATEGORIES"))
                .flatMap(t -> t.rows.stream()).map(r -> r.split("!!", -1))
                .filter(f -> f[0].equals(trans) && f[1].equals(category)).findFirst().orElse(null);
        return c == null ? "0" : c[2];
    }

    String offerName(String trans, String category) {
        String[] c = ops.store.tables.values().stream().filter(t -> t.type.equals("TRANSACTIONCATEGORIES"))
                .flatMap(t -> t.rows.stream()).map(r -> r.split("!!", -1))
                .filter(f -> f[0].equals(trans) && f[1].equals(category)).findFirst().orElse(null);
        return c == null ? "" : c[3];
    }

    // ---- DoOperation sub-operations ----

    /** O = trans # number # amount # isDefault # category [# type]. Reply OK#amount#price#fee#trans#label. */
    String checkPaymentPrice(Ops.Call c) {
        String trans = c.o(0);
        if (serviceOf(trans) == null) {
            return "ERROR#22#الخدمة غير متاحة";
        }
        double amount;
        String label = c.o(2);
        String category = c.o(4).trim();
        if (!category.isEmpty() && !category.equals("0")) {
            String price = offerPrice(trans, category);
            if (price.equals("0")) {
                return "ERROR#23#الفئة غير موجودة";
            }
            amount = Double.parseDouble(price);
            label = offerName(trans, category);
        } else {
            try {
                amount = Double.parseDouble(c.o(2).replace(",", ""));
            } catch (NumberFormatException e) {
                return "ERROR#24#المبلغ غير صحيح";
            }
        }
        double price = price(trans, amount);
        return String.join("#", "OK", Ops.money(amount), Ops.money(price), Ops.money(price - amount), trans, label);
    }

    /**
     * O = trans # number # amount # ... # clientCost. Checks the number and the balance, takes amount and fee from the
     * agent (from the deferred balance for DoAnyPaymentDefault), credits the subscriber and records the operation.
     * Reply OK#balance#operationNumber.
     */
    String pay(Ops.Call c, boolean fromDefault) {
        String trans = c.o(0);
        if (serviceOf(trans) == null) {
            return "ERROR#22#الخدمة غير متاحة";
        }
        Store.Subscriber s = subscriber(trans, c.o(1));
        if (s == null) {
            return "ERROR#21#الرقم " + c.o(1) + " غير مسجل لدى المشغل";
        }
        double amount;
        try {
            amount = Double.parseDouble(c.o(2).replace(",", ""));
        } catch (NumberFormatException e) {
            return "ERROR#24#المبلغ غير صحيح";
        }
        if (amount <= 0) {
            return "ERROR#24#المبلغ غير صحيح";
        }
        if (trans.equals("81") || trans.equals("72")) { // open units: the amount is a count of units
            String[] rate = row("SYSTEMPARAMETERS", trans.equals("81") ? "MTNSellPriceOpenUnits" : "SabaFoneSellPrice");
            amount = Math.ceil(amount * Double.parseDouble(rate[1]));
        }
        double price = price(trans, amount);
        Agent a = c.agent;
        String refused = PaymentOps.charge(a, price, fromDefault);
        if (refused != null) {
            return refused;
        }
        if (trans.equals("98")) { // a 4G bundle: the category is in the 5th field
            s.plan = c.o(4);
        } else if (s.type.equals("1") || trans.equals("11") || trans.equals("12")) {
            s.due = Math.max(0, s.due - amount);
        } else {
            s.balance += amount;
        }
        Store.Operation op = ops.record(c, trans, s.number, amount, price - amount, serviceName(trans) + " - " + s.name);
        return "OK#" + Ops.money(a.balance) + "#" + op.id;
    }

    // ---- bundles ----

    static String day(long millis) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
    }

    /**
     * AddYMOffer / RenewYMOffer: O = number # offerId # type # ...; AddMTNOffer, AddSFOffer, AddSFADOffer:
     * O = number # type # offerId # price # clientCost. Takes the catalogue price (plus the open loan when the
     * Yemen Mobile payment includes it), adds or renews the bundle for 30 days and records the operation.
     */
    String bundle(Ops.Call c) {
        String name = c.u(2).replace("Default", "");
        boolean ym = name.endsWith("YMOffer");
        String trans = ym ? "7" : name.equals("AddMTNOffer") ? "16" : name.equals("AddSFOffer") ? "23" : "71";
        String offerId = ym ? c.o(1) : c.o(2);
        Store.Subscriber s = subscriber(trans, c.o(0));
        if (s == null) {
            return "ERROR#21#الرقم " + c.o(0) + " غير مسجل لدى المشغل";
        }
        String[] offer = category(trans, offerId);
        if (offer == null) {
            return "ERROR#23#الباقة غير موجودة";
        }
        String active = s.bundles.stream().filter(b -> b.split("!")[0].equalsIgnoreCase(offerId)).findFirst().orElse(null);
        if (name.equals("RenewYMOffer") && active == null) {
            return "ERROR#27#الباقة غير مفعلة لدى المشترك، لا يمكن تجديدها";
        }
        double amount = Double.parseDouble(offer[2]);
        double loan = ym && s.loan > 0 && c.o(5).trim().length() > 0 && Double.parseDouble(c.o(5).replace(",", "")) > amount ? s.loan : 0;
        double price = price(trans, amount) + loan;
        if (c.u(2).endsWith("Default")) {
            if (price > c.agent.deferred) {
                return "ERROR#12#الرصيد الآجل لا يكفي لإتمام العملية";
            }
            c.agent.deferred -= price;
        } else if (!Ops.debit(c.agent, price)) {
            return "ERROR#12#رصيدك لا يكفي لإتمام العملية";
        }
        s.loan -= loan;
        long now = System.currentTimeMillis();
        if (active != null) {
            s.bundles.remove(active);
        }
        s.bundles.add(offerId + "!" + day(now) + "!" + day(now + 30L * 24 * 3600 * 1000));
        Store.Operation op = ops.record(c, trans, s.number, amount + loan, price - amount - loan,
                (name.startsWith("Renew") ? "تجديد " : "اشتراك ") + offer[3] + " - " + s.name);
        return "OK#" + Ops.money(c.agent.balance) + "#" + op.id;
    }

    /** SOAP QueryOffer1: T = password # stamp # number # deviceInfo. The Yemen Mobile line and its active bundles. */
    String queryOffer(Map<String, Object> p) {
        Ops.Call c = soapCall(p, "QueryOffer1");
        if (c == null) {
            return "ERROR#2#تعذر التحقق من هوية المستخدم";
        }
        Store.Subscriber s = subscriber("7", c.o(2));
        if (s == null) {
            return "ERROR#21#الرقم " + c.o(2) + " غير مسجل لدى المشغل";
        }
        return String.join("#", "OK", Ops.money(s.balance), s.type, String.join(",", s.bundles), "", Ops.money(s.due), "0", "0",
                s.loan > 0 ? "1" : "2", Ops.money(c.agent.balance));
    }

    /** SOAP RemoveOffer: T = password # stamp # number # offerId # deviceInfo. */
    String removeOffer(Map<String, Object> p) {
        Ops.Call c = soapCall(p, "RemoveOffer");
        if (c == null) {
            return "ERROR#2#تعذر التحقق من هوية المستخدم";
        }
        Store.Subscriber s = subscriber("7", c.o(2));
        if (s == null) {
            return "ERROR#21#الرقم " + c.o(2) + " غير مسجل لدى المشغل";
        }
        if (!s.bundles.removeIf(b -> b.split("!")[0].equalsIgnoreCase(c.o(3).trim()))) {
            return "ERROR#28#الباقة غير مفعلة لدى المشترك";
        }
        return "OK#RemoveOffer#تم إلغاء الباقة";
    }

    /** Takes the price from the agent's deferred balance (a "Default" payment) or cash balance; the error when too small. */
    static String charge(Agent a, double price, boolean fromDefault) {
        if (fromDefault) {
            if (price > a.deferred) {
                return "ERROR#12#الرصيد الآجل لا يكفي لإتمام العملية";
            }
            a.deferred -= price;
        } else if (!Ops.debit(a, price)) {
            return "ERROR#12#رصيدك لا يكفي لإتمام العملية";
        }
        return null;
    }
}
