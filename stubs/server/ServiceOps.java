// Stand-in for the maker's server (not part of the app): water and electricity bills (DoPaymentEW) and game/app
// purchases. Utility accounts are Store.subscribers of service 003/004 whose plan is their region; the games
// are the TRANSACTIONS rows of operators 10-99 with their TRANSACTIONCATEGORIES.
package server;

import java.util.Map;

/** Water/electricity bill payment and the games' DoAnyPayment / CheckPaymentPrice branches. */
final class ServiceOps {
    private final Ops ops;
    private final PaymentOps p;

    private ServiceOps(Ops ops) {
        this.ops = ops;
        this.p = new PaymentOps(ops);
    }

    static void register(Ops ops) {
        ServiceOps s = new ServiceOps(ops);
        ops.methods.put("DoPaymentEW", s::doPaymentEw);
        Ops.SubOp check = ops.subOps.get("CheckPaymentPrice");
        Ops.SubOp pay = ops.subOps.get("DoAnyPayment");
        Ops.SubOp payDefault = ops.subOps.get("DoAnyPaymentDefault");
        ops.subOps.put("CheckPaymentPrice", c -> s.game(c.o(0)) == null ? check.run(c) : s.gamePrice(c));
        ops.subOps.put("DoAnyPayment", c -> s.game(c.o(0)) == null ? pay.run(c) : s.gamePay(c, false));
        ops.subOps.put("DoAnyPaymentDefault", c -> s.game(c.o(0)) == null ? payDefault.run(c) : s.gamePay(c, true));
    }

    // ---- SOAP DoPaymentEW: T = password # stamp # account # amount # region # serviceCode(003|004) # deviceInfo ----

    /** Pays the bill of a water (004, trans 14) or electricity (003, trans 13) account. Reply OK#balance#operationNumber. */
    String doPaymentEw(Map<String, Object> params) {
        Ops.Call c = p.soapCall(params, "DoPaymentEW");
        if (c == null) {
            return "ERROR#2#تعذر التحقق من هوية المستخدم";
        }
        String code = c.o(5).trim();
        String trans = code.equals("003") ? "13" : code.equals("004") ? "14" : null;
        Store.Subscriber s = ops.store.subscribers.get(c.o(2).trim());
        if (trans == null) {
            return "ERROR#22#الخدمة غير متاحة";
        }
        if (s == null || !s.service.equals(code) || !s.plan.equals(c.o(4).trim())) {
            return "ERROR#21#الحساب " + c.o(2) + " غير مسجل في هذه المنطقة";
        }
        double amount;
        try {
            amount = Double.parseDouble(c.o(3).replace(",", ""));
        } catch (NumberFormatException e) {
            return "ERROR#24#المبلغ غير صحيح";
        }
        String[] least = p.row("SYSTEMPARAMETERS", code.equals("003") ? "MinmumElectricCollectAmount" : "MinmumWaterCollectAmount");
        if (amount < (least == null ? 10 : Double.parseDouble(least[1]))) {
            return "ERROR#26#المبلغ أقل من الحد الأدنى";
        }
        double price = p.price(trans, amount);
        if (!Ops.debit(c.agent, price)) {
            return "ERROR#12#رصيدك لا يكفي لإتمام العملية";
        }
        s.due = Math.max(0, s.due - amount);
        Store.Operation op = ops.record(c, trans, s.number, amount, price - amount, p.serviceName(trans) + " - " + s.name);
        return "OK#" + Ops.money(c.agent.balance) + "#" + op.id;
    }

    // ---- games and apps (TRANSACTIONS rows of operators 10-99) ----

    /** The TRANSACTIONS row of a game (its operator is a games-list group, oid 10-99), or null when `trans` is not one. */
    String[] game(String trans) {
        String[] t = p.row("TRANSACTIONS", trans);
        if (t == null || !t[2].matches("\\d+")) {
            return null;
        }
        int operator = Integer.parseInt(t[2]);
        return operator > 9 && operator < 100 && p.row("OPERATORS", t[2]) != null ? t : null; // a group of the games list
    }

    /** O = trans # "0" # amount # isDefault # category. Reply OK#amount#price#fee#trans#label. */
    String gamePrice(Ops.Call c) {
        String trans = c.o(0);
        String[] cat = c.o(4).trim().isEmpty() ? null : p.category(trans, c.o(4).trim());
        double amount;
        String label;
        if (cat != null) {
            amount = Double.parseDouble(cat[2]);
            label = cat[3];
        } else if (!c.o(4).trim().isEmpty() && !c.o(4).trim().equals("0")) {
            return "ERROR#23#الفئة غير موجودة";
        } else {
            try {
                amount = Double.parseDouble(c.o(2).replace(",", ""));
            } catch (NumberFormatException e) {
                return "ERROR#24#المبلغ غير صحيح";
            }
            label = c.o(2);
        }
        double price = p.price(trans, amount);
        return String.join("#", "OK", Ops.money(amount), Ops.money(price), Ops.money(price - amount), trans, label);
    }

    /**
     * O = trans # phone # amount # phoneType # zone # category # email # playerId # playerName # clientCost. The fields
     * the game marks required ("2") must be filled; charges the category price (or the amount) and records the purchase.
     */
    String gamePay(Ops.Call c, boolean fromDefault) {
        String trans = c.o(0);
        String[] g = game(trans);
        String[][] required = {{g[10], c.o(1), "رقم الهاتف"}, {g[11], c.o(3), "نوع الهاتف"}, {g[12], c.o(6), "البريد الإلكتروني"},
                {g[13], c.o(7), "رقم اللاعب"}, {g[14], c.o(8), "اسم اللاعب"}, {g[15], c.o(4), "المنطقة"}};
        for (String[] r : required) {
            if (r[0].equals("2") && r[1].trim().isEmpty()) {
                return "ERROR#25#" + r[2] + " مطلوب";
            }
        }
        String category = c.o(5).trim();
        String[] cat = category.isEmpty() ? null : p.category(trans, category);
        double amount;
        String label;
        if (cat != null) {
            amount = Double.parseDouble(cat[2]);
            label = cat[3];
        } else if (!category.isEmpty() && !category.equals("0")) {
            return "ERROR#23#الفئة غير موجودة";
        } else {
            try {
                amount = Double.parseDouble(c.o(2).replace(",", ""));
            } catch (NumberFormatException e) {
                return "ERROR#24#المبلغ غير صحيح";
            }
            label = Ops.money(amount);
        }
        if (amount <= 0) {
            return "ERROR#24#المبلغ غير صحيح";
        }
        double price = p.price(trans, amount);
        Agent a = c.agent;
        String refused = PaymentOps.charge(a, price, fromDefault);
        if (refused != null) {
            return refused;
        }
        String player = c.o(7).trim().isEmpty() ? c.o(1).trim() : c.o(7).trim();
        Store.Operation op = ops.record(c, trans, player, amount, price - amount, g[1] + " - " + label
                + (c.o(8).trim().isEmpty() ? "" : " - " + c.o(8).trim()));
        return "OK#" + Ops.money(a.balance) + "#" + op.id;
    }
}
