/*
 * Holds the texts of one list row in one of four shapes, chosen by constructor: sub-user, client
 * totals, stock SIM, or recorded operation. The first three shapes fill the same core fields
 * through the five-argument constructor. Values are fixed at construction and exposed only through
 * getters.
 */
package app.adapter;

/**
 * One row of ClientAdapter: a sub-user (id, number, name, type, count), a SIM client's totals (the same with company
 * and description), a SIM of the stock (id, name, description, number, count, company) or a recorded operation (13 texts).
 */
public class ClientItem {
    /**
     * Every field starts as "", so a field that a shape does not fill reads as empty. A null
     * passed to a constructor is stored as null.
     */
    private String id = "", number = "", name = "", type = "", count = "", companyName = "";
    private String sharer = "", description = "", date = "", words = "", amount = "", note = "", status = "",
            amountText = "", channel = "", balance = "", failureReason = "", credentials = "";

    public ClientItem(String id, String number, String name, String type, String count) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.count = count;
    }

    /**
     * Client-totals shape: the sub-user fields plus companyName and description.
     */
    public ClientItem(String id, String number, String name, String type, String count, String companyName,
                      String description) {
        this(id, number, name, type, count);
        this.companyName = companyName;
        this.description = description;
    }

    /**
     * Stock SIM shape: the parameter order differs from the seven-argument form (name comes before
     * number), and type is always "". For example, ("5", "SIM A", "d", "771", "3", "Co") stores
     * number "771" and name "SIM A".
     */
    public ClientItem(String id, String name, String description, String number, String count, String companyName) {
        this(id, number, name, "", count);
        this.description = description;
        this.companyName = companyName;
    }

    /**
     * Operation shape: id, name, type, count and companyName stay "". All thirteen parameters are
     * Strings, so only the argument order decides which field each value lands in.
     */
    public ClientItem(String number, String sharer, String description, String date, String words, String amount, String note,
                      String status, String amountText, String channel, String balance, String failureReason, String credentials) {
        this.number = number;
        this.sharer = sharer;
        this.description = description;
        this.date = date;
        this.words = words;
        this.amount = amount;
        this.note = note;
        this.status = status;
        this.amountText = amountText;
        this.channel = channel;
        this.balance = balance;
        this.failureReason = failureReason;
        this.credentials = credentials;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCount() {
        return count;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSharer() {
        return sharer;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getWords() {
        return words;
    }

    public String getAmount() {
        return amount;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        return status;
    }

    public String getAmountText() {
        return amountText;
    }

    public String getChannel() {
        return channel;
    }

    public String getBalance() {
        return balance;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public String getCredentials() {
        return credentials;
    }
}
