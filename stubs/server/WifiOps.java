// Stand-in for the maker's server (not part of the app): WiFi networks, their card categories and card stock.
// An agent manages the networks he owns (Store.WifiNet.owner); a new one waits for approval (status 0) and is not
// sold until then. DoAnyPayment 102 hands out the first unsold card of a category; 100/101 are Yemen WiFi cards and
// subscription payments priced by their TRANSACTIONCATEGORIES rows.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** MANAGEWIFINET, MANAGEWIFICAT, MANAGEWIFICATCARDS, GetWiFiReport/GetWiFiNumReport and the WiFi DoAnyPayment branches. */
final class WifiOps {
    private final Ops ops;
    private final PaymentOps p;

    private WifiOps(Ops ops) {
        this.ops = ops;
        this.p = new PaymentOps(ops);
    }

    static void register(Ops ops) {
        WifiOps w = new WifiOps(ops);
        ops.subOps.put("MANAGEWIFINET", w::manageNet);
        ops.subOps.put("MANAGEWIFICAT", w::manageCat);
        ops.subOps.put("MANAGEWIFICATCARDS", w::storeCards);
        ops.subOps.put("GetWiFiReport", c -> w.report(c, false));
        ops.subOps.put("GetWiFiNumReport", c -> w.report(c, true));
        Ops.SubOp pay = ops.subOps.get("DoAnyPayment");
        Ops.SubOp payDefault = ops.subOps.get("DoAnyPaymentDefault");
        ops.subOps.put("DoAnyPayment", c -> w.wifi(c.o(0)) ? w.pay(c, false) : pay.run(c));
        ops.subOps.put("DoAnyPaymentDefault", c -> w.wifi(c.o(0)) ? w.pay(c, true) : payDefault.run(c));
    }

    boolean wifi(String trans) {
        return trans.equals("100") || trans.equals("101") || trans.equals("102");
    }

    /** The network `id` if the calling agent owns it, else null. */
    Store.WifiNet owned(Ops.Call c, String id) {
        Store.WifiNet n = ops.store.nets.get(id.trim());
        return n != null && c.agent.oid.equals(n.owner) ? n : null;
    }

    static Store.WifiCat cat(Store.WifiNet n, String id) {
        for (Store.WifiCat k : n.cats) {
            if (k.id.equals(id.trim())) {
                return k;
            }
        }
        return null;
    }

