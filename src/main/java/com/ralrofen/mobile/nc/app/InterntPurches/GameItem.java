/*
 * Holds one game's catalogue values as strings set by the constructor and read through getters;
 * nothing here interprets the *Field values or amountType.
 */
package com.ralrofen.mobile.nc.app.InterntPurches;

/** A game or app of the purchases screen: its catalogue row (vew_CompanyTransactions). */
public class GameItem {
    /**
     * The fields are package-private, so classes in this package can read or change them without
     * the getters; iconUrl is reached only that way.
     */
    String name, iconUrl, transactionId, bannerUrl, mobileNumberField, mobileTypeField, emailField, playerIdField,
            playerNameField, zoneIdField, amountType;

    /**
     * All eleven parameters are strings in the same order as the fields, so the compiler cannot
     * catch two swapped arguments.
     */
    public GameItem(String name, String iconUrl, String transactionId, String bannerUrl, String mobileNumberField,
                    String mobileTypeField, String emailField, String playerIdField, String playerNameField,
                    String zoneIdField, String amountType) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.transactionId = transactionId;
        this.bannerUrl = bannerUrl;
        this.mobileNumberField = mobileNumberField;
        this.mobileTypeField = mobileTypeField;
        this.emailField = emailField;
        this.playerIdField = playerIdField;
        this.playerNameField = playerNameField;
        this.zoneIdField = zoneIdField;
        this.amountType = amountType;
    }

    public String getName() {
        return name;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getMobileNumberField() {
        return mobileNumberField;
    }

    public String getMobileTypeField() {
        return mobileTypeField;
    }

    public String getEmailField() {
        return emailField;
    }

    public String getPlayerIdField() {
        return playerIdField;
    }

    public String getPlayerNameField() {
        return playerNameField;
    }

    public String getZoneIdField() {
        return zoneIdField;
    }

    public String getAmountType() {
        return amountType;
    }
}
