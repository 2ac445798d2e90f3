// Stand-in for the maker's server (not part of the app): one agent account as the server keeps it.
package server;

public final class Agent {
    public String login;        // login id typed at registration (UserID of SignUp2)
    public String password;     // password/PIN; UserToken field 0 of every call
    public String oid;          // account OID; UserID of every later call
    public String name;         // display name
    public String phone;        // the agent's own mobile number
    public double balance;      // cash balance (rial)
    public double deferred;     // deferred/credit balance ("LentBal")
    public boolean mustChange;  // LogIn2 asks the app to force a password change
    public String encKey;       // ENCKEY issued by SignUp2 (null before sign-up)
    public String agentToken;   // issued by SignUp2 with the ENCKEY
    public String device;       // device serial bound by SignUp2
    public String playerId;     // push id sent by SignUp2/LogIn2
    public String parent;       // OID of the agent this sub-user belongs to (null for an agent)
    public String resetCode;    // 6-digit code issued by Request GETCODE, until used
    public boolean revoked;     // account or device revoked: every call answers ERROR#7
    // sub-user management (AddUser, Search, ChgClientStatus)
    public String status = "1"; // "1" active, "2" stopped
    public String type = "1";   // 1 agent, 2 point, 3 distributor
    public String commName = "", address = "";
    public double smsFee;
    public long created = System.currentTimeMillis();
    public String telephone, email; // landline number and e-mail of the profile (GetUserProfile)

    @Override
    public String toString() {
        return login + "/" + oid + " " + name + " balance=" + balance;
    }
}