    static boolean positive(String s) {
        try {
            return Double.parseDouble(s.replace(",", "")) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** O = 0 (list) | 1 # name # code # address # province # district, with two pictures (add) | 3 # netId (delete). */
    String manageNet(Ops.Call c) {
        switch (c.o(0)) {
            case "0": {
                List<String> rows = new ArrayList<>();
                for (Store.WifiNet n : ops.store.nets.values()) {
                    if (c.agent.oid.equals(n.owner)) {
                        rows.add(String.join("!!", n.id, n.name, n.address, n.province, n.district));
                    }
                }
                return rows.isEmpty() ? "OK#0##لا توجد شبكات" : "OK#" + rows.size() + "#" + String.join("::", rows);
            }
            case "1": {
                if (c.o(1).trim().isEmpty() || !Ops.digits(c.o(2).trim())) {
                    return "ERROR#25#بيانات الشبكة غير مكتملة";
                }
                List<byte[]> pictures = RemittanceOps.pictures(c.params);
                if (pictures.size() < 2) {
                    return "ERROR#25#يجب إرفاق صورتين للشبكة";
                }
                Store.WifiNet n = new Store.WifiNet();
                n.id = String.valueOf(ops.store.nets.keySet().stream().mapToInt(Integer::parseInt).max().orElse(9000) + 1);
                n.name = c.o(1).trim();
                n.code = c.o(2).trim();
                n.address = c.o(3).trim();
                n.province = c.o(4);
                n.district = c.o(5);
                n.owner = c.agent.oid;
                n.status = "0";
                ops.store.nets.put(n.id, n);
                ops.store.pictures.put("net" + n.id, pictures);
                return "OK#" + n.id + "#تم استلام طلب إضافة الشبكة";
            }
            case "3": {
                Store.WifiNet n = owned(c, c.o(1));
                if (n == null) {
                    return "ERROR#27#الشبكة غير موجودة";
                }
                ops.store.nets.remove(n.id);
                return "OK#" + n.id + "#تم حذف الشبكة";
            }
            default:
                return "ERROR#22#العملية غير متاحة";
        }
    }

    /**
     * O = 0 # netId (list) | 1 # netId # name # price # unitCount # addAmount # state # description (add)
     * | 2 # netId # catId # name # price # unitCount # addAmount # state # description (edit) | 3 # netId # catId (delete).
     */
    String manageCat(Ops.Call c) {
        Store.WifiNet n = owned(c, c.o(1));
        if (n == null) {
            return "ERROR#27#الشبكة غير موجودة";
        }
        String op = c.o(0);
        if (op.equals("0")) {
            List<String> rows = new ArrayList<>();
            for (Store.WifiCat k : n.cats) {
                rows.add(String.join("!!", k.id, k.name, k.price, k.unitCount, k.addAmount, k.state, k.description));
            }
            return rows.isEmpty() ? "OK#0##لا توجد فئات" : "OK#" + rows.size() + "#" + String.join("::", rows);
        }
        if (op.equals("3")) {
            Store.WifiCat k = cat(n, c.o(2));
            if (k == null) {
                return "ERROR#23#الفئة غير موجودة";
            }
            n.cats.remove(k);
            return "OK#" + k.id + "#تم حذف الفئة";
        }
        if (!op.equals("1") && !op.equals("2")) {
            return "ERROR#22#العملية غير متاحة";
        }
        int at = op.equals("1") ? 2 : 3;    // the edit carries the category id before the fields
        Store.WifiCat k;
        if (op.equals("1")) {
            k = new Store.WifiCat();
            k.id = n.id + (n.cats.stream().mapToInt(x -> Integer.parseInt(x.id.substring(n.id.length()))).max().orElse(0) + 1);
        } else if ((k = cat(n, c.o(2))) == null) {
            return "ERROR#23#الفئة غير موجودة";
        }
        if (c.o(at).trim().isEmpty() || !positive(c.o(at + 1))) {
            return "ERROR#25#اسم الفئة أو سعرها غير صحيح";
        }
        k.name = c.o(at).trim();
        k.title = k.name;
        k.price = c.o(at + 1).trim();
        k.unitCount = c.o(at + 2).trim();
        k.addAmount = c.o(at + 3).trim();
        k.state = c.o(at + 4).equals("2") ? "2" : "1";
        k.description = c.o(at + 5).trim();
        if (op.equals("1")) {
            n.cats.add(k);
        }
        return "OK#" + k.id + "#1#" + (op.equals("1") ? "تمت إضافة الفئة بنجاح" : "تم تعديل بيانات الفئة بنجاح");
    }

    /** O = 1 # catId [# expiry]; Images = the cards, one a line. New cards join the category's stock. */
    String storeCards(Ops.Call c) {
        Store.WifiCat k = null;
        for (Store.WifiNet n : ops.store.nets.values()) {
            if (c.agent.oid.equals(n.owner) && cat(n, c.o(1)) != null) {
                k = cat(n, c.o(1));
            }
        }
        if (k == null) {
            return "ERROR#23#الفئة غير موجودة";
        }
        int added = 0;
        if (c.params.get("Images") instanceof List) {
            for (Object line : (List<?>) c.params.get("Images")) {
                String card = String.valueOf(line).trim();
                if (!card.isEmpty() && !k.cards.contains(card) && !k.sold.containsKey(card)) {
                    k.cards.add(card);
                    added++;
                }
            }
        }
        if (added == 0) {
            return "ERROR#28#لا توجد كروت جديدة في الملف";
        }
        return "OK#" + added + "#تمت إضافة " + added + " كرت";
    }

    /** O = netId. The sales of each category (report) or every card sold (numbers report), as HTML. */
    String report(Ops.Call c, boolean numbers) {
        Store.WifiNet n = owned(c, c.o(0));
        if (n == null) {
            return "ERROR#27#الشبكة غير موجودة";
        }
        List<String[]> rows = new ArrayList<>();
        double total = 0;
        int count = 0;
        for (Store.WifiCat k : n.cats) {
            if (!numbers) {
                rows.add(new String[] {k.name, k.price, String.valueOf(k.sold.size()), Ops.money(k.sold.size() * Double.parseDouble(k.price)),
                        String.valueOf(k.cards.size())});
                count += k.sold.size();
                total += k.sold.size() * Double.parseDouble(k.price);
                continue;
            }
            for (Map.Entry<String, String> e : k.sold.entrySet()) {
                Store.Operation op = ops.store.operations.stream().filter(o -> o.id.equals(e.getValue())).findFirst().orElse(null);
                rows.add(new String[] {e.getKey(), k.name, op == null ? "" : ReportsOps.date(op.date), e.getValue()});
            }
        }
        if (numbers) {
            return "OK#" + ReportsOps.html("أرقام الكروت المباعة - " + n.name, c.agent, 0, 0,
                    new String[] {"الكرت", "الفئة", "التاريخ", "رقم العملية"}, rows, null);
        }
        return "OK#" + ReportsOps.html("تقرير مبيعات " + n.name, c.agent, 0, 0, new String[] {"الفئة", "السعر", "المباع", "المبلغ", "المتبقي"},
                rows, new String[] {"الإجمالي", "", String.valueOf(count), Ops.money(total), ""});
    }

    /**
     * 102: O = 102 # phone # catId # price # clientCost # code: sells the first unsold card of the category and replies
     * OK#balance#operation#card. 100/101: O = trans # phone-or-subscriber # amount # 0 # itemId # clientCost.
     */
    String pay(Ops.Call c, boolean fromDefault) {
        String trans = c.o(0);
        if (!trans.equals("102")) {
            String[] item = p.category(trans, c.o(4).trim());
            if (item == null) {
                return "ERROR#23#الفئة غير موجودة";
            }
            if (!Ops.digits(c.o(1).trim())) {
                return "ERROR#21#الرقم غير صحيح";
            }
            double amount = Double.parseDouble(item[2]);
            double price = p.price(trans, amount);
            String refused = PaymentOps.charge(c.agent, price, fromDefault);
            if (refused != null) {
                return refused;
            }
            Store.Operation op = ops.record(c, trans, c.o(1).trim(), amount, price - amount, p.serviceName(trans) + " - " + item[3]);
            return "OK#" + Ops.money(c.agent.balance) + "#" + op.id;
        }
        Store.WifiNet net = null;
        Store.WifiCat k = null;
        for (Store.WifiNet n : ops.store.nets.values()) {
            if (n.status.equals("1") && cat(n, c.o(2)) != null) {
                net = n;
                k = cat(n, c.o(2));
            }
        }
        if (k == null || k.state.equals("2")) {
            return "ERROR#23#الفئة غير موجودة";
        }
        if (k.cards.isEmpty()) {
            return "ERROR#29#نفدت كروت هذه الفئة";
        }
        double amount = Double.parseDouble(k.price);
        double price = p.price(trans, amount);
        String refused = PaymentOps.charge(c.agent, price, fromDefault);
        if (refused != null) {
            return refused;
        }
        String card = k.cards.remove(0);
        String number = c.o(1).trim().isEmpty() ? card : c.o(1).trim();
        Store.Operation op = ops.record(c, trans, number, amount, price - amount, net.name + " - " + k.name + " - كرت " + card);
        k.sold.put(card, op.id);
        return "OK#" + Ops.money(c.agent.balance) + "#" + op.id + "#" + card;
    }
}
