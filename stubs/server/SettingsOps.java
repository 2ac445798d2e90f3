// Stand-in for the maker's server (not part of the app): the agent's profile (GetUserProfile, SetUserProfile),
// activation codes for a device of the account (GETREGCODE), and the pushes the server sends through the push
// service (OneSignal) when it changes an agent's balance, sends a notice or updates the provider data.
package server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Profile, device activation codes and pushes of the server replacement. */
public final class SettingsOps {
    private static final SecureRandom RANDOM = new SecureRandom();
    // the server's live operations (set each time the server loads its data)
    private static Ops current;

    private SettingsOps() {
    }

    static void register(Ops ops) {
        current = ops;
        ops.subOps.put("GetUserProfile", SettingsOps::getUserProfile);
        ops.subOps.put("SetUserProfile", SettingsOps::setUserProfile);
        ops.subOps.put("GETREGCODE", c -> getRegCode(ops, c));
    }

    // ---- DoOperation sub-operations ----

    /** O = "1" # the caller's login id. Reply OK#name#mobile#telephone#email. */
    static String getUserProfile(Ops.Call c) {
        Agent a = c.agent;
        if (!c.o(1).trim().equals(a.login) && !c.o(1).trim().equals(a.oid)) {
            return "ERROR#4#لا يمكن عرض بيانات حساب آخر";
        }
        return "OK#" + a.name + "#" + a.phone + "#" + text(a.telephone) + "#" + text(a.email);
    }

    /** O = name # mobile # telephone # email. */
    static String setUserProfile(Ops.Call c) {
        String name = c.o(0).trim(), mobile = c.o(1).trim(), telephone = c.o(2).trim(), email = c.o(3).trim();
        if (name.isEmpty()) {
            return "ERROR#4#الاسم غير صحيح";
        }
        if (!mobile.matches("7\\d{8}")) {
            return "ERROR#4#رقم الجوال غير صحيح";
        }
        if (!telephone.isEmpty() && !Ops.digits(telephone)) {
            return "ERROR#4#رقم الهاتف غير صحيح";
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "ERROR#4#البريد الإلكتروني غير صحيح";
        }
        Agent a = c.agent;
        a.name = name;
        a.phone = mobile;
        a.telephone = telephone;
        a.email = email;
        return "OK#SetUserProfile#تم حفظ البيانات";
    }

    /**
     * O = a device number, or the login id / OID of the account. A device not yet known is bound to the caller's
     * account. Issues the code that ChangePass sends back with ChangePassword (sent by SMS to the account's mobile).
     */
    static String getRegCode(Ops ops, Ops.Call c) {
        String id = c.o(0).trim();
        if (id.isEmpty()) {
            return "ERROR#4#رقم الجهاز غير صحيح";
        }
        Agent a = ops.account(id);
        if (a == null) {
            a = c.agent;
            a.device = id;
        } else if (a != c.agent && !c.agent.oid.equals(a.parent)) {
            return "ERROR#4#هذا الرقم مرتبط بحساب آخر";
        }
        a.resetCode = String.valueOf(100000 + RANDOM.nextInt(900000));
        return "OK#GETREGCODE#تم إرسال رمز التفعيل إلى الرقم " + a.phone;
    }

    // ---- server-side changes pushed to the agent's device ----

    /** Credits an agent's balance (a deposit at the provider), records it and pushes the new balance (type 3). */
    public static void deposit(String login, double amount) {
        MobileServer server = MobileServer.get();
        Agent a;
        synchronized (server) {
            a = server.agent(login);
            a.balance += amount;
            Ops.Call call = new Ops.Call(a, new String[] {"", "", "Deposit"}, new String[0], Map.of());
            current.record(call, "DEPOSIT", a.login, amount, 0, "إيداع رصيد في حساب الوكيل");
        }
        push(a, "3", "تحديث الرصيد", "تم إيداع " + Ops.money(amount) + " ريال في حسابك، رصيدك الحالي "
                + Ops.money(a.balance) + " ريال", "\"Balance\":" + Json.quote(Ops.money(a.balance)));
    }

    /** A message from the system administrator to one agent (type 0). */
    public static void notice(String login, String title, String body) {
        push(MobileServer.get().agent(login), "0", title, body, null);
    }

    /**
     * Changes a provider setting (SynchSettings), raises the sync number (Synch3 SynchNum) and tells every registered
     * device to update its data (type 10).
     */
    public static void updateSetting(String name, String text) {
        MobileServer server = MobileServer.get();
        synchronized (server) {
            server.store().settings.put(name, text);
            server.store().syncNumber = String.valueOf(Integer.parseInt(server.store().syncNumber) + 1);
        }
        for (Agent a : server.store().agents.values()) {
            push(a, "10", "تحديث البيانات", "تم تحديث بيانات مقدم الخدمة", null);
        }
    }

    /**
     * Hands a push for the agent's device to the push service, as the server does through OneSignal with the player id
     * the device sent (SignUp2, LogIn2). False when the device has none, or when the server runs alone.
     */
    static boolean push(Agent a, String type, String title, String body, String extra) {
        if (a.playerId == null || a.playerId.isEmpty() || a.playerId.equals("null")) {
            return false;
        }
        String data = "{\"NotificationType\":" + Json.quote(type) + ",\"NotificationSender\":" + Json.quote("مدير النظام")
                + ",\"NotificationDate\":" + Json.quote(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date()))
                + ",\"UserID\":" + Json.quote(a.login) + (extra == null ? "" : "," + extra) + "}";
        try {
            com.onesignal.OneSignal.handleNotification(title, body, data, false);
            return true;
        } catch (LinkageError e) {
            System.out.println("[server] push not delivered (no push service in this process): " + a.login + " " + title);
            return false;
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
