// Stand-in for the maker's server (not part of the app): the operations and their replies.
// Top-level methods (SOAP method or JSON path) are in `methods`; the sub-operations carried by the
// DoOperation envelope (UserToken field 2) are in `subOps`. To add an operation, register a handler.
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

final class Ops {
    interface Method {
        String run(Map<String, Object> params);
    }

    interface SubOp {
        String run(Call c);
    }

    /** One authenticated envelope call: the agent and the decrypted token fields. */
    static final class Call {
        final Agent agent;
        final String[] u;
        final String[] o;
        final Map<String, Object> params;

        Call(Agent agent, String[] u, String[] o, Map<String, Object> params) {
            this.agent = agent;
            this.u = u;
            this.o = o;
            this.params = params;
        }

        String u(int i) {
            return i < u.length ? u[i] : "";
        }

        String o(int i) {
            return i < o.length ? o[i] : "";
        }
    }

    static final String NO_DATA = "لا توجد بيانات مطابقة لعرضها";

    final Map<String, Method> methods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, SubOp> subOps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Store store;
    private final SecureRandom random = new SecureRandom();

    Ops(Store store) {
        this.store = store;
        methods.put("SignUp2", this::signUp2);
        methods.put("DoOperation", this::doOperation);
        methods.put("DoRequestOperation", this::doOperation);
        methods.put("ChangePassword", this::changePassword);
        methods.put("Request", this::request);
        methods.put("SynchSettings", this::synchSettings);
        subOps.put("LogIn2", this::logIn2);
        subOps.put("Synch3", this::synch3);
        subOps.put("GetWiFiNets", this::getWiFiNets);
        subOps.put("GetWiFiNetCats", this::getWiFiNetCats);
        RemittanceOps.register(this);
        ReportsOps.register(this);
        SettingsOps.register(this);
        SimOps.register(this);
        PaymentOps.register(this);
        ServiceOps.register(this);
        WifiOps.register(this);
    }

    // ---- helpers ----

    static String str(Map<String, Object> p, String name) {
        Object v = p.get(name);
        return v == null ? "" : v.toString();
    }

    static String[] fields(String text) {
        return text.split("#", -1);
    }

