/*
 * Plain holder for one product record: its code, operator name and code, currency, description,
 * price as text, quantity and an enabled flag. The constructor sets every field and the shown code
 * exposes only getters, though enabled is package-visible and so can be written from within
 * app.model.
 */
package app.model;

public class Product {

	private String code;
	private String operatorName;
	private String operatorCode;
	private String currency;
	private String description;
	/**
	 * Kept as text, so any caller that needs a number must parse it.
	 */
	private String priceText;
	boolean enabled;

	private int quantity;

	/**
	 * Stores each argument as given, with no null or range checks; operatorName comes before
	 * operatorCode in the parameter order.
	 */
	public Product(String code,String operatorName , String operatorCode, String currency, String description, String priceText,
			int quantity, boolean enabled) {
		this.code = code;
		this.operatorName = operatorName;
		this.operatorCode = operatorCode;
		this.currency = currency;
		this.description = description;
		this.priceText = priceText;
		this.quantity = quantity;
		this.enabled = enabled;
	}

	public String getCode() {
		return code;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getPriceText() {
		return priceText;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDescription() {
		return description;
	}

	public String getOperatorCode() {
		return operatorCode;
	}

	public String getOperatorName() {
		return operatorName;
	}
}
