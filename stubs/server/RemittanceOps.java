// Stand-in for the maker's server (not part of the app): remittances (CHECKREMMIT, Remmit) and the
// remittance deposit notice (DoSales service 64), all carried by the DoRequestOperation envelope.
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class RemittanceOps {
    static final String SEND = "75", PAY_OUT = "76", DEPOSIT_NOTICE = "64";

    private RemittanceOps() {
    }

    static void register(Ops ops) {
        ops.subOps.put("CHECKREMMIT", c -> remit(ops, c, false));
        ops.subOps.put("Remmit", c -> remit(ops, c, true));
        // DoSales carries several services (O[0]); the others stay with whoever registered DoSales before
        Ops.SubOp other = ops.subOps.get("DoSales");
        ops.subOps.put("DoSales", c -> c.o(0).equals(DEPOSIT_NOTICE) ? depositNotice(ops, c)
                : other != null ? other.run(c) : "ERROR#1#الخدمة غير مدعومة: " + c.o(0));
    }

    /** O = 75 (send) or 76 (pay out); other values are read from the model (a remittance number means pay out). */
    static String remit(Ops ops, Ops.Call c, boolean execute) {
        String trans = c.o(0).equals(SEND) || c.o(0).equals(PAY_OUT) ? c.o(0)
                : c.params.containsKey("Remmit_Number") ? PAY_OUT : SEND;
        return trans.equals(SEND) ? send(ops, c, execute) : payOut(ops, c, execute);
    }

    /** Check: OK#fee. Send: debits amount + fee, records the remittance; OK#number#balance. */
    static String send(Ops ops, Ops.Call c, boolean execute) {
        Map<String, Object> p = c.params;
        String network = Ops.str(p, "Remmit_Network");
        double amount = amount(p);
        if (listLabel(ops, "REMMITNETWORK", network) == null) {
            return "ERROR#21#شبكة الحوالات غير معروفة";
        }
        if (amount <= 0) {
            return "ERROR#22#مبلغ الحوالة غير صحيح";
        }
        double minimum = minimum(ops);
        if (amount < minimum) {
            return "ERROR#23#يجب ألا يقل مبلغ الحوالة عن " + Ops.money(minimum) + " ريال";
        }
        if (Ops.str(p, "Benf_Name").trim().split("\\s+").length < 3 || !Ops.str(p, "Benf_Phone").matches("\\d{9}")
                || Ops.str(p, "Sender_Name").isBlank()) {
            return "ERROR#24#بيانات المستفيد أو المرسل غير مكتملة";
        }
        Double fee = fee(ops, network, amount);
        if (fee == null) {
            return "ERROR#25#المبلغ يتجاوز الحد الأعلى للحوالة على هذه الشبكة";
        }
        if (amount + fee > c.agent.balance) {
            return "ERROR#26#الرصيد غير كاف لمبلغ الحوالة مع العمولة";
        }
        if (!execute) {
            return "OK#" + Ops.money(fee);
        }
        Ops.debit(c.agent, amount + fee);
        Store.Remittance r = new Store.Remittance();
        r.number = newNumber(ops);
        r.network = network;
        r.purpose = Ops.str(p, "Remmit_Purpose");
        r.senderName = Ops.str(p, "Sender_Name").trim();
        r.senderPhone = Ops.str(p, "Sender_Phone").trim();
        r.benfName = name(Ops.str(p, "Benf_Name"));
        r.benfPhone = Ops.str(p, "Benf_Phone");
        r.benfAddress = Ops.str(p, "Benf_Address").trim();
        r.amount = amount;
        r.fee = fee;
        r.sentBy = c.agent.oid;
        ops.store.remittances.put(r.number, r);
        ops.record(c, SEND, r.number, amount, fee, "حوالة إلى " + r.benfName + " عبر " + listLabel(ops, "REMMITNETWORK", network));
        return "OK#" + r.number + "#" + Ops.money(c.agent.balance);
    }

    /** Check: the remittance exists, is unpaid and matches the receiver; OK#amount. Pay out: also needs the ID
     *  pictures, marks it paid and credits the paying agent; OK#number#balance. */
    static String payOut(Ops ops, Ops.Call c, boolean execute) {
        Map<String, Object> p = c.params;
        Store.Remittance r = ops.store.remittances.get(Ops.str(p, "Remmit_Number").trim());
        if (r == null || !r.network.equals(Ops.str(p, "Remmit_Network"))) {
            return "ERROR#31#رقم الحوالة غير صحيح أو غير موجود على هذه الشبكة";
        }
        if (r.paidBy != null) {
            return "ERROR#32#تم صرف هذه الحوالة مسبقا";
        }
        if (!r.benfName.equals(name(Ops.str(p, "Benf_Name"))) || !r.benfPhone.equals(Ops.str(p, "Benf_Phone").trim())) {
            return "ERROR#33#بيانات المستفيد لا تطابق بيانات الحوالة";
        }
        if (amount(p) != r.amount) {
            return "ERROR#34#مبلغ الحوالة غير مطابق";
        }
        if (Ops.str(p, "ID_Type").isBlank() || Ops.str(p, "ID_Number").isBlank()) {
            return "ERROR#35#بيانات وثيقة الهوية غير مكتملة";
        }
        if (!execute) {
            return "OK#" + Ops.money(r.amount);
        }
        List<byte[]> pictures = pictures(p);
        if (pictures.size() < 2) {
            return "ERROR#36#يجب إرفاق صورتي وثيقة الهوية";
        }
        c.agent.balance += r.amount;
        r.paidBy = c.agent.oid;
        r.idType = Ops.str(p, "ID_Type");
        r.idNumber = Ops.str(p, "ID_Number");
        Store.Operation op = ops.record(c, PAY_OUT, r.number, r.amount, 0, "صرف حوالة إلى " + r.benfName);
        ops.store.pictures.put(op.id, pictures);
        return "OK#" + r.number + "#" + Ops.money(c.agent.balance);
    }

    /** O = 64 # remittanceNo # amount; a receipt picture and, optionally, DetailsJSON [{"ID","Amount","Notes"}].
     *  Recorded as a pending request for review; OK#requestNo#balance. */
    @SuppressWarnings("unchecked")
    static String depositNotice(Ops ops, Ops.Call c) {
        String number = c.o(1).trim();
        double amount;
        try {
            amount = Double.parseDouble(c.o(2).replace(",", ""));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        List<byte[]> pictures = pictures(c.params);
        if (amount <= 0) {
            return "ERROR#41#مبلغ الحوالة غير صحيح";
        }
        if (number.isEmpty() && pictures.isEmpty()) {
            return "ERROR#42#يجب إدخال رقم الحوالة أو إرفاق صورة الإشعار";
        }
        for (Store.Operation o : ops.store.operations) {
            if (!number.isEmpty() && o.trans.equals(DEPOSIT_NOTICE) && o.number.equals(number)) {
                return "ERROR#43#تم الإشعار بهذه الحوالة مسبقا برقم الطلب " + o.id;
            }
        }
        List<String> items = new ArrayList<>();
        String detailsJson = Ops.str(c.params, "DetailsJSON");
        if (!detailsJson.isBlank()) {
            double sum = 0;
            for (Object o : (List<Object>) Json.parse(detailsJson)) {
                Map<String, Object> item = (Map<String, Object>) o;
                String label = listLabel(ops, "REMMRECITEMOP", Ops.str(item, "ID"));
                double itemAmount = Double.parseDouble(Ops.str(item, "Amount"));
                if (label == null || itemAmount <= 0) {
                    return "ERROR#44#بند غير صحيح في تفاصيل الحوالة";
                }
                sum += itemAmount;
                items.add(label + ": " + Ops.money(itemAmount) + (Ops.str(item, "Notes").isBlank() ? "" : " (" + Ops.str(item, "Notes") + ")"));
            }
            if (sum > amount) {
                return "ERROR#45#مجموع مبالغ البنود أكبر من مبلغ الحوالة";
            }
        }
        Store.Operation op = ops.record(c, DEPOSIT_NOTICE, number, amount, 0, String.join("، ", items));
        op.status = "0";
        ops.store.pictures.put(op.id, pictures);
        return "OK#" + op.id + "#" + Ops.money(c.agent.balance);
    }

    // ---- helpers ----

    static double amount(Map<String, Object> p) {
        try {
            return Double.parseDouble(Ops.str(p, "Remmit_Amount").replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The name with single spaces, as the remittance keeps it. */
    static String name(String s) {
        return s.trim().replaceAll("\\s+", " ");
    }

    /** The fee of the lowest tier of the network that covers the amount; null above the last tier. */
    static Double fee(Ops ops, String network, double amount) {
        Store.RemitFee best = null;
        for (Store.RemitFee f : ops.store.remitFees) {
            if (f.network.equals(network) && amount <= f.upTo && (best == null || f.upTo < best.upTo)) {
                best = f;
            }
        }
        return best == null ? null : best.fee;
    }

    /** SendRemmitMinimumAmount of the SYSTEMPARAMETERS table (the app reads the same value), else 1000. */
    static double minimum(Ops ops) {
        Store.Table t = ops.store.tables.get("SYSTEMPARAMETERS");
        for (String row : t == null ? List.<String>of() : t.rows) {
            String[] f = row.split("!!");
            if (f[0].equalsIgnoreCase("SendRemmitMinimumAmount")) {
                return Double.parseDouble(f[1]);
            }
        }
        return 1000;
    }

    /** The Arabic label of a CODELIST item, or null when the list has no such code. */
    static String listLabel(Ops ops, String list, String code) {
        Store.Table t = ops.store.tables.get(list);
        for (String row : t == null ? List.<String>of() : t.rows) {
            String[] f = row.split("!!");
            if (f[0].equals(code)) {
                return f[1];
            }
        }
        return null;
    }

    /** The JPEG pictures of the model's Images (Base64); empty or undecodable entries are left out. */
    static List<byte[]> pictures(Map<String, Object> p) {
        List<byte[]> list = new ArrayList<>();
        if (p.get("Images") instanceof List) {
            for (Object o : (List<?>) p.get("Images")) {
                try {
                    byte[] b = Base64.getMimeDecoder().decode(String.valueOf(o));
                    if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
                        list.add(b);
                    }
                } catch (IllegalArgumentException e) {
                    // not a picture
                }
            }
        }
        return list;
    }

    /** A new 10-digit remittance number. */
    static String newNumber(Ops ops) {
        String n;
        do {
            n = String.valueOf(1000000000L + (long) (Math.random() * 9000000000L));
        } while (ops.store.remittances.containsKey(n));
        return n;
    }
}