    static boolean digits(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    static String money(double v) {
        return new BigDecimal(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** Key candidates for an account, in this order: ENCKEY, password, app key. */
    List<byte[]> keysFor(Agent a) {
        List<byte[]> keys = new ArrayList<>();
        if (a != null) {
            for (String s : new String[] {a.encKey, a.password}) {
                if (Des.key(s) != null) {
                    keys.add(Des.key(s));
                }
            }
        }
        keys.add(store.appKey);
        return keys;
    }

    /** The first key under which the token decrypts to a layout `ok` accepts, or null. */
    byte[] keyOf(String token, Predicate<String[]> ok, List<byte[]> keys) {
        if (token.isBlank()) {
            return null;
        }
        for (byte[] k : keys) {
            String plain = Des.decrypt(token, k, store.appIv);
            if (plain != null && ok.test(fields(plain))) {
                return k;
            }
        }
        return null;
    }

    String[] open(String token, byte[] key) {
        String plain = token.isBlank() ? null : Des.decrypt(token, key, store.appIv);
        return plain == null ? new String[0] : fields(plain);
    }

    /** The account a UserID names: an OID, a login id or a bound device serial. */
    Agent account(String id) {
        id = id.trim();
        Agent a = store.byOid(id);
        if (a == null) {
            a = store.byLogin(id);
        }
        return a != null ? a : store.byDevice(id);
    }

    String randomText(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(abc.charAt(random.nextInt(abc.length())));
        }
        return b.toString();
    }

    /** Takes amount + fee from the agent's balance; false when the balance is too small. */
    static boolean debit(Agent a, double amount) {
        if (amount > a.balance) {
            return false;
        }
        a.balance -= amount;
        return true;
    }

    /** Records a money operation of the calling agent (reports and receipts are computed from these). */
    Store.Operation record(Call c, String trans, String number, double amount, double fee, String details) {
        Store.Operation op = new Store.Operation();
        op.id = String.valueOf(store.operations.size() + 1000001);
        op.agent = c.agent.oid;
        op.name = c.u(2);
        op.trans = trans;
        op.number = number;
        op.amount = amount;
        op.fee = fee;
        op.status = "1";
        op.date = System.currentTimeMillis();
        op.details = details;
        op.balanceAfter = c.agent.balance;
        store.operations.add(op);
        return op;
    }

    // ---- top-level methods ----

    /** T = pin # stamp # version # deviceSerial # appId # version # playerId (app key). */
    String signUp2(Map<String, Object> p) {
        Agent a = store.byLogin(str(p, "UserID"));
        if (a == null) {
            return "ERROR#3#رقم المستخدم غير مسجل لدى مركز الخدمة";
        }
        String token = str(p, "UserToken");
        byte[] key = keyOf(token, f -> f.length >= 4 && digits(f[1]), keysFor(a));
        if (key == null) {
            return "ERROR#1#بيانات الطلب غير صالحة";
        }
        String[] t = open(token, key);
        if (!t[0].equals(a.password)) {
            return "ERROR#4#كلمة المرور غير صحيحة";
        }
        a.device = t[3];
        a.playerId = t.length > 6 ? t[6] : null;
        a.encKey = randomText(12);
        a.agentToken = randomText(16);
        return "OK#" + a.encKey + "#" + a.login + "#" + a.agentToken + "#" + a.oid + "#" + store.smsNumber;
    }

    /** The envelope: UserID = OID, UserToken = password # stamp # OPNAME # deviceInfo. */
    String doOperation(Map<String, Object> p) {
        Agent a = store.byOid(str(p, "UserID"));
        if (a == null) {
            return "ERROR#2#الحساب غير معروف، يرجى تسجيل الدخول";
        }
        if (a.revoked) {
            return "ERROR#7#تم إيقاف الحساب أو الجهاز، يرجى التواصل مع مركز الخدمة";
        }
        String token = str(p, "UserToken");
        byte[] key = keyOf(token, f -> f.length >= 3 && digits(f[1]) && f[2].matches("\\w+"), keysFor(a));
        if (key == null) {
            return "ERROR#2#تعذر التحقق من هوية المستخدم";
        }
        String[] u = open(token, key);
        if (!u[0].equals(a.password)) {
            return "ERROR#2#كلمة المرور غير صحيحة";
        }
        SubOp op = subOps.get(u[2]);
        if (op == null) {
            return "ERROR#1#العملية غير مدعومة: " + u[2];
        }
        return op.run(new Call(a, u, open(str(p, "OperationToken"), key), p));
    }

    /** T = oldPassword-or-reset-code # stamp # newPassword # deviceInfo; UserID = OID, login id or device serial. */
    String changePassword(Map<String, Object> p) {
        Agent a = account(str(p, "UserID"));
        if (a == null) {
            return "ERROR#2#الحساب غير معروف";
        }
        String token = str(p, "UserToken");
        byte[] key = keyOf(token, f -> f.length >= 3 && digits(f[1]) && !f[2].isEmpty(), keysFor(a));
        if (key == null) {
            return "ERROR#2#تعذر التحقق من هوية المستخدم";
        }
        String[] t = open(token, key);
        boolean byCode = a.resetCode != null && t[0].equals(a.resetCode);
        if (!t[0].equals(a.password) && !byCode) {
            return "ERROR#5#كلمة المرور الحالية أو رمز التحقق غير صحيح";
        }
        if (Des.key(t[2]) == null) {
            return "ERROR#6#كلمة المرور الجديدة يجب ألا تقل عن 8 خانات";
        }
        a.password = t[2];
        a.mustChange = false;
        a.resetCode = null;
        return "OK#ChangePassword#تم تغيير كلمة المرور بنجاح";
    }

    /** T = GETCODE # version # deviceInfo # playerId (app key); UserID = login id, OID or device serial. */
    String request(Map<String, Object> p) {
        Agent a = account(str(p, "UserID"));
        if (a == null) {
            return "ERROR#3#لا يوجد حساب مرتبط بهذا الرقم";
        }
        String token = str(p, "UserToken");
        byte[] key = keyOf(token, f -> f.length >= 2 && f[0].equalsIgnoreCase("GETCODE"), keysFor(a));
        if (key == null) {
            return "ERROR#1#نوع الطلب غير مدعوم";
        }
        a.resetCode = String.valueOf(100000 + random.nextInt(900000));
        return "OK#تم إرسال رمز التحقق إلى رقم الهاتف المسجل للحساب";
    }

    /** JSON: tokens token1..4 (app key); the reply is a raw JSON object. */
    String synchSettings(Map<String, Object> p) {
        String t3 = Des.decrypt(str(p, "token3"), store.appKey, store.appIv);
        if (!"APPPROPERTIES".equals(t3)) {
            return "ERROR#1#طلب غير صالح";
        }
        StringBuilder b = new StringBuilder("{");
        for (String k : new String[] {"About", "Conditions", "ContactInfo", "CustomerServiceNumbers", "States", "Governories"}) {
            if (b.length() > 1) {
                b.append(',');
            }
            b.append(Json.quote(k)).append(':').append(Json.quote(store.settings.getOrDefault(k, "")));
        }
        return b.append('}').toString();
    }

    // ---- DoOperation sub-operations ----

    /** O = "1" # version # playerId. Reply OK#LogIn2#balance#mustChange#login#name#agentToken#phone#deferred. */
    String logIn2(Call c) {
        Agent a = c.agent;
        if (!c.o(2).isEmpty() && !c.o(2).equals("null")) {
            a.playerId = c.o(2);
        }
        return "OK#" + c.u[2] + "#" + money(a.balance) + "#" + (a.mustChange ? "1" : "0") + "#" + a.login + "#"
                + a.name + "#" + (a.agentToken == null ? "0" : a.agentToken) + "#" + a.phone + "#" + money(a.deferred);
    }

    /** O[0] = SynchNum | SynchParam | a table key. */
    String synch3(Call c) {
        String step = c.o(0);
        if (step.equalsIgnoreCase("SynchNum")) {
            return "OK#SynchNum#" + store.syncNumber;
        }
        if (step.equalsIgnoreCase("SynchParam")) {
            List<String> list = new ArrayList<>();
            for (Store.Table t : store.tables.values()) {
                list.add(t.key + "!!" + t.version);
            }
            return "OK#SynchParam#" + store.syncNumber + "#" + list.size() + "#" + String.join("::", list);
        }
        Store.Table t = store.tables.get(step.toUpperCase());
        if (t == null || t.rows.isEmpty()) {
            return "ERROR#4#" + NO_DATA;
        }
        return "OK#" + t.version + "#" + t.type + "#" + t.key + "#" + String.join("::", t.rows);
    }

    /** Reply OK#<netId!!name!!address!!provinceOID!!districtOID::...>. */
    String getWiFiNets(Call c) {
        List<String> rows = new ArrayList<>();
        for (Store.WifiNet n : store.nets.values()) {
            if (n.status.equals("1")) { // approved
                rows.add(String.join("!!", n.id, n.name, n.address, n.province, n.district));
            }
        }
        return rows.isEmpty() ? "OK##لا توجد شبكات متاحة حاليا" : "OK#" + String.join("::", rows);
    }

    /** O = netId. Reply OK#<catId!!name!!price!!description!!title::...>. */
    String getWiFiNetCats(Call c) {
        Store.WifiNet n = store.nets.get(c.o(0));
        List<String> rows = new ArrayList<>();
        if (n != null) {
            for (Store.WifiCat k : n.cats) {
                if (k.state.equals("1")) { // on sale
                    rows.add(String.join("!!", k.id, k.name, k.price, k.description, k.title));
                }
            }
        }
        return rows.isEmpty() ? "OK##لا توجد فئات متاحة لهذه الشبكة" : "OK#" + String.join("::", rows);
    }
}
